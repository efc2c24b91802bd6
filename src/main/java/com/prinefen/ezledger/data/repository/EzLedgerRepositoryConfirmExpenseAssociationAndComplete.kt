/*
 * Confirms a receipt's chosen media, stores an expense association draft, and marks the receipt
 * completed. Requested media ids are validated by the repository, and the result goes into the
 * caller's ref. A selection whose ids are all rejected is refused. Confirmed links for the receipt
 * are then deleted and rewritten from the validated set, so they always mirror it. The draft is
 * saved next, and only after that is the receipt updated with review state COMPLETED and the new
 * date, vendor, amount, currency and subject code.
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
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import kotlin.jvm.internal.Ref

internal suspend fun confirmExpenseAssociationAndComplete(
    mediaIds: Set<Long>,
    repository: EzLedgerRepository,
    receiptId: Long,
    finalAssociationIds: Ref.ObjectRef<Set<Long>>,
    draft: ExpenseAssociationDraft,
    captions: Map<Long, String>,
    date: Long,
    vendor: String,
    amountMinor: Long,
    currency: String,
    subject: String?,
    beforeReceipt: ReceiptEntity?
) {
    val safeIds = if (mediaIds.isEmpty()) {
        emptySet()
    } else {
        repository.validatedFinalAssociationIds(receiptId, mediaIds).toSet()
    }
    // Set before the check below, so the caller can read the validated set even when that check
    // throws.
    finalAssociationIds.element = safeIds
    require(mediaIds.isEmpty() || safeIds.isNotEmpty()) {
        I18n.t("error.hidden_material")
    }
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
    // Captions keyed to rejected media are dropped, so the saved draft describes only media that
    // are actually linked.
    repository.saveExpenseAssociationDraft(
        receiptId = receiptId,
        draft = draft,
        captions = captions.filterKeys { it in safeIds }
    )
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
    // The comparison ignores case, so going from usd to USD triggers no sync; only a real currency
    // change moves the expense associations to the new code.
    beforeReceipt?.takeIf { !it.currency.equals(currency, ignoreCase = true) }?.let {
        repository.expenseAssociationDao.syncReceiptCurrency(
            receiptId = receiptId,
            oldCurrency = it.currency,
            newCurrency = currency,
            now = now
        )
    }
}
