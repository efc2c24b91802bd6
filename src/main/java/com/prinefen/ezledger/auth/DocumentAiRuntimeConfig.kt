/*
 * Holds one snapshot of the document AI runtime settings in read-only properties; only the enabled
 * flag and the two endpoints must be given, and every other setting has a default.
 */
package com.prinefen.ezledger.auth

/**
 * As a data class, it compares by value and offers copy(), so changing a setting means building a
 * new instance. visionMaxBytes defaults to 650 * 1024 = 665,600 bytes, and maxCandidateImages
 * defaults to zero.
 */
data class DocumentAiRuntimeConfig(
    val enabled: Boolean,
    val endpoint: String,
    val applyResultEndpoint: String,
    val jevEnabled: Boolean = false,
    val jevHealthStatus: String = "unknown",
    val selectedApiSlug: String = "",
    val selectedApiName: String = "",
    val provider: String = "",
    val model: String = "",
    val payloadMode: String = "local_metadata_only",
    val rawSourceInAiRequest: Boolean = false,
    val visionEscalationEnabled: Boolean = false,
    val imageInputEnabled: Boolean = false,
    val candidateImageInputEnabled: Boolean = false,
    val candidateVisionAckRequired: Boolean = false,
    val maxCandidateImages: Int = 0,
    val visionMaxBytes: Int = 650 * 1024,
    val schemaVersion: String = "ezledger.ai.document.v14",
    val auditLogEnabled: Boolean = true,
    val authMode: String = "app_session",
    val localFirst: Boolean = true,
    val historicalReview: HistoricalReviewRuntimeConfig = HistoricalReviewRuntimeConfig()
)
