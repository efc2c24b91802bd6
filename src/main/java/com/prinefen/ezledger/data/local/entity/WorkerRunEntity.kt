package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "worker_runs",
    indices = [Index(value = ["workId", "startedAt"])]
)
/**
 * A row built with only the required fields reads as RUNNING with finishedAt 0.
 */
data class WorkerRunEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val workId: String,
    val workerName: String,
    val startedAt: Long,
    val finishedAt: Long = 0L,
    val result: String = "RUNNING",
    val errorClass: String = "",
    val errorMessage: String = "",
    val runAttemptCount: Int = 0,
    val rowsProcessed: Int = 0
)
