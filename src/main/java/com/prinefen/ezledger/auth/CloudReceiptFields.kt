/*
 * Holds the fields read from one receipt; each defaults to an empty string or zero, so a partly
 * filled result still constructs.
 */
package com.prinefen.ezledger.auth

data class CloudReceiptFields(
    val receiptDate: String = "",
    val vendor: String = "",
    val amount: Double = 0.0,
    val currency: String = "",
    val tax: Double = 0.0,
    val subtotal: Double = 0.0,
    val paymentMethod: String = "",
    val cardLast4: String = "",
    val invoiceNumber: String = "",
    val merchantAddress: String = "",
    val subject: String = ""
)
