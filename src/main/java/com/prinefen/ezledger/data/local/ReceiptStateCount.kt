/*
 * Pairs one review state with an integer count of receipts in that state.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.ReviewState

data class ReceiptStateCount(
    val reviewState: ReviewState,
    val count: Int,
)
