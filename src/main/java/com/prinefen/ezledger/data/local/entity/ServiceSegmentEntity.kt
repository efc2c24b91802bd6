/*
 * Describes one timed segment of a service record, with optional coordinates and a stored duration
 * in minutes.
 */
package com.prinefen.ezledger.data.local.entity

data class ServiceSegmentEntity(
    val id: Long = 0,
    val serviceRecordId: Long,
    val startedAt: Long,
    val endedAt: Long = 0L,
    val serviceLocation: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val durationMinutes: Long = 0,
    val status: String = "OPEN",
    val createdAt: Long,
    val updatedAt: Long
)
