/*
 * Stores and reads the expense association row for each receipt and the per-media caption rows
 * linked to it, using Room. Reads are one-shot queries or Flows; the distinct-value Flows list the
 * values already used in ten text columns. Each write exists twice: an `Unfenced` Room-generated
 * method, and a `@Transaction` wrapper that first calls `TaskWriteFence.check` with
 * `fenceOwnsClaim` as its lease probe, then runs the write in the same transaction. The
 * association upsert also passes seven fields through `FieldOptionNormalizer` before storing.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Upsert
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.AssociationCaptionEntity
import com.prinefen.ezledger.data.local.entity.ExpenseAssociationEntity
import com.prinefen.ezledger.util.FieldOptionNormalizer
import kotlinx.coroutines.flow.Flow

@Dao
interface ExpenseAssociationDao {
    /**
     * `LIMIT 1` returns at most one row; the result is null when the receipt has no association.
     */
    @Query("SELECT * FROM expense_associations WHERE receiptId = :receiptId LIMIT 1")
    suspend fun get(receiptId: Long): ExpenseAssociationEntity?

    @Query("SELECT * FROM expense_associations WHERE receiptId = :receiptId LIMIT 1")
    fun observe(receiptId: Long): Flow<ExpenseAssociationEntity?>

    /**
     * Every distinct list skips soft-deleted rows and both NULL and empty values, and is sorted by
     * SQLite's default BINARY collation, which is case-sensitive: "Zed" sorts before "apple".
     */
    @Query("SELECT DISTINCT purchaseHandler FROM expense_associations WHERE isDeleted = 0 AND purchaseHandler IS NOT NULL AND purchaseHandler != '' ORDER BY purchaseHandler")
    fun observeDistinctPurchaseHandlers(): Flow<List<String>>

    @Query("SELECT DISTINCT purchaseAddress FROM expense_associations WHERE isDeleted = 0 AND purchaseAddress IS NOT NULL AND purchaseAddress != '' ORDER BY purchaseAddress")
    fun observeDistinctPurchaseAddresses(): Flow<List<String>>

    @Query("SELECT DISTINCT useAddress FROM expense_associations WHERE isDeleted = 0 AND useAddress IS NOT NULL AND useAddress != '' ORDER BY useAddress")
    fun observeDistinctUseAddresses(): Flow<List<String>>

    @Query("SELECT DISTINCT salesHandler FROM expense_associations WHERE isDeleted = 0 AND salesHandler IS NOT NULL AND salesHandler != '' ORDER BY salesHandler")
    fun observeDistinctSalesHandlers(): Flow<List<String>>

    @Query("SELECT DISTINCT merchant FROM expense_associations WHERE isDeleted = 0 AND merchant IS NOT NULL AND merchant != '' ORDER BY merchant")
    fun observeDistinctMerchants(): Flow<List<String>>

    @Query("SELECT DISTINCT payee FROM expense_associations WHERE isDeleted = 0 AND payee IS NOT NULL AND payee != '' ORDER BY payee")
    fun observeDistinctPayees(): Flow<List<String>>

    /**
     * Contacts, project, customer and payee are not normalized by `upsert`, so these lists hold
     * the values exactly as they were stored.
     */
    @Query("SELECT DISTINCT contacts FROM expense_associations WHERE isDeleted = 0 AND contacts IS NOT NULL AND contacts != '' ORDER BY contacts")
    fun observeDistinctContacts(): Flow<List<String>>

    @Query("SELECT DISTINCT userDepartment FROM expense_associations WHERE isDeleted = 0 AND userDepartment IS NOT NULL AND userDepartment != '' ORDER BY userDepartment")
    fun observeDistinctDepartments(): Flow<List<String>>

    @Query("SELECT DISTINCT project FROM expense_associations WHERE isDeleted = 0 AND project IS NOT NULL AND project != '' ORDER BY project")
    fun observeDistinctProjects(): Flow<List<String>>

    @Query("SELECT DISTINCT customer FROM expense_associations WHERE isDeleted = 0 AND customer IS NOT NULL AND customer != '' ORDER BY customer")
    fun observeDistinctCustomers(): Flow<List<String>>

    /**
     * Room's upsert inserts, or updates the existing row on a primary-key conflict without
     * deleting it. It skips both the fence check and normalization.
     */
    @Upsert(entity = ExpenseAssociationEntity::class)
    suspend fun upsertUnfenced(item: ExpenseAssociationEntity)

    /**
     * REPLACE deletes any conflicting caption row and inserts the new one in its place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCaptionsUnfenced(items: List<AssociationCaptionEntity>)

    /**
     * `index` is backquoted because INDEX is an SQL keyword.
     */
    @Query("SELECT * FROM association_captions WHERE receiptId = :receiptId ORDER BY `index`")
    fun observeCaptions(receiptId: Long): Flow<List<AssociationCaptionEntity>>

    @Query("DELETE FROM association_captions WHERE receiptId = :receiptId AND receiptMediaId = :mediaId")
    suspend fun deleteCaptionUnfenced(receiptId: Long, mediaId: Long)

    @Query("DELETE FROM association_captions WHERE receiptId = :receiptId")
    suspend fun deleteAllCaptionsUnfenced(receiptId: Long)

    /**
     * Room expands the list into `NOT IN (...)`, and SQLite accepts an empty list. An empty
     * `mediaIds` therefore matches, and deletes, every caption of the receipt.
     */
    @Query("DELETE FROM association_captions WHERE receiptId = :receiptId AND receiptMediaId NOT IN (:mediaIds)")
    suspend fun deleteMissingCaptionsUnfenced(receiptId: Long, mediaIds: List<Long>)

    /**
     * Not limited to one receipt: this removes captions for that media id under any receipt.
     */
    @Query("DELETE FROM association_captions WHERE receiptMediaId = :mediaId")
    suspend fun deleteCaptionByMediaIdUnfenced(mediaId: Long)

    /**
     * Compare-and-set: with oldCurrency "USD" and newCurrency "EUR", a row holding "USD" becomes
     * "EUR" and gets `updatedAt = now`, while a row holding "JPY" is left untouched.
     */
    @Query("UPDATE expense_associations SET paymentCurrency = :newCurrency, updatedAt = :now WHERE receiptId = :receiptId AND paymentCurrency = :oldCurrency")
    suspend fun syncReceiptCurrencyUnfenced(receiptId: Long, oldCurrency: String, newCurrency: String, now: Long)

    /**
     * True only if a task row of that kind links to `taskId`, holds the same lease token, is
     * running, has a lease ending strictly after `now`, and has one of the three listed statuses.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM background_tasks WHERE kind = :queue AND linkedEntityId = :taskId AND leaseToken = :token AND running = 1 AND leaseUntilEpochMs > :now AND status IN ('running', 'queued', 'scheduled'))")
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean

    @Transaction
    suspend fun upsert(item: ExpenseAssociationEntity) {
        // The probe runs inside this transaction, so no other write can land between the lease
        // check and the write below.
        TaskWriteFence.check { queue, taskId, token, now -> fenceOwnsClaim(queue, taskId, token, now) }
        // `copy` leaves the caller's object unchanged. Seven fields are normalized under their
        // option keys, and the remaining fields are stored as passed.
        upsertUnfenced(
            item.copy(
                purchaseHandler = FieldOptionNormalizer.storedValue("PURCHASE_HANDLER", item.purchaseHandler),
                purchaseAddress = FieldOptionNormalizer.storedValue("PURCHASE_ADDRESS", item.purchaseAddress),
                salesHandler = FieldOptionNormalizer.storedValue("SALES_HANDLER", item.salesHandler),
                merchant = FieldOptionNormalizer.storedValue("MERCHANT", item.merchant),
                userDepartment = FieldOptionNormalizer.storedValue("USER_DEPARTMENT", item.userDepartment),
                useAddress = FieldOptionNormalizer.storedValue("USE_ADDRESS", item.useAddress),
                paymentCurrency = FieldOptionNormalizer.storedValue("PAYMENT_CURRENCY", item.paymentCurrency)
            )
        )
    }

    @Transaction
    suspend fun upsertCaptions(items: List<AssociationCaptionEntity>) {
        // Captions are written as given, with no normalization.
        TaskWriteFence.check { queue, taskId, token, now -> fenceOwnsClaim(queue, taskId, token, now) }
        upsertCaptionsUnfenced(items)
    }

    @Transaction
    suspend fun deleteCaption(receiptId: Long, mediaId: Long) {
        TaskWriteFence.check { queue, taskId, token, now -> fenceOwnsClaim(queue, taskId, token, now) }
        deleteCaptionUnfenced(receiptId, mediaId)
    }

    @Transaction
    suspend fun deleteAllCaptions(receiptId: Long) {
        // Same fence-then-write order as `upsert`; this removes every caption of the receipt.
        TaskWriteFence.check { queue, taskId, token, now -> fenceOwnsClaim(queue, taskId, token, now) }
        deleteAllCaptionsUnfenced(receiptId)
    }

    @Transaction
    suspend fun deleteMissingCaptions(receiptId: Long, mediaIds: List<Long>) {
        // See the empty-list case on `deleteMissingCaptionsUnfenced`.
        TaskWriteFence.check { queue, taskId, token, now -> fenceOwnsClaim(queue, taskId, token, now) }
        deleteMissingCaptionsUnfenced(receiptId, mediaIds)
    }

    @Transaction
    suspend fun deleteCaptionByMediaId(mediaId: Long) {
        TaskWriteFence.check { queue, taskId, token, now -> fenceOwnsClaim(queue, taskId, token, now) }
        deleteCaptionByMediaIdUnfenced(mediaId)
    }

    @Transaction
    suspend fun syncReceiptCurrency(receiptId: Long, oldCurrency: String, newCurrency: String, now: Long) {
        // `fenceNow` avoids shadowing `now`, so the fence uses its own timestamp while `updatedAt`
        // gets the caller's `now`.
        TaskWriteFence.check { queue, taskId, token, fenceNow -> fenceOwnsClaim(queue, taskId, token, fenceNow) }
        syncReceiptCurrencyUnfenced(receiptId, oldCurrency, newCurrency, now)
    }
}
