/*
 * Room table row for one queued unit of work on a media file, recording its type, state, priority,
 * attempt count, lease and next-attempt time. The indexes on state, taskType and nextAttemptAt
 * serve queries that filter on those columns.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType

/**
 * Each task must reference an existing MediaFileEntity id, and deleting that media row deletes all
 * of its tasks.
 */
@Entity(
    tableName = "processing_tasks",
    foreignKeys = [
        ForeignKey(
            entity = MediaFileEntity::class,
            parentColumns = ["id"],
            childColumns = ["mediaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("mediaId"), Index("state"), Index("taskType"), Index("nextAttemptAt")]
)
/**
 * An id of 0 lets Room generate one on insert. createdAt and updatedAt have no defaults, so
 * callers must supply both.
 */
data class ProcessingTaskEntity(
    val leaseToken: String = "",
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val mediaId: Long,
    val taskType: TaskType,
    val state: TaskState = TaskState.PENDING,
    val priority: Int = 40,
    val attemptCount: Int = 0,
    val leaseUntil: Long = 0L,
    val nextAttemptAt: Long = 0L,
    val lastError: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
