/*
 * Holds one full rule configuration: version fields plus six rule sections, each built through its
 * own defaults() or fromJson(). fromJson() clamps only revision, so the engine version is clamped
 * in validated(), which also passes most sections to their own checks.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class RuleSnapshot(
    val schemaVersion: String,
    val ruleEngineVersion: Int,
    val configVersion: String,
    val revision: Int,
    val recognition: RecognitionRules,
    val classification: ClassificationRules,
    val association: AssociationRules,
    val timeline: TimelineRules,
    val performance: PipelinePerformanceRules,
    val userCorrections: UserCorrectionRules
) {
    /**
     * Raises ruleEngineVersion to at least 1, so 0 or -2 becomes 1, and forces recordOnly to true
     * whatever was parsed; schemaVersion, configVersion and revision are kept as given.
     */
    fun validated(): RuleSnapshot = copy(
        ruleEngineVersion = ruleEngineVersion.coerceAtLeast(1),
        recognition = recognition.validated(),
        classification = classification.validated(),
        association = association.validated(),
        timeline = timeline.validated(),
        performance = performance.validated(),
        userCorrections = userCorrections.copy(recordOnly = true)
    )

    companion object {
        fun defaults(): RuleSnapshot = RuleSnapshot(
            schemaVersion = "1.0",
            ruleEngineVersion = 1,
            configVersion = "factory-0.3.5.0",
            revision = 1,
            recognition = RecognitionRules.defaults(),
            classification = ClassificationRules.defaults(),
            association = AssociationRules.defaults(),
            timeline = TimelineRules.defaults(),
            performance = PipelinePerformanceRules.defaults(),
            userCorrections = UserCorrectionRules(recordOnly = true)
        )

        // schemaVersion and ruleEngineVersion are read from the root, while configVersion and
        // revision come from the nested config object; when config is absent, both take their
        // defaults.
        fun fromJson(root: JSONObject): RuleSnapshot {
            val config = root.optJSONObject("config")
            val recognition = root.optJSONObject("recognition")
            val classification = root.optJSONObject("classification")
            val association = root.optJSONObject("association")
            val timeline = root.optJSONObject("timeline")
            val performance = root.optJSONObject("performance")
            val userCorrections = root.optJSONObject("userCorrections")
            // revision is clamped here, so a stored -3 becomes 1, but ruleEngineVersion is not
            // clamped; a missing userCorrections object or recordOnly key gives true, and any
            // absent section is passed to its parser as null.
            return RuleSnapshot(
                schemaVersion = root.optString("schemaVersion", "1.0"),
                ruleEngineVersion = root.optInt("ruleEngineVersion", 1),
                configVersion = config?.optString("configVersion", "factory-0.3.5.0") ?: "factory-0.3.5.0",
                revision = config?.optInt("revision", 1)?.coerceAtLeast(1) ?: 1,
                recognition = RecognitionRules.fromJson(recognition),
                classification = ClassificationRules.fromJson(classification),
                association = AssociationRules.fromJson(association),
                timeline = TimelineRules.fromJson(timeline),
                performance = PipelinePerformanceRules.fromJson(performance),
                userCorrections = UserCorrectionRules(userCorrections?.optBoolean("recordOnly", true) ?: true)
            )
        }
    }
}
