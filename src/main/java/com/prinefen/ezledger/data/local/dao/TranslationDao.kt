/*
 * Room access to translation entries: single lookups, a live stream per language, and bulk replace
 * and delete. The public write methods first pass fenceOwnsClaim to TaskWriteFence.check and only
 * then run their unfenced query, so writes are meant to go through them.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.TranslationEntryEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface TranslationDao {
    /**
     * Returns null when no entry matches all three keys; LIMIT 1 keeps at most one row if several
     * match.
     */
    @Query("SELECT * FROM translation_entries WHERE namespace = :namespace AND business_code = :businessCode AND language_code = :languageCode LIMIT 1")
    suspend fun find(namespace: String, businessCode: String, languageCode: String): TranslationEntryEntity?

    @Query("SELECT * FROM translation_entries WHERE language_code = :languageCode")
    fun observeLanguage(languageCode: String): Flow<List<TranslationEntryEntity>>

    /**
     * REPLACE removes any row that conflicts on a unique key and inserts the new one, so a
     * re-import overwrites existing entries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAllUnfenced(rows: List<TranslationEntryEntity>)

    @Query("DELETE FROM translation_entries WHERE language_code = :languageCode")
    suspend fun deleteLanguageUnfenced(languageCode: String)

    /**
     * The fence check runs before the insert; if check throws, nothing is written.
     */
    suspend fun upsertAll(rows: List<TranslationEntryEntity>) {
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertAllUnfenced(rows)
    }

    suspend fun deleteLanguage(languageCode: String) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteLanguageUnfenced(languageCode)
    }

    /**
     * True only for a claim held by this token whose lease is still running; with lease_expires_at
     * 1000 and now 1000 it is false, because the comparison is strict.
     */
    @Query("""
        SELECT EXISTS(
            SELECT 1
            FROM background_tasks
            WHERE id = :taskId
                AND queue_name = :queue
                AND claimed_by = :token
                AND lease_expires_at IS NOT NULL
                AND lease_expires_at > :now
        )
    """)
    suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long
    ): Boolean
}
