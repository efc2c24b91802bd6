package com.prinefen.ezledger.data.local.entity

/**
 * Billing and payment of one service record; receiptId and billMediaId are null when unlinked.
 */
data class ServiceBillingPaymentEntity(
    val id: Long = 0,
    val serviceRecordId: Long,
    val receiptId: Long? = null,
    val billMediaId: Long? = null,
    val billedAmountMinor: Long,
    val paidAmountMinor: Long,
    val currency: String,
    val billingStatus: String,
    val paymentStatus: String,
    val dueDate: Long,
    val paidAt: Long,
    val transactionRef: String,
    val createdAt: Long,
    val updatedAt: Long,
)
