/*
 * Query result row that pairs an embedded media file entity with its association score, reason and
 * relation type columns.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.data.local.entity.MediaFileEntity

data class AssociationMediaRow(
    @androidx.room.Embedded val media: MediaFileEntity,
    val associationScore: Int,
    val associationReason: String,
    val associationRelationType: String,
)
