/*
 * Holds one media item's document analysis record as an immutable data class: text parsing state,
 * document type, extracted text, account mappings, manual-review flags, cloud AI results,
 * classification details and privacy level. Updates are made with the generated copy, which keeps
 * every field not named, and equality compares all fields.
 */
package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.core.model.TextParseState

/**
 * Only mediaId and updatedAt have no defaults, so a new record needs just those two. The rest
 * start as parsing not required, unknown document type, zero confidence, empty strings, zero masks
 * and times, cloud AI not requested, and the OTHER category with the OTHER_EXPENSE code and its
 * matching account names.
 */
data class DocumentAnalysisEntity(
    val mediaId: Long,
    val parseState: TextParseState = TextParseState.NOT_REQUIRED,
    val documentType: DocumentType = DocumentType.UNKNOWN,
    val confidence: Int = 0,
    val extractedText: String = "",
    val localVisualLabels: String = "",
    val userCategoryCode: String = "OTHER",
    val canonicalAccountCode: String = "OTHER_EXPENSE",
    val quickBooksAccount: String = "Other Business Expenses",
    val xeroAccount: String = "General Expenses",
    val zohoBooksAccount: String = "Other Expenses",
    val needsManual: Boolean = false,
    val manualReasonMask: Long = 0,
    val parserVersion: Int = 1,
    val userCorrected: Boolean = false,
    val userAiLockMask: Long = 0,
    val cloudState: CloudAiState = CloudAiState.NOT_REQUESTED,
    val cloudModel: String = "",
    val cloudConfidence: Int = 0,
    val cloudRequestUid: String = "",
    val aiResultVersion: Int = 0,
    val aiProcessedAt: Long = 0,
    val aiError: String = "",
    val aiAssociationReviewState: String = "NOT_REVIEWED",
    val contentType: ContentType = ContentType.UNKNOWN,
    val businessCategoryCode: String = "",
    val relationType: String = "",
    val classificationSource: ClassificationSource = ClassificationSource.LOCAL_RULE,
    val classificationConfidence: Int = 0,
    val userConfirmed: Boolean = false,
    val manualReviewResolvedBy: String = "",
    val manualReviewResolvedAt: Long = 0,
    val privacyLevel: PrivacyLevel = PrivacyLevel.NORMAL,
    val updatedAt: Long,
)
