/*
 * Holds per-stage claim counts for classification, OCR and association, each with separate values
 * for interactive and screen-off states, along with keep-alive pulse and direct-recovery check
 * intervals in seconds. Values come from defaults() or from fromJson(), which falls back per key
 * to the defaults. fromJson() then clamps every field through validated().
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class PipelinePerformanceRules(
    val classificationClaimInteractive: Int,
    val classificationClaimScreenOff: Int,
    val ocrClaimInteractive: Int,
    val ocrClaimScreenOff: Int,
    val associationClaimInteractive: Int,
    val associationClaimScreenOff: Int,
    val keepAlivePulseSeconds: Int,
    val directRecoveryCheckSeconds: Int,
) {
    /**
     * Returns a copy with each field clamped to a fixed range. For example, ocrClaimScreenOff 0
     * becomes 1 and keepAlivePulseSeconds 60 becomes 30. Classification claims have a floor of 2,
     * while OCR and association claims have a floor of 1. Association claims are capped at 4, so
     * their default of 4 is already at the cap.
     */
    fun validated(): PipelinePerformanceRules {
        return copy(
            classificationClaimInteractive = classificationClaimInteractive.coerceIn(2, 16),
            classificationClaimScreenOff = classificationClaimScreenOff.coerceIn(2, 16),
            ocrClaimInteractive = ocrClaimInteractive.coerceIn(1, 8),
            ocrClaimScreenOff = ocrClaimScreenOff.coerceIn(1, 8),
            associationClaimInteractive = associationClaimInteractive.coerceIn(1, 4),
            associationClaimScreenOff = associationClaimScreenOff.coerceIn(1, 4),
            keepAlivePulseSeconds = keepAlivePulseSeconds.coerceIn(4, 30),
            directRecoveryCheckSeconds = directRecoveryCheckSeconds.coerceIn(10, 120),
        )
    }

    companion object {
        /**
         * All defaults fall within the validated() ranges. OCR is the only stage whose screen-off
         * claim count (6) differs from its interactive count (4).
         */
        fun defaults() = PipelinePerformanceRules(
            classificationClaimInteractive = 8,
            classificationClaimScreenOff = 8,
            ocrClaimInteractive = 4,
            ocrClaimScreenOff = 6,
            associationClaimInteractive = 4,
            associationClaimScreenOff = 4,
            keepAlivePulseSeconds = 5,
            directRecoveryCheckSeconds = 15,
        )

        /**
         * Any key that is missing or unreadable in the JSON keeps its default. A null object
         * returns defaults() without clamping, and every other path is clamped by validated().
         */
        fun fromJson(json: JSONObject?): PipelinePerformanceRules {
            val defaults = defaults()
            if (json == null) return defaults
            return PipelinePerformanceRules(
                classificationClaimInteractive = json.optInt("classificationClaimInteractive", defaults.classificationClaimInteractive),
                classificationClaimScreenOff = json.optInt("classificationClaimScreenOff", defaults.classificationClaimScreenOff),
                ocrClaimInteractive = json.optInt("ocrClaimInteractive", defaults.ocrClaimInteractive),
                ocrClaimScreenOff = json.optInt("ocrClaimScreenOff", defaults.ocrClaimScreenOff),
                associationClaimInteractive = json.optInt("associationClaimInteractive", defaults.associationClaimInteractive),
                associationClaimScreenOff = json.optInt("associationClaimScreenOff", defaults.associationClaimScreenOff),
                keepAlivePulseSeconds = json.optInt("keepAlivePulseSeconds", defaults.keepAlivePulseSeconds),
                directRecoveryCheckSeconds = json.optInt("directRecoveryCheckSeconds", defaults.directRecoveryCheckSeconds),
            ).validated()
        }
    }
}
