package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity

@Dao
interface FileMetadataDao {
    suspend fun get(mediaId: Long): FileMetadataEntity?

    /**
     * REPLACE: the row of the same mediaId is overwritten in full.
     */
    suspend fun upsert(item: FileMetadataEntity) {
        TaskWriteFence.check(::fenceOwnsClaim)
        upsertUnfenced(item)
    }

    suspend fun upsertUnfenced(item: FileMetadataEntity)

    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
