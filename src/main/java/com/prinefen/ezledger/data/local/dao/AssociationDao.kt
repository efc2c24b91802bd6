package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.AssociationMediaRow
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import kotlinx.coroutines.flow.Flow

/**
 * The fenced writers are the extension functions in AssociationDaoDefaults.kt. Machine-owned links
 * are those not confirmed by the user (confirmedBy != 'USER'); local suggestions are SUGGESTED rows
 * created by LOCAL_RULE.
 */
@Dao
interface AssociationDao {
    /** Every link of the receipt except REJECTED ones. */
    suspend fun getForReceipt(receiptId: Long): List<FileAssociationEntity>

    suspend fun confirmedCount(receiptId: Long): Int

    fun observeAssociatedMedia(receiptId: Long, status: AssociationStatus): Flow<List<MediaFileEntity>>

    fun observeAssociationMediaRows(receiptId: Long, status: AssociationStatus): Flow<List<AssociationMediaRow>>

    /** REPLACE on the unique (receiptId, mediaId) pair. */
    suspend fun upsertAllUnfenced(items: List<FileAssociationEntity>)

    suspend fun deleteForReceiptUnfenced(receiptId: Long, status: AssociationStatus)

    suspend fun deleteLocalSuggestionsForReceiptUnfenced(receiptId: Long)

    suspend fun deleteConfirmedMediaIdsUnfenced(receiptId: Long, mediaIds: List<Long>)

    suspend fun deleteAllForReceiptUnfenced(receiptId: Long)

    suspend fun deleteOtherLocalSuggestionsForMediaUnfenced(mediaId: Long, keepReceiptId: Long): Int

    suspend fun confirmSuggestedLocalOwnerUnfenced(associationId: Long, now: Long): Int

    suspend fun deleteWeakerLocalSuggestionsForMediaUnfenced(mediaId: Long, keepReceiptId: Long, maxScore: Int): Int

    suspend fun updateRelationTypeUnfenced(receiptId: Long, mediaId: Long, relationType: String, updatedAt: Long)

    suspend fun deleteByMediaIdUnfenced(mediaId: Long)

    /** Links whose media is itself the source of a receipt. */
    suspend fun deleteReceiptToReceiptLinksUnfenced(): Int

    suspend fun deleteOneUnfenced(receiptId: Long, mediaId: Long)

    suspend fun deleteOneMachineOwnedUnfenced(receiptId: Long, mediaId: Long): Int

    suspend fun deleteMachineLinksByMediaIdUnfenced(mediaId: Long): Int

    /**
     * Machine-confirmed LOCAL_RULE links whose receipt's analysis carries none of the lock bits in
     * associationLockMask.
     */
    suspend fun deleteUnsafeLegacyLocalAutoLinksUnfenced(associationLockMask: Long): Int

    suspend fun demoteMachineConfirmedToSuggestedUnfenced(associationId: Long, now: Long): Int

    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
