/*
 * Holds the size and hash data for one media file with its duplicate group; state starts as
 * NOT_CHECKED, with empty hashes and group key.
 */
package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind

data class FileDuplicateEntity(
    val mediaId: Long,
    val kind: MediaKind,
    val sizeBytes: Long,
    val quickHash: String = "",
    val contentHash: String = "",
    val duplicateGroupKey: String = "",
    val duplicateState: DuplicateState = DuplicateState.NOT_CHECKED,
    val updatedAt: Long,
)
