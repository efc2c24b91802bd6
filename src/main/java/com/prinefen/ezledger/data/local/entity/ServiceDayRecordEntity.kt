/*
 * Room row for one service person's work on one service object on one date, with minutes, amount
 * and status.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Zero id lets Room generate the key on insert.
 */
@Entity(tableName = "service_day_records")
data class ServiceDayRecordEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val servicePersonId: Long,
    val serviceObjectId: Long,
    val serviceDate: Long,
    val totalDurationMinutes: Long = 0L,
    val amountMinor: Long = 0L,
    val currency: String = "",
    val status: String = "DRAFT",
    val createdAt: Long,
    val updatedAt: Long
)
