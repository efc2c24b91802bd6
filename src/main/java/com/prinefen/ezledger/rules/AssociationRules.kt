/*
 * Holds the tuning values that association uses: time windows, location radii, distance tiers,
 * revisit intervals and feature flags, plus a nested AssociationScoringRules. fromJson builds an
 * instance by reading each key from a JSONObject, falling back to defaults() per missing key, or
 * for every field when the object is null. It does not clamp anything, so values read from JSON
 * can be out of range until validated() returns a copy with the windows clamped, some bounds tied
 * to other fields, and five flags forced true. The millisecond getters convert whatever the
 * instance holds, so they give clamped results only on a validated copy.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * Association rules loaded from JSON. [validated] clamps the numeric windows into their
 * allowed ranges and forces the fixed flags on.
 */
data class AssociationRules(
    val manualAssociationPriority: Boolean,
    val photoTimeWindowMinutes: Int,
    val primaryLocationTimeWindowMinutes: Int,
    val tightCaptureWindowMinutes: Int,
    val photoLocationRadiusMeters: Int,
    val nearbyLocationRadiusMeters: Int,
    val maxReceiptRescanPerEvidenceChange: Int,
    val collapseDuplicateGroup: Boolean,
    val maxCandidateWindowDays: Int,
    val physicalEvidenceGpsWindowMinutes: Int,
    val physicalEvidenceNoGpsWindowMinutes: Int,
    val physicalOwnerSecondPassDelaySeconds: Int,
    val uniqueIdentifierExceptionWindowDays: Int,
    val purchaseSessionWindowMinutes: Int,
    val neighborRankMax: Int,
    val distanceStrongMeters: Int,
    val distanceMediumMeters: Int,
    val distanceWeakMeters: Int,
    val scanStableCandidatesWhileDependenciesPending: Boolean,
    val pendingCandidateRevisitSeconds: Int,
    val maxAssociationRevisitSeconds: Int,
    val v11RuntimeValidationEnabled: Boolean,
    val associationHistoryEnabled: Boolean,
    val requireVisionAckForVisualEvidence: Boolean,
    val currencyCountryConflictCorrection: Boolean,
    val scoring: AssociationScoringRules
) {
    /**
     * Returns a copy that keeps the relations between fields: primary, tight and purchase-session
     * windows stay at or below the photo window, nearby radius at or above the photo radius, the
     * unique-identifier window at or above the candidate-day window, the revisit ceiling at or
     * above the pending interval, and the strong ≤ medium ≤ weak distance tiers at or below the
     * nearby radius. collapseDuplicateGroup and scanStableCandidatesWhileDependenciesPending pass
     * through as they are, and scoring is clamped by its own validated().
     */
    fun validated(): AssociationRules {
        // Every argument here is evaluated against this instance's own fields, so a bound that
        // names another field uses that field's incoming value, not its clamped value. For
        // example, with photoTimeWindowMinutes 120, a primaryLocationTimeWindowMinutes of 200
        // becomes 120. With nearbyLocationRadiusMeters 2414, a distanceStrongMeters of 10 becomes
        // 25, and a distanceMediumMeters of 3000 becomes 2414.
        return copy(
            manualAssociationPriority = true,
            photoTimeWindowMinutes = photoTimeWindowMinutes.coerceIn(15, 1440),
            primaryLocationTimeWindowMinutes = primaryLocationTimeWindowMinutes.coerceIn(5, photoTimeWindowMinutes),
            tightCaptureWindowMinutes = tightCaptureWindowMinutes.coerceIn(1, photoTimeWindowMinutes),
            photoLocationRadiusMeters = photoLocationRadiusMeters.coerceIn(50, 20000),
            nearbyLocationRadiusMeters = nearbyLocationRadiusMeters.coerceIn(photoLocationRadiusMeters, 100000),
            maxReceiptRescanPerEvidenceChange = maxReceiptRescanPerEvidenceChange.coerceIn(1, 64),
            maxCandidateWindowDays = maxCandidateWindowDays.coerceIn(1, 60),
            physicalEvidenceGpsWindowMinutes = physicalEvidenceGpsWindowMinutes.coerceIn(5, 60),
            physicalEvidenceNoGpsWindowMinutes = physicalEvidenceNoGpsWindowMinutes.coerceIn(15, 120),
            physicalOwnerSecondPassDelaySeconds = physicalOwnerSecondPassDelaySeconds.coerceIn(10, 180),
            uniqueIdentifierExceptionWindowDays = uniqueIdentifierExceptionWindowDays.coerceIn(maxCandidateWindowDays, 90),
            purchaseSessionWindowMinutes = purchaseSessionWindowMinutes.coerceIn(15, photoTimeWindowMinutes),
            neighborRankMax = neighborRankMax.coerceIn(4, 128),
            distanceStrongMeters = distanceStrongMeters.coerceIn(25, nearbyLocationRadiusMeters),
            distanceMediumMeters = distanceMediumMeters.coerceIn(distanceStrongMeters, nearbyLocationRadiusMeters),
            distanceWeakMeters = distanceWeakMeters.coerceIn(distanceMediumMeters, nearbyLocationRadiusMeters),
            pendingCandidateRevisitSeconds = pendingCandidateRevisitSeconds.coerceIn(5, 60),
            maxAssociationRevisitSeconds = maxAssociationRevisitSeconds.coerceIn(pendingCandidateRevisitSeconds, 300),
            v11RuntimeValidationEnabled = true,
            associationHistoryEnabled = true,
            requireVisionAckForVisualEvidence = true,
            currencyCountryConflictCorrection = true,
            scoring = scoring.validated()
        )
    }

    /**
     * The 60L factor makes the multiplication run in Long, so large Int minute values cannot
     * overflow Int before widening. For example, 120 minutes gives 120 × 60 × 1000 = 7,200,000 ms.
     * Each getter is recomputed on every read from the current field.
     */
    val photoTimeWindowMs: Long get() = photoTimeWindowMinutes * 60L * 1000L
    val primaryLocationTimeWindowMs: Long get() = primaryLocationTimeWindowMinutes * 60L * 1000L
    val tightCaptureWindowMs: Long get() = tightCaptureWindowMinutes * 60L * 1000L
    val physicalEvidenceGpsWindowMs: Long get() = physicalEvidenceGpsWindowMinutes * 60L * 1000L
    val physicalEvidenceNoGpsWindowMs: Long get() = physicalEvidenceNoGpsWindowMinutes * 60L * 1000L
    /**
     * Second-based fields use a single 1_000L factor. For example, the default 45 seconds gives
     * 45,000 ms.
     */
    val physicalOwnerSecondPassDelayMs: Long get() = physicalOwnerSecondPassDelaySeconds * 1_000L
    val purchaseSessionWindowMs: Long get() = purchaseSessionWindowMinutes * 60L * 1000L
    /**
     * With the default 8 seconds this gives 8,000 ms, and the default ceiling of 60 seconds gives
     * 60,000 ms on the next line.
     */
    val pendingCandidateRevisitMs: Long get() = pendingCandidateRevisitSeconds * 1_000L
    val maxAssociationRevisitMs: Long get() = maxAssociationRevisitSeconds * 1_000L

    /**
     * Both factories create fresh instances on each call, and neither applies validated(), so
     * callers must clamp the result themselves.
     */
    companion object {
        /**
         * Every default already sits inside the range that validated() enforces, with all five
         * forced flags true, so validating this instance changes none of these fields. Only
         * scoring.validated() could alter anything. Several defaults sit exactly on a bound:
         * purchaseSessionWindowMinutes equals the photo window at 120, and nearby radius, photo
         * radius and distanceWeakMeters all equal 2414.
         */
        fun defaults(): AssociationRules = AssociationRules(
            manualAssociationPriority = true,
            photoTimeWindowMinutes = 120,
            primaryLocationTimeWindowMinutes = 60,
            tightCaptureWindowMinutes = 20,
            photoLocationRadiusMeters = 2414,
            nearbyLocationRadiusMeters = 2414,
            maxReceiptRescanPerEvidenceChange = 12,
            collapseDuplicateGroup = true,
            maxCandidateWindowDays = 14,
            physicalEvidenceGpsWindowMinutes = 30,
            physicalEvidenceNoGpsWindowMinutes = 60,
            physicalOwnerSecondPassDelaySeconds = 45,
            uniqueIdentifierExceptionWindowDays = 30,
            purchaseSessionWindowMinutes = 120,
            neighborRankMax = 32,
            distanceStrongMeters = 100,
            distanceMediumMeters = 500,
            distanceWeakMeters = 2414,
            scanStableCandidatesWhileDependenciesPending = true,
            pendingCandidateRevisitSeconds = 8,
            maxAssociationRevisitSeconds = 60,
            v11RuntimeValidationEnabled = true,
            associationHistoryEnabled = true,
            requireVisionAckForVisualEvidence = true,
            currencyCountryConflictCorrection = true,
            scoring = AssociationScoringRules.defaults()
        )

        /**
         * Each key is read with org.json's optInt or optBoolean and the matching default as
         * fallback. A missing key, or a value that cannot be converted, yields the default.
         * Numeric strings are parsed and fractional numbers are truncated to Int. When json is
         * null, each json?. call yields null and the elvis supplies the default, so the result
         * equals defaults() field by field. The exception is scoring, which comes from
         * AssociationScoringRules.fromJson(null).
         */
        fun fromJson(json: JSONObject?): AssociationRules {
            // Built once so every fallback, whether inside opt* or after the elvis, reads the same
            // default instance.
            val default = defaults()
            // The values are taken raw, so out-of-range numbers and false values for the forced
            // flags survive here. For example, {"photoTimeWindowMinutes": 2000,
            // "associationHistoryEnabled": false} yields 2000 and false, which become 1440 and
            // true only after validated(). A "scoring" key that is absent or not an object gives
            // null to AssociationScoringRules.fromJson.
            return AssociationRules(
                manualAssociationPriority = json?.optBoolean("manualAssociationPriority", default.manualAssociationPriority) ?: default.manualAssociationPriority,
                photoTimeWindowMinutes = json?.optInt("photoTimeWindowMinutes", default.photoTimeWindowMinutes) ?: default.photoTimeWindowMinutes,
                primaryLocationTimeWindowMinutes = json?.optInt("primaryLocationTimeWindowMinutes", default.primaryLocationTimeWindowMinutes)
                    ?: default.primaryLocationTimeWindowMinutes,
                tightCaptureWindowMinutes = json?.optInt("tightCaptureWindowMinutes", default.tightCaptureWindowMinutes)
                    ?: default.tightCaptureWindowMinutes,
                photoLocationRadiusMeters = json?.optInt("photoLocationRadiusMeters", default.photoLocationRadiusMeters)
                    ?: default.photoLocationRadiusMeters,
                nearbyLocationRadiusMeters = json?.optInt("nearbyLocationRadiusMeters", default.nearbyLocationRadiusMeters)
                    ?: default.nearbyLocationRadiusMeters,
                maxReceiptRescanPerEvidenceChange = json?.optInt(
                    "maxReceiptRescanPerEvidenceChange",
                    default.maxReceiptRescanPerEvidenceChange
                ) ?: default.maxReceiptRescanPerEvidenceChange,
                collapseDuplicateGroup = json?.optBoolean("collapseDuplicateGroup", default.collapseDuplicateGroup)
                    ?: default.collapseDuplicateGroup,
                maxCandidateWindowDays = json?.optInt("maxCandidateWindowDays", default.maxCandidateWindowDays)
                    ?: default.maxCandidateWindowDays,
                physicalEvidenceGpsWindowMinutes = json?.optInt(
                    "physicalEvidenceGpsWindowMinutes",
                    default.physicalEvidenceGpsWindowMinutes
                ) ?: default.physicalEvidenceGpsWindowMinutes,
                physicalEvidenceNoGpsWindowMinutes = json?.optInt(
                    "physicalEvidenceNoGpsWindowMinutes",
                    default.physicalEvidenceNoGpsWindowMinutes
                ) ?: default.physicalEvidenceNoGpsWindowMinutes,
                physicalOwnerSecondPassDelaySeconds = json?.optInt(
                    "physicalOwnerSecondPassDelaySeconds",
                    default.physicalOwnerSecondPassDelaySeconds
                ) ?: default.physicalOwnerSecondPassDelaySeconds,
                uniqueIdentifierExceptionWindowDays = json?.optInt(
                    "uniqueIdentifierExceptionWindowDays",
                    default.uniqueIdentifierExceptionWindowDays
                ) ?: default.uniqueIdentifierExceptionWindowDays,
                purchaseSessionWindowMinutes = json?.optInt(
                    "purchaseSessionWindowMinutes",
                    default.purchaseSessionWindowMinutes
                ) ?: default.purchaseSessionWindowMinutes,
                neighborRankMax = json?.optInt("neighborRankMax", default.neighborRankMax) ?: default.neighborRankMax,
                distanceStrongMeters = json?.optInt("distanceStrongMeters", default.distanceStrongMeters)
                    ?: default.distanceStrongMeters,
                distanceMediumMeters = json?.optInt("distanceMediumMeters", default.distanceMediumMeters)
                    ?: default.distanceMediumMeters,
                distanceWeakMeters = json?.optInt("distanceWeakMeters", default.distanceWeakMeters)
                    ?: default.distanceWeakMeters,
                scanStableCandidatesWhileDependenciesPending = json?.optBoolean(
                    "scanStableCandidatesWhileDependenciesPending",
                    default.scanStableCandidatesWhileDependenciesPending
                ) ?: default.scanStableCandidatesWhileDependenciesPending,
                pendingCandidateRevisitSeconds = json?.optInt(
                    "pendingCandidateRevisitSeconds",
                    default.pendingCandidateRevisitSeconds
                ) ?: default.pendingCandidateRevisitSeconds,
                maxAssociationRevisitSeconds = json?.optInt(
                    "maxAssociationRevisitSeconds",
                    default.maxAssociationRevisitSeconds
                ) ?: default.maxAssociationRevisitSeconds,
                v11RuntimeValidationEnabled = json?.optBoolean("v11RuntimeValidationEnabled", default.v11RuntimeValidationEnabled)
                    ?: default.v11RuntimeValidationEnabled,
                associationHistoryEnabled = json?.optBoolean("associationHistoryEnabled", default.associationHistoryEnabled)
                    ?: default.associationHistoryEnabled,
                requireVisionAckForVisualEvidence = json?.optBoolean(
                    "requireVisionAckForVisualEvidence",
                    default.requireVisionAckForVisualEvidence
                ) ?: default.requireVisionAckForVisualEvidence,
                currencyCountryConflictCorrection = json?.optBoolean(
                    "currencyCountryConflictCorrection",
                    default.currencyCountryConflictCorrection
                ) ?: default.currencyCountryConflictCorrection,
                scoring = AssociationScoringRules.fromJson(json?.optJSONObject("scoring"))
            )
        }
    }
}
