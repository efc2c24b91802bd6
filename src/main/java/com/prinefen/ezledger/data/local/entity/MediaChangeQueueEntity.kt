/*
 * Defines the Room table that queues observed media changes, with state, attempt count, lease and
 * last error for each entry.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity

/**
 * The key is sourceUri plus observedAt, so one uri seen at two times gives two rows. id is not
 * part of the key.
 */
@Entity(tableName = "media_change_queue", primaryKeys = ["sourceUri", "observedAt"])
data class MediaChangeQueueEntity(
    val leaseToken: String = "",
    val id: Long = 0L,
    val sourceUri: String,
    val observedAt: Long,
    val state: String = "PENDING",
    val attemptCount: Int = 0,
    val leaseUntil: Long = 0L,
    val lastError: String = "",
    val updatedAt: Long = observedAt,
)
