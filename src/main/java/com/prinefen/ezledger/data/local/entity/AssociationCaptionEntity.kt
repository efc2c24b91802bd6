/*
 * Room entity keeping one caption text and its update time for each receipt and media pair.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * The composite key leads with receiptId, so mediaId gets its own index.
 */
@Entity(
    tableName = "association_captions",
    primaryKeys = ["receiptId", "mediaId"],
    indices = [Index("mediaId")],
)
data class AssociationCaptionEntity(
    val receiptId: Long,
    val mediaId: Long,
    val caption: String,
    val updatedAt: Long,
)
