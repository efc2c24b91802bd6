/*
 * Holds pure decision helpers: OCR is enqueued only when at least one item is ready, and
 * low-priority OCR is held back while classification or association work is ready or running.
 */
package com.prinefen.ezledger.work

object OcrSchedulingPolicy {
    fun shouldEnqueue(readyCount: Int): Boolean = readyCount > 0

    fun shouldBlockLowPriorityOcr(
        classificationReady: Boolean,
        classificationRunning: Boolean,
        associationReady: Boolean,
        associationRunning: Boolean,
    ): Boolean = classificationReady || classificationRunning || associationReady || associationRunning
}
