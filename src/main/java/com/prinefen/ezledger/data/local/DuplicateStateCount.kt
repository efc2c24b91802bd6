/*
 * Pairs a DuplicateState value with an Int count of matching items.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.DuplicateState

data class DuplicateStateCount(
    val duplicateState: DuplicateState,
    val count: Int,
)
