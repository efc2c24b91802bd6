/*
 * Confirms the media picked for a receipt and marks the receipt completed. Requested media ids are
 * checked by the repository, and the checked set is written into the caller's ref. Confirmed links
 * for the receipt are then deleted and rewritten from that set, and the receipt fields are saved
 * with review state COMPLETED. Linked expense associations follow only a real change of currency.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.dao.deleteForReceipt
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlin.jvm.internal.Ref

internal suspend fun confirmAndComplete(
    mediaIds: Set<Long>,
    repository: EzLedgerRepository,
    receiptId: Long,
    finalAssociationIds: Ref.ObjectRef<Set<Long>>,
    date: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String?,
    beforeReceipt: ReceiptEntity?
) {
    // An empty request skips validation, so clearing every media link is allowed.
    val safeIds = if (mediaIds.isEmpty()) emptySet<Long>() else repository.validatedFinalAssociationIds(receiptId, mediaIds).toSet()
    finalAssociationIds.element = safeIds
    // Fails when media were asked for but none passed: two requested ids that are both filtered
    // out leave an empty set and raise the hidden-material error.
    require(mediaIds.isEmpty() || safeIds.isNotEmpty()) { I18n.t("error.hidden_material") }
    repository.associationDao.deleteForReceipt(receiptId, AssociationStatus.CONFIRMED)
    val now = System.currentTimeMillis()
    repository.associationDao.upsertAll(safeIds.map { mediaId ->
        FileAssociationEntity(
            receiptId = receiptId,
            mediaId = mediaId,
            status = AssociationStatus.CONFIRMED,
            score = 100,
            reason = "USER_SELECTED_OBJECT",
            createdAt = now,
            updatedAt = now,
            confirmedBy = "USER",
            createdBy = "USER",
            aiReviewStatus = "NOT_REVIEWED"
        )
    })
    repository.receiptDao.updateAndComplete(
        receiptId = receiptId,
        occurredAtUtcMillis = date,
        vendor = vendor,
        amountMinor = amountMinor,
        currencyCode = currency,
        subjectCode = BusinessText.subjectCode(subject.orEmpty()),
        reviewState = ReviewState.COMPLETED,
        nowUtcMillis = now,
        updatedAtUtcMillis = now
    )
    // The comparison ignores case, so going from usd to USD triggers no sync.
    beforeReceipt?.takeIf { !it.currency.equals(currency, ignoreCase = true) }?.let {
        repository.expenseAssociationDao.syncReceiptCurrency(
            receiptId = receiptId,
            oldCurrency = it.currency,
            newCurrency = currency,
            now = now
        )
    }
}
