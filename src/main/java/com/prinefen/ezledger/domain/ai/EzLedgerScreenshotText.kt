/*
 * Decides whether recognized text looks like a screenshot of the app's own screens, using token
 * sets and thresholds from the current rule config. Each token group's hit count is taken on
 * compacted text, and any of five tests can trigger a match.
 */
package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.Locale

object EzLedgerScreenshotText {
    fun matches(rawText: String): Boolean {
        if (rawText.isBlank()) return false
        val rules = EzLedgerRuleConfig.current().recognition.uiScreenshot
        if (!rules.blockUiShellScreenshots) return false
        val text = compact(rawText)
        val brandHits = matchesHits(text, rules.brandTokens)
        val navigationHits = matchesHits(text, rules.navigationTokens)
        val dialogHits = matchesHits(text, rules.dialogTokens)
        val detailHits = matchesHits(text, rules.detailTokens)
        // One brand hit plus one dialog hit matches through brandedShell, but one brand hit plus
        // one navigation hit passes none of the five tests.
        val strongAppDialog = dialogHits >= 2 || (dialogHits >= 1 && detailHits >= 1)
        val strongAppDetail = detailHits >= rules.minAppDetailHits
        val brandedShell = brandHits >= 1 && (navigationHits >= 2 || dialogHits >= 1 || detailHits >= 1)
        val navigationShell = navigationHits >= rules.minAppNavigationHits && (dialogHits >= 1 || detailHits >= 1)
        // Navigation hits alone need at least four, or more if the configured minimum is higher.
        val denseNavigation = navigationHits >= maxOf(4, rules.minAppNavigationHits)
        return brandedShell || strongAppDialog || strongAppDetail || navigationShell || denseNavigation
    }

    private fun matchesHits(text: String, tokens: Set<String>): Int {
        // Counts each distinct token found once, however often it occurs in the text.
        return tokens.count { text.contains(compact(it)) }
    }

    // Lowercases and strips whitespace and middle dots so tokens match regardless of spacing.
    private fun compact(value: String): String {
        return value.lowercase(Locale.ROOT).replace("\\s+".toRegex(), "").replace("·", "")
    }
}
