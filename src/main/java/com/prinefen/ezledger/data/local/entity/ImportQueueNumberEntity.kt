package com.prinefen.ezledger.data.local.entity

/**
 * queueNumber 0 lets SQLite assign the next number on insert.
 */
data class ImportQueueNumberEntity(
    val queueNumber: Long = 0,
    val mediaId: Long,
    val enteredAt: Long,
)
