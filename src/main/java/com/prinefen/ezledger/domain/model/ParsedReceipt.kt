/*
 * Immutable value holding a receipt's parsed fields; as a data class it supports value equality
 * and copy().
 */
package com.prinefen.ezledger.domain.model

/**
 * Only tax and subtotal may be null, and the last three parameters have defaults, so callers can
 * omit them.
 */
data class ParsedReceipt(
    val receiptDate: Long,
    val vendor: String,
    val amountMinor: Long,
    val currency: String,
    val taxMinor: Long?,
    val subtotalMinor: Long?,
    val paymentMethod: String,
    val cardLast4: String,
    val invoiceNumber: String,
    val merchantAddress: String,
    val subject: String,
    val accuracy: Int,
    val ocrText: String,
    val isReceipt: Boolean,
    val fullFrameText: String = "",
    val fullFrameUiShell: Boolean = false,
    val focusedResult: Boolean = false
)
