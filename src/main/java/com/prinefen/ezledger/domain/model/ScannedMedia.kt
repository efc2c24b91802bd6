/*
 * Immutable record of one media item's identity, location, type, size and timestamp; data-class
 * equality compares all nine fields, not only identityHash.
 */
package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.MediaKind

data class ScannedMedia(
    val identityHash: String,
    val sourceStableId: String,
    val uri: String,
    val displayName: String,
    val mimeType: String,
    val kind: MediaKind,
    val sizeBytes: Long,
    val sourceCreatedAt: Long,
    val relativePath: String
)
