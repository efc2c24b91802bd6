/*
 * Gives a receipt's text: the worker's QR text when non-null, otherwise the stored OCR text.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.entity.ReceiptEntity

internal class ReceiptTextMapper(private val worker: CloudAiWorker) : (ReceiptEntity) -> CharSequence {
    override fun invoke(receipt: ReceiptEntity): CharSequence =
        worker.tryReceiptQrText(receipt) ?: receipt.ocrText
}
