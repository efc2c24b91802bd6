/*
 * Cleans receipt fields pulled from extraction and judges whether vendor, date, amount and address
 * are usable. clean trims the value and turns placeholder text into an empty string, and the two
 * validators build on it. criticalCompleteness and missing apply the same four tests: the first
 * returns a count from 0 to 4, the second the names of the fields that fail.
 */
package com.prinefen.ezledger.domain.ai

object ReceiptFieldQuality {
    private val placeholderTokens = setOf(
        "unknown", "n/a", "na", "none", "null", "not found", "not available", "unavailable",
        "待确认", "未知", "无", "<street-address>", "<address>", "<vendor>", "<merchant>", "<date>", "<amount>"
    )

    fun clean(value: String): String {
        val trimmed = value.trim()
        if (trimmed.isBlank()) return ""
        val normalized = trimmed.lowercase()
        if (normalized in placeholderTokens) return ""
        // An angle-bracket placeholder anywhere in the value empties the whole value, e.g. "12
        // <street-address>" becomes empty.
        if (placeholderTokens.any { it.startsWith("<") && normalized.contains(it) }) return ""
        // Any bracketed value of up to 80 characters is emptied, even one not in the set.
        if (trimmed.startsWith("<") && trimmed.endsWith(">") && trimmed.length <= 80) return ""
        return trimmed
    }

    fun validVendor(value: String): Boolean {
        val cleaned = clean(value)
        if (cleaned.isBlank()) return false
        if (cleaned.contains("待确认")) return false
        val lower = cleaned.lowercase()
        // Values are rejected if they hold a currency amount such as "$12.99", payment-method
        // wording, or a leading date or time fragment such as "12/03" or "9:45".
        if (Regex("[$¥￥€£]\\s*\\d+[.,]\\d{2}").containsMatchIn(cleaned)) return false
        val paymentTerms = listOf("method:", "payment method", "contactless", "debit card", "credit card", "mastercard", "visa ")
        if (paymentTerms.any { lower.contains(it) }) return false
        if (Regex("^\\d{1,2}[:/.-]\\d{1,2}").containsMatchIn(cleaned)) return false
        // At least two letters are needed, so "7" and "A1" fail while "AB" passes. Letters from
        // non-Latin scripts also count.
        return cleaned.count { it.isLetter() } >= 2
    }

    fun validAddress(value: String): Boolean {
        val cleaned = clean(value)
        if (cleaned.isBlank()) return false
        // The cleaned value must be at least four characters long, with at least one letter or
        // digit.
        if (cleaned.length < 4) return false
        return cleaned.any { it.isLetterOrDigit() }
    }

    /**
     * The date only has to be non-blank after cleaning, and its format is not checked.
     */
    fun criticalCompleteness(vendor: String, receiptDate: String, amount: Double, address: String): Int {
        return listOf(
            validVendor(vendor),
            clean(receiptDate).isNotBlank(),
            amount > 0.0,
            validAddress(address)
        ).count { it }
    }

    fun missing(vendor: String, receiptDate: String, amount: Double, address: String): List<String> {
        val result = mutableListOf<String>()
        if (!validVendor(vendor)) result += "vendor"
        if (clean(receiptDate).isBlank()) result += "receipt_date"
        if (amount <= 0.0) result += "amount"
        if (!validAddress(address)) result += "merchant_address"
        return result
    }
}
