/*
 * Holds one event record as an immutable value with its text, dates, optional coordinates, address
 * fields and string tags for data origin.
 */
package com.prinefen.ezledger.data.local.entity

/**
 * Only eventUid, activityContent, eventDate, createdAt and updatedAt are required; id defaults to
 * 0 and both coordinates to null.
 */
data class EventRecordEntity(
    val id: Long = 0,
    val eventUid: String,
    val activityContent: String,
    val eventDate: Long,
    val confirmedDate: Long = 0L,
    val location: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val source: String = "AUTO",
    val createdAt: Long,
    val updatedAt: Long,
    val eventAt: Long = 0L,
    val eventLocalDate: String = "",
    val eventTimeSource: String = "UNKNOWN",
    val geoCity: String = "",
    val geoAddress: String = "",
    val ocrAddress: String = "",
    val locationSource: String = "NONE",
    val locationSemantic: String = "NONE"
)
