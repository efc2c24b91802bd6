/*
 * Room row recording one analysis result for a media item. It holds the stage, proposed document
 * type, fields JSON, confidence and a status that starts as PENDING.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One analysis revision of a media item, identified by its generation. */
@Entity(
    tableName = "analysis_revisions",
    indices = [
        Index(value = ["mediaId", "generation"], unique = true),
        Index(value = ["mediaId", "status"])
    ]
)
/**
 * The unique mediaId and generation index allows one revision per generation of a media item; id
 * defaults to 0, so Room assigns it on insert.
 */
data class AnalysisRevisionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaId: Long,
    val generation: Long,
    val stage: String,
    val sourceFingerprint: String = "",
    val proposedDocumentType: String = "",
    val proposedFieldsJson: String = "",
    val confidence: Int = 0,
    val status: String = "PENDING",
    val createdAt: Long,
    val committedAt: Long = 0,
    val error: String = ""
)
