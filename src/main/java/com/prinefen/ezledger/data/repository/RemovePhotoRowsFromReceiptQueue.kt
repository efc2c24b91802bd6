/*
 * For each media id in order, deletes receipts by source media id, marks the media cloud
 * non-receipt and sets its category to PHOTO.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.ImageCategory

private suspend fun EzLedgerRepository.removePhotoRowsFromReceiptQueue(ids: List<Long>) {
    ids.forEach { mediaId ->
        receiptDao.deleteBySourceMediaId(mediaId)
        mediaDao.markCloudNonReceipt(mediaId, 1f, 100)
        imageAnalysisDao.updateCategory(mediaId, ImageCategory.PHOTO, System.currentTimeMillis())
    }
}
