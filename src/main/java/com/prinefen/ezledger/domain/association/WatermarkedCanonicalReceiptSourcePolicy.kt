/*
 * Decides whether an imported image may serve as a receipt source: all eight Boolean flags on
 * Input must be true, and only then is the text checked for length and for subtotal, tax, total
 * and currency-amount patterns.
 */
package com.prinefen.ezledger.domain.association

import kotlin.text.Regex
import kotlin.text.RegexOption

object WatermarkedCanonicalReceiptSourcePolicy {
    data class Input(
        val importedImage: Boolean,
        val activeSource: Boolean,
        val candidateReceipt: Boolean,
        val imageReceipt: Boolean,
        val documentReceipt: Boolean,
        val materialReceipt: Boolean,
        val preferredNotDiscarded: Boolean,
        val aiOnlyNeverHumanReviewed: Boolean,
        val text: String
    )

    fun mayUseAsReceiptSource(input: Input): Boolean {
        if (!input.importedImage ||
            !input.activeSource ||
            !input.candidateReceipt ||
            !input.imageReceipt ||
            !input.documentReceipt ||
            !input.materialReceipt ||
            !input.preferredNotDiscarded ||
            !input.aiOnlyNeverHumanReviewed
        ) return false
        return input.text.length >= 100 &&
            subtotal.containsMatchIn(input.text) &&
            tax.containsMatchIn(input.text) &&
            total.containsMatchIn(input.text) &&
            amount.containsMatchIn(input.text)
    }

    /**
     * Needs a currency symbol or USD, CNY or RMB before 1 to 6 digits and exactly two decimals;
     * "$12.50" matches, while "$1234567.00" and a bare "12.50" do not.
     */
    private val amount = Regex("""(?:[$¥￥€£]\s*\d{1,6}[.,]\d{2}|\b(?:USD|CNY|RMB)\s*\d{1,6}[.,]\d{2})""", RegexOption.IGNORE_CASE)
    private val subtotal = Regex("""\bsub[\s-]?total\b""", RegexOption.IGNORE_CASE)
    private val tax = Regex("""\btax\b""", RegexOption.IGNORE_CASE)
    /**
     * The word boundaries stop "Subtotal" from matching here, so the text must also contain a
     * standalone "Total".
     */
    private val total = Regex("""\btotal\b""", RegexOption.IGNORE_CASE)
}
