/*
 * Replaces a receipt's source with the picked URI through the repository, then shows a short
 * localized toast; if that call throws, no toast appears and the exception reaches the caller.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun replaceReceiptImage(repository: EzLedgerRepository, receiptId: Long, uri: Uri, context: Context) {
    repository.replaceReceiptSource(receiptId, uri)
    Toast.makeText(context, I18n.t("receipt.image_replaced"), Toast.LENGTH_SHORT).show()
}
