/*
 * Holds one receipt's stored fields as an immutable data class, so any change is made through
 * copy().
 */
package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.ReviewState

/**
 * Amounts are whole minor units in Long; taxMinor, subtotalMinor and completedAt default to null,
 * and a new receipt starts in NEEDS_CONFIRMATION.
 */
data class ReceiptEntity(
    val id: Long = 0,
    val sourceMediaId: Long,
    val receiptNumber: String,
    val receiptDate: Long,
    val vendor: String,
    val amountMinor: Long,
    val currency: String = "",
    val taxMinor: Long? = null,
    val subtotalMinor: Long? = null,
    val paymentMethod: String = "",
    val cardLast4: String = "",
    val invoiceNumber: String = "",
    val subject: String = "PENDING_CONFIRMATION",
    val reviewState: ReviewState = ReviewState.NEEDS_CONFIRMATION,
    val ocrText: String = "",
    val ocrAccuracy: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    val completedAt: Long? = null,
    val newBadgeClearedAt: Long? = null
)
