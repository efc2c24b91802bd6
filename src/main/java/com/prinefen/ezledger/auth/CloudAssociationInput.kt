/*
 * Bundles one media candidate's local score and text excerpt with its context signals into one
 * immutable value. These signals cover time, grouping, location, evidence counts, classification
 * labels and an optional vision image.
 */
package com.prinefen.ezledger.auth

import com.prinefen.ezledger.domain.ai.CloudVisionImagePayload

/**
 * Only the first seven fields are required and all the rest have defaults. sequenceDistance and
 * gpsDistanceMeters default to -1, the counts to 0, the classification strings to "UNKNOWN",
 * "OTHER" or empty, and candidateVisionImage to null.
 */
data class CloudAssociationInput(
    val mediaId: Long,
    val mediaUid: String,
    val role: String,
    val mediaKind: String,
    val localScore: Int,
    val localReason: String,
    val textExcerpt: String,
    val rank: Int = 0,
    val timeDeltaSeconds: Long = 0,
    val sameGroup: Boolean = false,
    val sameDirectory: Boolean = false,
    val sameCaptureDay: Boolean = false,
    val sequenceDistance: Int = -1,
    val evidenceHits: Int = 0,
    val strongEvidenceHits: Int = 0,
    val merchantEvidenceHits: Int = 0,
    val locationEvidenceHits: Int = 0,
    val candidateDocumentType: String = "UNKNOWN",
    val candidateBusinessCategory: String = "",
    val candidateContentType: String = "UNKNOWN",
    val candidateRelationType: String = "OTHER",
    val candidateVisualLabels: String = "",
    val gpsDistanceMeters: Int = -1,
    val sameLocation: Boolean = false,
    val candidateCloudConfidence: Int = 0,
    val candidateVisionImage: CloudVisionImagePayload? = null
)
