/*
 * Records when a media item entered the queue and when it last changed.
 */
package com.prinefen.ezledger.data.local.entity

data class MonetaryQueueEntity(
    val mediaId: Long,
    val enteredAt: Long,
    val source: String = "AUTO_CLASSIFIER",
    val updatedAt: Long,
)
