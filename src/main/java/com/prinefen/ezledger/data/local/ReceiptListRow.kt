/*
 * Joins a receipt with its media file and association count for one list row.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity

/**
 * First association URI and name default to null when not supplied.
 */
data class ReceiptListRow(
    val receipt: ReceiptEntity,
    val media: MediaFileEntity,
    val associationCount: Int,
    val firstAssociationUri: String? = null,
    val firstAssociationName: String? = null
)
