/*
 * Room entity recording one change to a media item's document type and category code, keeping old
 * and new values, the change source and creation time.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The syncedAt index, whose column defaults to zero, lets rows be selected by that value.
 */
@Entity(
    tableName = "classification_feedback",
    indices = [Index("mediaId"), Index("syncedAt")],
)
data class ClassificationFeedbackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val mediaId: Long,
    val oldDocumentType: String = "",
    val newDocumentType: String = "",
    val oldCategoryCode: String = "",
    val newCategoryCode: String = "",
    val source: String = "USER",
    val createdAt: Long,
    val syncedAt: Long = 0,
)
