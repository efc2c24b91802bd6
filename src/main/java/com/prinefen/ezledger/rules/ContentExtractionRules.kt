/*
 * Holds seven on/off switches for which parts of payment content to extract, and every switch is
 * on by default. fromJson returns null for a null object. Otherwise it reads each switch under its
 * own key, and falls back to the default when that key is absent or can't be read as a boolean.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class ContentExtractionRules(
    val paymentDateTime: Boolean,
    val transactionAmount: Boolean,
    val paymentMethod: Boolean,
    val cardLast4: Boolean,
    val participants: Boolean,
    val businessContext: Boolean,
    val otherAttributes: Boolean,
) {
    companion object {
        fun defaults() = ContentExtractionRules(
            paymentDateTime = true,
            transactionAmount = true,
            paymentMethod = true,
            cardLast4 = true,
            participants = true,
            businessContext = true,
            otherAttributes = true,
        )

        /**
         * Because the fallback for each key is the default, a partial object such as {"cardLast4":
         * false} turns off only that one switch.
         */
        fun fromJson(json: JSONObject?): ContentExtractionRules? {
            if (json == null) return null
            val defaults = defaults()
            return ContentExtractionRules(
                paymentDateTime = json.optBoolean("paymentDateTime", defaults.paymentDateTime),
                transactionAmount = json.optBoolean("transactionAmount", defaults.transactionAmount),
                paymentMethod = json.optBoolean("paymentMethod", defaults.paymentMethod),
                cardLast4 = json.optBoolean("cardLast4", defaults.cardLast4),
                participants = json.optBoolean("participants", defaults.participants),
                businessContext = json.optBoolean("businessContext", defaults.businessContext),
                otherAttributes = json.optBoolean("otherAttributes", defaults.otherAttributes),
            )
        }
    }
}
