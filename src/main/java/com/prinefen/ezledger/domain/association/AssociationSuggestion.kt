/*
 * Carries one proposed media match with its score, reason, auto-confirm flag and relation type,
 * which defaults to OTHER.
 */
package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

data class AssociationSuggestion(
    val media: MediaFileEntity,
    val score: Int,
    val reason: String,
    val autoConfirm: Boolean,
    val relationType: String = "OTHER"
)
