/*
 * Records progress of one scan generation over a named collection: the last id and source key
 * reached, plus processed and matched counts.
 */
package com.prinefen.ezledger.data.local.entity

data class MediaScanCheckpointEntity(
    val generationId: Long,
    val collectionName: String,
    val lastMediaStoreId: Long = 0,
    val lastSourceKey: String = "",
    val processedCount: Int = 0,
    val matchedCount: Int = 0,
    val startedAt: Long,
    val updatedAt: Long,
    val completed: Boolean = false,
    val querySucceeded: Boolean = true,
    val error: String = "",
)
