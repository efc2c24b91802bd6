/*
 * One page of scanned media for a collection, with paging position, success flag and an error text
 * that defaults to empty.
 */
package com.prinefen.ezledger.data.scanner

import com.prinefen.ezledger.domain.model.ScannedMedia

data class MediaScanPage(
    val collectionName: String,
    val items: List<ScannedMedia>,
    val lastMediaStoreId: Long,
    val processedCount: Int,
    val hasMore: Boolean,
    val querySucceeded: Boolean,
    val error: String = "",
)
