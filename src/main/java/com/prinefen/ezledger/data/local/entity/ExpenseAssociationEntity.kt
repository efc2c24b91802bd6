/*
 * Carries free-text details linked to one receipt under an associationNumber, with an updatedAt
 * timestamp.
 */
package com.prinefen.ezledger.data.local.entity

/**
 * Every text field except associationNumber defaults to an empty string, so callers set only the
 * fields they have.
 */
data class ExpenseAssociationEntity(
    val receiptId: Long,
    val associationNumber: String,
    val purchaseHandler: String = "",
    val purchaseAddress: String = "",
    val salesHandler: String = "",
    val merchant: String = "",
    val project: String = "",
    val customer: String = "",
    val warranty: String = "",
    val userDepartment: String = "",
    val useAddress: String = "",
    val productDetails: String = "",
    val paymentCurrency: String = "",
    val paymentMethod: String = "",
    val remarks: String = "",
    val updatedAt: Long
)
