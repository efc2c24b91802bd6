/*
 * Pairs a media file id with its queue number in one result row.
 */
package com.prinefen.ezledger.data.local

data class ImportQueueNumberRow(
    val mediaId: Long,
    val queueNumber: Long
)
