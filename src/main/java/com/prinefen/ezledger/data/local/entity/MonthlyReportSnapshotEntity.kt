/*
 * Room row storing one service person's totals for a period: minutes, plus service, billed and
 * paid amounts in minor units, optionally linked to an object, payment request and export.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Queries must filter on servicePersonId first to use this index, because of its column order.
 */
@Entity(
    tableName = "monthly_report_snapshots",
    indices = [
        Index(value = ["servicePersonId", "periodStart", "periodEnd", "serviceObjectId"])
    ]
)
data class MonthlyReportSnapshotEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val servicePersonId: Long,
    val serviceObjectId: Long? = null,
    val paymentRequestId: Long? = null,
    val periodStart: Long,
    val periodEnd: Long,
    val totalDurationMinutes: Long,
    val serviceAmountMinor: Long,
    val billedAmountMinor: Long,
    val paidAmountMinor: Long,
    val currency: String = "",
    val snapshotVersion: Int = 1,
    val status: String = "DRAFT",
    val exportMediaId: Long? = null,
    val confirmedAt: Long = 0,
    val createdAt: Long,
    val updatedAt: Long
)
