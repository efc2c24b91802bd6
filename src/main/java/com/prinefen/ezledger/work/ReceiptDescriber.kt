/*
 * Builds a receipt's review summary text using the worker's application context.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.entity.ReceiptEntity

private fun CloudAiWorker.describeReceipt(receipt: ReceiptEntity): String =
    receipt.reviewSummary(applicationContext)
