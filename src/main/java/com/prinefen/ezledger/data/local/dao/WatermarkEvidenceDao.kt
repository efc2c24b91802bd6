/*
 * Room access to watermark evidence, one row per media id, for items in transaction_items. Reads
 * either include or skip rows marked user_edited, and deleteAutomatic removes only unedited rows,
 * so user edits survive automatic cleanup. missingEvidenceIds finds items that still need
 * evidence.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface WatermarkEvidenceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(value: WatermarkEvidenceEntity)

    /**
     * Returns the row even when user_edited is set; get below returns null for such a row.
     */
    @Query("SELECT * FROM watermark_evidence WHERE media_id = :mediaId")
    suspend fun getAny(mediaId: Long): WatermarkEvidenceEntity?

    @Query("SELECT * FROM watermark_evidence WHERE media_id = :mediaId AND user_edited = 0")
    suspend fun get(mediaId: Long): WatermarkEvidenceEntity?

    @Query("SELECT * FROM watermark_evidence WHERE media_id = :mediaId")
    fun observe(mediaId: Long): Flow<WatermarkEvidenceEntity?>

    @Query("SELECT * FROM watermark_evidence")
    fun observeAll(): Flow<List<WatermarkEvidenceEntity>>

    /**
     * Ids with no row are simply absent from the result, so it can be shorter than ids.
     */
    @Query("SELECT * FROM watermark_evidence WHERE media_id IN (:ids)")
    suspend fun getByIds(ids: List<Long>): List<WatermarkEvidenceEntity>

    // Ids of items that have no evidence row yet.
    @Query("""
        SELECT ti.id FROM transaction_items ti
        LEFT JOIN watermark_evidence we ON we.media_id = ti.id
        WHERE we.media_id IS NULL
        LIMIT :limit
    """)
    /**
     * The left join keeps items with no match, so we.media_id is null only for them; the order of
     * the returned ids is not fixed.
     */
    suspend fun missingEvidenceIds(limit: Int): List<Long>

    /**
     * Returns the number of rows deleted: 0 when the row is absent or user-edited.
     */
    @Query("DELETE FROM watermark_evidence WHERE media_id = :mediaId AND user_edited = 0")
    suspend fun deleteAutomatic(mediaId: Long): Int
}
