/*
 * Bundles a receipt entity with its nullable purchase address and extracted text.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.data.local.entity.ReceiptEntity

data class ReceiptCurrencyCandidate(
    val receipt: ReceiptEntity,
    val purchaseAddress: String?,
    val extractedText: String?
)
