/*
 * Room table holding at most one row of extracted text fields per media file, keyed by that file's
 * id and deleted along with the parent MediaFileEntity row.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * media_id is both the primary key and uniquely indexed, so a second row for one file conflicts.
 */
@Entity(
    tableName = "watermark_evidence",
    foreignKeys = [
        ForeignKey(
            entity = MediaFileEntity::class,
            parentColumns = ["id"],
            childColumns = ["media_id"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["media_id"], unique = true),
        Index(value = ["rawText"]),
        Index(value = ["normalizedSearchText"]),
        Index(value = ["person"]),
        Index(value = ["project"]),
        Index(value = ["customer"])
    ]
)
/**
 * Text columns default to empty strings, not null; updatedAt is set when the object is built, not
 * when it is saved.
 */
data class WatermarkEvidenceEntity(
    @PrimaryKey
    @ColumnInfo(name = "media_id")
    val mediaId: Long,
    val rawText: String = "",
    val dateText: String = "",
    val timeText: String = "",
    val locationText: String = "",
    val resolvedLocation: String = "",
    val project: String = "",
    val person: String = "",
    val customer: String = "",
    val purpose: String = "",
    val normalizedTokens: String = "",
    val normalizedSearchText: String = "",
    val confidence: Int = 0,
    val source: String = "LOCAL_SPATIAL_OCR",
    val updatedAt: Long = System.currentTimeMillis()
)
