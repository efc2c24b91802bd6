/*
 * Room table row holding, for one media item, its current pipeline stage and the source,
 * classification, date and location results gathered for it. Text fields default to labels such as
 * "UNKNOWN", "NONE" or "DISCOVERED"; numbers default to zero and coordinates to null.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Keyed by mediaId alone, so the table holds at most one state row per media item. Unlike
 * processing_tasks, it declares no foreign key, so deleting a media row does not cascade here.
 */
@Entity(tableName = "pipeline_states")
data class PipelineStateEntity(
    @PrimaryKey val mediaId: Long,
    val sourceType: String = "UNKNOWN",
    val semanticType: String = "UNKNOWN",
    val embeddedDocumentType: String = "UNKNOWN",
    val stage: String = "DISCOVERED",
    val stageReason: String = "",
    val sourceDate: Long = 0L,
    val sourceDateSource: String = "UNKNOWN",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val geoCity: String = "",
    val geoAddress: String = "",
    val ocrAddress: String = "",
    val locationSource: String = "NONE",
    val locationSemantic: String = "NONE",
    val eventLocalDate: String = "",
    val classificationReason: String = "",
    val classificationConfidence: Int = 0,
    val updatedAt: Long = 0L
)
