/*
 * Immutable value pairing a filter code, a label key and a flag that defaults to false.
 */
package com.prinefen.ezledger.ui.screens.receipts

internal data class ReceiptFilter(
    val code: String,
    val labelKey: String,
    val opensCategory: Boolean = false
)
