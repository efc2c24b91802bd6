// Stands in for the receipt-search AI at receipts.example/wp-json/ledger/v1/ai/parse-receipt-search
// (auth/WpReceiptSearchAiApi): reads search criteria out of the query with plain rules: ISO dates give the date range,
// numbers the amount range, the word after "at" the vendor, cash/card the payment method, the other words keywords.
package com.prinefen.ezledger.stubs

import org.json.JSONObject

class ReceiptSearchAiStandIn {
    fun handle(call: Call) {
        val words = call.json().optString("query").split(Regex("\\s+")).filter { it.isNotBlank() }
        val dates = words.filter { it.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) }.sorted()
        val amounts = words.filter { it.removePrefix("$").toDoubleOrNull() != null }
        val vendor = words.zipWithNext().firstOrNull { it.first.equals("at", true) }?.second.orEmpty()
        val payment = words.firstOrNull { it.lowercase() in setOf("cash", "card") }.orEmpty()
        val keywords = words - dates.toSet() - amounts.toSet() - setOf("at", vendor, payment)
        val values = amounts.map { it.removePrefix("$").toDouble() }
        call.reply(200, JSONObject().put("criteria", JSONObject()
            .put("vendor", vendor)
            .put("keywords", keywords.joinToString(" "))
            .put("from_date", dates.firstOrNull().orEmpty())
            .put("to_date", dates.lastOrNull().orEmpty())
            .put("min_amount", values.minOrNull())
            .put("max_amount", values.maxOrNull())
            .put("payment_method", payment)
            .put("explanation", "Read ${words.size} words of the query")))
    }
}
