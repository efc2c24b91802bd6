/*
 * Room access to scan session rows. Writes run TaskWriteFence.check with this DAO's fenceOwnsClaim
 * query before calling the generated Room insert or update. Reads return either one row or a Flow
 * of the newest matching session. fenceOwnsClaim reads sms_import_batches, so a fenced write
 * depends on a claim row whose lease has not yet expired.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ScanSessionDao {
    // Fenced writes: check claim ownership through TaskWriteFence before delegating to the unfenced query.
    suspend fun insert(session: ScanSessionEntity): Long {
        TaskWriteFence.check(this::fenceOwnsClaim)
        return insertUnfenced(session)
    }

    suspend fun update(session: ScanSessionEntity) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateUnfenced(session)
    }

    /**
     * Because error defaults to empty, any progress call made without it overwrites lastError with
     * an empty string.
     */
    suspend fun updateProgress(id: Long, discovered: Int, inserted: Int, imported: Int, error: String = "") {
        TaskWriteFence.check(this::fenceOwnsClaim)
        updateProgressUnfenced(id, discovered, inserted, imported, error)
    }

    suspend fun incrementImportedCount(id: Long, delta: Int) {
        TaskWriteFence.check(this::fenceOwnsClaim)
        incrementImportedCountUnfenced(id, delta)
    }

    /**
     * Calling these unfenced methods directly skips the claim-ownership check entirely.
     */
    @Insert
    suspend fun insertUnfenced(session: ScanSessionEntity): Long

    @Update
    suspend fun updateUnfenced(session: ScanSessionEntity)

    @Query("SELECT * FROM scan_sessions WHERE id = :id LIMIT 1")
    suspend fun getById(id: Long): ScanSessionEntity?

    @Query("SELECT * FROM scan_sessions ORDER BY createdAt DESC LIMIT 1")
    fun observeLatest(): Flow<ScanSessionEntity?>

    /**
     * COALESCE falls back to createdAt, so rows whose updatedAt is null still sort by their
     * creation time.
     */
    @Query("SELECT * FROM scan_sessions WHERE statusText = '已导入' ORDER BY COALESCE(updatedAt, createdAt) DESC LIMIT 1")
    fun observeLatestImported(): Flow<ScanSessionEntity?>

    /**
     * updatedAt is Unix seconds times 1000, so it is in milliseconds but only to whole seconds;
     * for example, second 100 is stored as 100000.
     */
    @Query("UPDATE scan_sessions SET discoveredCount = :discovered, insertedCount = :inserted, importedCount = :imported, lastError = :error, updatedAt = strftime('%s','now') * 1000 WHERE id = :id")
    suspend fun updateProgressUnfenced(id: Long, discovered: Int, inserted: Int, imported: Int, error: String)

    /**
     * The sum is computed inside SQL, so there is no separate read in Kotlin. A negative delta
     * lowers the count.
     */
    @Query("UPDATE scan_sessions SET importedCount = importedCount + :delta, updatedAt = strftime('%s','now') * 1000 WHERE id = :id")
    suspend fun incrementImportedCountUnfenced(id: Long, delta: Int)

    @Query(
        """
        SELECT * FROM scan_sessions
        WHERE (statusText = '已导入' OR statusText = '部分成功')
          AND completedAt IS NOT NULL
        ORDER BY COALESCE(updatedAt, createdAt) DESC
        LIMIT 1
        """,
    )
    /**
     * Requires completedAt to be set, whereas getLatestImported requires insertedCount > 0
     * instead.
     */
    suspend fun getLatestCompletedScan(): ScanSessionEntity?

    @Query(
        """
        SELECT * FROM scan_sessions
        WHERE completedAt IS NULL
          AND statusText != '失败'
          AND statusText != '系统状态异常，请重试'
        ORDER BY queuedAt DESC
        LIMIT 1
        """,
    )
    /**
     * Picks the newest by queuedAt among uncompleted rows, skipping the two listed status values.
     */
    suspend fun getLatestRunningScan(): ScanSessionEntity?

    @Query("""SELECT EXISTS(SELECT 1 FROM sms_import_batches WHERE platform = :queue AND taskId = :taskId AND claimToken = :token AND leaseExpiresAt > :now)""")
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    // 最近一次真正落了库记录的扫描。
    @Query(
        """
        SELECT * FROM scan_sessions
        WHERE (statusText = '已导入' OR statusText = '部分成功')
          AND insertedCount > 0
        ORDER BY COALESCE(updatedAt, createdAt) DESC
        LIMIT 1
        """,
    )
    suspend fun getLatestImported(): ScanSessionEntity?

}
