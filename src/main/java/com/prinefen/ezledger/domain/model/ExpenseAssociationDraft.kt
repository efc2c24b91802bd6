/*
 * Holds the editable text fields of an expense association as one immutable value, with every
 * field defaulting to an empty string.
 */
package com.prinefen.ezledger.domain.model

/**
 * As a data class, a draft is edited through copy(), which returns a new draft with only the named
 * fields changed.
 */
data class ExpenseAssociationDraft(
    val associationNumber: String = "",
    val activityContent: String = "",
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
    val remarks: String = ""
)
