/*
 * Room access to the worker_runs log: a run is inserted, looked up and closed by its work_id, then
 * listed by start time and pruned by age.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity

@Dao
interface WorkerRunDao {
    /**
     * Returns the SQLite row id of the inserted row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(row: WorkerRunEntity): Long

    @Query("SELECT * FROM worker_runs WHERE work_id = :workId LIMIT 1")
    suspend fun byWorkId(workId: String): WorkerRunEntity?

    @Query("UPDATE worker_runs SET finished_at = :finishedAt, result = :result, error_class = :errorClass, error_message = :errorMessage, rows_processed = :rowsProcessed WHERE work_id = :workId")
    suspend fun finish(workId: String, finishedAt: Long, result: String, errorClass: String, errorMessage: String, rowsProcessed: Int): Int

    /**
     * since is inclusive; newest runs come first, capped at 500 by default.
     */
    @Query("SELECT * FROM worker_runs WHERE started_at >= :since ORDER BY started_at DESC LIMIT :limit")
    suspend fun recent(since: Long, limit: Int = 500): List<WorkerRunEntity>

    /**
     * Strictly older only: a run started exactly at before is kept.
     */
    @Query("DELETE FROM worker_runs WHERE started_at < :before")
    suspend fun pruneBefore(before: Long): Int
}
