/*
 * Pairs a media kind with its total and imported item counts.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.MediaKind

data class MediaKindProgress(
    val kind: MediaKind,
    val totalCount: Int,
    val importedCount: Int
)
