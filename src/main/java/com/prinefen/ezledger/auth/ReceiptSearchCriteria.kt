/*
 * Immutable receipt search filter built around rawQuery, where unset text fields are empty strings
 * and unset amount bounds are null.
 */
package com.prinefen.ezledger.auth

data class ReceiptSearchCriteria(
    val rawQuery: String,
    val vendor: String = "",
    val keywords: String = "",
    val fromDateIso: String = "",
    val toDateIso: String = "",
    val minAmount: Double? = null,
    val maxAmount: Double? = null,
    val paymentMethod: String = "",
    val explanation: String = "",
    val source: String = "LOCAL"
)
