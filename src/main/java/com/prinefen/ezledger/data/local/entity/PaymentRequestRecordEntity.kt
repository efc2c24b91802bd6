/*
 * Join row linking a payment request to each service record it bills, with that record's amount.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index

@Entity(
    tableName = "payment_request_records",
    primaryKeys = ["paymentRequestId", "serviceRecordId"],
    indices = [Index("serviceRecordId")]
)
data class PaymentRequestRecordEntity(
    val paymentRequestId: Long,
    val serviceRecordId: Long,
    val amountMinor: Long,
    val createdAt: Long
)
