/*
 * Wraps each mutating AssociationDao operation in an extension that calls TaskWriteFence.check
 * with this DAO's fenceOwnsClaim and then delegates to the matching Unfenced DAO method. Two
 * read-only observe helpers skip the fence and only add default status values. Callers that use
 * these extensions get the check before every write, while direct calls to the Unfenced methods
 * bypass it.
 */
package com.prinefen.ezledger.data.local.dao

import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity

// Every write first passes the task write fence, which checks claim ownership through fenceOwnsClaim.
suspend fun AssociationDao.upsertAll(items: List<FileAssociationEntity>) {
    // The check runs before the write, and upsertAllUnfenced is reached only once check returns;
    // the bound reference lets the fence query claim ownership on this same DAO instance.
    TaskWriteFence.check(this::fenceOwnsClaim)
    upsertAllUnfenced(items)
}
suspend fun AssociationDao.deleteForReceipt(receiptId: Long, status: AssociationStatus) { TaskWriteFence.check(this::fenceOwnsClaim); deleteForReceiptUnfenced(receiptId, status) }
suspend fun AssociationDao.deleteLocalSuggestionsForReceipt(receiptId: Long) { TaskWriteFence.check(this::fenceOwnsClaim); deleteLocalSuggestionsForReceiptUnfenced(receiptId) }
suspend fun AssociationDao.deleteConfirmedMediaIds(receiptId: Long, mediaIds: List<Long>) { TaskWriteFence.check(this::fenceOwnsClaim); deleteConfirmedMediaIdsUnfenced(receiptId, mediaIds) }
suspend fun AssociationDao.deleteAllForReceipt(receiptId: Long) { TaskWriteFence.check(this::fenceOwnsClaim); deleteAllForReceiptUnfenced(receiptId) }
/**
 * Wrappers that return Int hand back the unfenced call's result unchanged, so callers see whatever
 * value that query reports.
 */
suspend fun AssociationDao.deleteOtherLocalSuggestionsForMedia(mediaId: Long, keepReceiptId: Long): Int { TaskWriteFence.check(this::fenceOwnsClaim); return deleteOtherLocalSuggestionsForMediaUnfenced(mediaId, keepReceiptId) }
suspend fun AssociationDao.confirmSuggestedLocalOwner(associationId: Long, now: Long): Int { TaskWriteFence.check(this::fenceOwnsClaim); return confirmSuggestedLocalOwnerUnfenced(associationId, now) }
suspend fun AssociationDao.deleteWeakerLocalSuggestionsForMedia(mediaId: Long, keepReceiptId: Long, maxScore: Int): Int { TaskWriteFence.check(this::fenceOwnsClaim); return deleteWeakerLocalSuggestionsForMediaUnfenced(mediaId, keepReceiptId, maxScore) }
suspend fun AssociationDao.updateRelationType(receiptId: Long, mediaId: Long, relationType: String, updatedAt: Long) { TaskWriteFence.check(this::fenceOwnsClaim); updateRelationTypeUnfenced(receiptId, mediaId, relationType, updatedAt) }
suspend fun AssociationDao.deleteByMediaId(mediaId: Long) { TaskWriteFence.check(this::fenceOwnsClaim); deleteByMediaIdUnfenced(mediaId) }
suspend fun AssociationDao.deleteReceiptToReceiptLinks(): Int { TaskWriteFence.check(this::fenceOwnsClaim); return deleteReceiptToReceiptLinksUnfenced() }
suspend fun AssociationDao.deleteOne(receiptId: Long, mediaId: Long) { TaskWriteFence.check(this::fenceOwnsClaim); deleteOneUnfenced(receiptId, mediaId) }
suspend fun AssociationDao.deleteOneMachineOwned(receiptId: Long, mediaId: Long): Int { TaskWriteFence.check(this::fenceOwnsClaim); return deleteOneMachineOwnedUnfenced(receiptId, mediaId) }
suspend fun AssociationDao.deleteMachineLinksByMediaId(mediaId: Long): Int { TaskWriteFence.check(this::fenceOwnsClaim); return deleteMachineLinksByMediaIdUnfenced(mediaId) }
/**
 * Reads are not fenced; this helper only fills in CONFIRMED when a caller passes just a receipt
 * id, then forwards both arguments.
 */
fun AssociationDao.observeAssociatedMedia(receiptId: Long, status: AssociationStatus = AssociationStatus.CONFIRMED) = observeAssociatedMedia(receiptId, status)
/**
 * The default here is SUGGESTED, unlike the helper above, so omitting status yields suggested rows
 * rather than confirmed ones.
 */
fun AssociationDao.observeAssociationMediaRows(receiptId: Long, status: AssociationStatus = AssociationStatus.SUGGESTED) = observeAssociationMediaRows(receiptId, status)
/**
 * The lock mask is passed through to the unfenced delete without being read or changed here.
 */
suspend fun AssociationDao.deleteUnsafeLegacyLocalAutoLinks(associationLockMask: Long): Int { TaskWriteFence.check(this::fenceOwnsClaim); return deleteUnsafeLegacyLocalAutoLinksUnfenced(associationLockMask) }
/**
 * The now timestamp is supplied by the caller and forwarded as given; this wrapper follows the
 * same check-then-delegate order as the others.
 */
suspend fun AssociationDao.demoteMachineConfirmedToSuggested(associationId: Long, now: Long): Int { TaskWriteFence.check(this::fenceOwnsClaim); return demoteMachineConfirmedToSuggestedUnfenced(associationId, now) }
