/*
 * Room row for one service person's payment request over a period, with the amount in minor units
 * and a status text that starts as DRAFT.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Single-column indexes serve lookups by person, object or status independently.
 */
@Entity(
    tableName = "payment_requests",
    indices = [Index("servicePersonId"), Index("serviceObjectId"), Index("status")]
)
data class PaymentRequestEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val servicePersonId: Long,
    val serviceObjectId: Long? = null,
    val periodStart: Long,
    val periodEnd: Long,
    val amountMinor: Long,
    val currency: String = "",
    val status: String = "DRAFT",
    val submittedAt: Long = 0,
    val approvedAt: Long = 0,
    val paidAt: Long = 0,
    val createdAt: Long,
    val updatedAt: Long
)
