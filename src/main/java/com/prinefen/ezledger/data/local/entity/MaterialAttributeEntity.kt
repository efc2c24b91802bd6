/*
 * Defines the Room table of extra attributes for a media item, keyed by that item's id, so each
 * item has at most one row.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only mediaId and updatedAt must be supplied. Every other field defaults to an empty string or
 * 0L.
 */
@Entity(tableName = "material_attributes")
data class MaterialAttributeEntity(
    @PrimaryKey val mediaId: Long,
    val materialTypeOverride: String = "",
    val amountMinor: Long = 0L,
    val currency: String = "",
    val categoryCode: String = "",
    val project: String = "",
    val seller: String = "",
    val payee: String = "",
    val contacts: String = "",
    val documentDate: Long = 0L,
    val fileNameOverride: String = "",
    val note: String = "",
    val manualReviewedAt: Long = 0L,
    val updatedAt: Long,
)
