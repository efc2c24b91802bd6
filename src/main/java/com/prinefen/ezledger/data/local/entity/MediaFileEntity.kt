/*
 * Holds one media file's record: its identity, location, type, size and timestamps, its candidate
 * and OCR processing state, import and deletion flags, and the fields that track whether scans
 * still find its source.
 */
package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState

/**
 * Kotlin evaluates the fileUid default on each construction that omits it, so every such copy
 * calls newMediaFileUid(); sourceState is a plain string starting at "ACTIVE", not an enum.
 */
data class MediaFileEntity(
    val id: Long = 0,
    val identityHash: String,
    val fileUid: String = newMediaFileUid(),
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val kind: MediaKind,
    val sizeBytes: Long,
    val sourceCreatedAt: Long,
    val discoveredAt: Long,
    val importedAt: Long,
    val relativePath: String = "",
    val importSessionId: Long? = null,
    val candidateState: CandidateState = CandidateState.NOT_APPLICABLE,
    val candidateScore: Float = 0f,
    val classifierVersion: Int = 1,
    val ocrState: OcrState = OcrState.NOT_REQUIRED,
    val ocrAccuracy: Int = 0,
    val manualKindOverride: Boolean = false,
    val isImported: Boolean = false,
    val isDeleted: Boolean = false,
    val sourceStableId: String = "",
    val sourceUri: String = "",
    val lastSeenAt: Long = 0L,
    val lastSeenScanId: Long = 0L,
    val missingSince: Long = 0L,
    val missingScanCount: Int = 0,
    val sourceState: String = "ACTIVE",
    val trackedByScan: Boolean = false
)
