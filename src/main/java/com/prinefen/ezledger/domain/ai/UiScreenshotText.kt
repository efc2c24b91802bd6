/*
 * Decides whether OCR text came from a screenshot of app or browser UI rather than a receipt. It
 * first defers to EzLedgerScreenshotText. Then, if the current rule config enables blocking, it
 * counts configured tokens per UI category in a compacted copy of the text and combines those
 * counts with a domain regex. Thresholds are reread from EzLedgerRuleConfig.current() on every
 * call.
 */
package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.rules.EzLedgerRuleConfig

object UiScreenshotText {

    private val domainPattern =
        Regex("(?i)\\b(?:https?://)?(?:www\\.)?[a-z0-9][a-z0-9.-]{1,80}\\.(?:com|org|net|cn|io|co|app|us|ca|uk)\\b")

    fun matches(rawText: String): Boolean {
        if (rawText.isBlank()) return false
        if (EzLedgerScreenshotText.matches(rawText)) return true

        val rules = EzLedgerRuleConfig.current().recognition.uiScreenshot
        if (!rules.blockUiShellScreenshots) return false

        val normalized = compact(rawText)
        val browserHits = countHits(normalized, rules.browserTokens)
        val previewHits = countHits(normalized, rules.previewTokens)
        val navigationHits = countHits(normalized, rules.navigationTokens)
        val galleryHits = countHits(normalized, rules.galleryTokens)
        val chatHits = countHits(normalized, rules.chatTokens)
        val edgePanelHits = countHits(normalized, rules.edgePanelTokens)
        val hasDomain = domainPattern.containsMatchIn(rawText)

        // Any one clause is enough. For example, a domain plus one browser token matches, and so
        // do two edge-panel tokens with one chat token. Gallery and edge-panel hits alone need at
        // least 3 even when minGenericUiHits is lower.
        return (hasDomain && (browserHits >= 1 || previewHits >= rules.minGenericUiHits || navigationHits >= 3)) ||
            (browserHits >= rules.minGenericUiHits && previewHits >= 1) ||
            (previewHits >= rules.minGenericUiHits && navigationHits >= 2) ||
            (galleryHits >= maxOf(3, rules.minGenericUiHits)) ||
            (edgePanelHits >= maxOf(3, rules.minGenericUiHits)) ||
            (edgePanelHits >= 2 && chatHits >= 1) ||
            (chatHits >= rules.minGenericUiHits)
    }

    /**
     * Each token counts at most once however often it appears. Tokens are compacted like the text,
     * so a token "Add to" matches "addto".
     */
    private fun countHits(normalized: String, tokens: Set<String>): Int =
        tokens.count { normalized.contains(compact(it)) }

    // Lowercases and strips whitespace and middle dots so OCR spacing differences don't matter.
    private fun compact(value: String): String =
        value.lowercase()
            .replace(Regex("\\s+"), "")
            .replace("·", "")
}
