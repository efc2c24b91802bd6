/*
 * Drains queued receipt-semantic-audit tasks in a background WorkManager job by claiming small
 * batches and classifying each media item through the repository. When the first audit asks for
 * extracted text, the worker gets it by OCR for images and receipts, or with the local parser for
 * other parseable kinds, and then audits again with that text. Each task runs inside
 * TaskWriteFence and ends as done, pending or failed, and the running totals are published as
 * progress after it. At the end the worker re-enqueues itself if tasks remain, and also schedules
 * the cloud AI queue if it has work.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.repository.ReceiptSemanticAuditOutcome
import com.prinefen.ezledger.data.scanner.FileTypeClassifier
import com.prinefen.ezledger.domain.ai.ReceiptOcrEngine
import com.prinefen.ezledger.domain.document.LocalDocumentParser
import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

class ReceiptSemanticAuditWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        // Suspends until the repository's startup policy for workers is settled, before any task
        // is claimed.
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        val mediaDao = database.mediaDao()
        val analysisDao = database.imageAnalysisDao()
        val parser = LocalDocumentParser(applicationContext)
        // These counters only grow during a run, so both the progress data and the final output
        // are totals for the whole run.
        var processed = 0
        var keptReceipt = 0
        var keptBill = 0
        var keptQuote = 0
        var manualReview = 0
        var rounds = 0
        // use closes the OCR engine when the rounds end, whether normally or by an exception.
        ReceiptOcrEngine(applicationContext).use { ocr ->
            while (rounds < MAX_ROUNDS) {
                // Claims up to BATCH_SIZE tasks with a 15 × 60,000 = 900,000 ms lease. With 3 per
                // batch and 20 rounds, one run handles at most 60 tasks.
                val batch = taskDao.claim(TaskType.RECEIPT_SEMANTIC_AUDIT, BATCH_SIZE, 15 * 60_000L)
                // An empty claim stops the loop early, and only non-empty batches count toward
                // MAX_ROUNDS.
                if (batch.isEmpty()) break
                rounds += 1
                batch.forEach { task ->
                    TaskWriteFence.run(database, task) {
                        runCatching {
                            val media = mediaDao.getById(task.mediaId)
                            if (media == null || media.isDeleted || !media.isImported) {
                                // Source is gone: close the task without counting or reporting progress
                                taskDao.markDone(task.id)
                                return@run
                            } else {
                                val audit = repository.auditLegacyReceiptSemanticType(task.mediaId)
                                val finalAudit = if (audit == ReceiptSemanticAuditOutcome.NEEDS_EXTRACTION) {
                                    // Media is read again after the first audit. If it is now
                                    // missing, deleted or not imported, the second audit receives
                                    // empty text.
                                    val refreshed = mediaDao.getById(task.mediaId)
                                    val text = if (refreshed == null || refreshed.isDeleted || !refreshed.isImported) {
                                        ""
                                    } else {
                                        // Only IMAGE and RECEIPT kinds go through OCR. Other kinds
                                        // use the local parser when FileTypeClassifier allows it,
                                        // and get empty text otherwise.
                                        val allowText = setOf(MediaKind.IMAGE, MediaKind.RECEIPT).contains(refreshed.kind)
                                        if (allowText) {
                                            // Focused rescue is turned off only for items whose
                                            // stored analysis category is SCREENSHOT. A missing
                                            // analysis row counts as not a screenshot.
                                            val screenshot = analysisDao.get(refreshed.id)?.imageCategory == ImageCategory.SCREENSHOT
                                            ocr.recognize(
                                                uri = refreshed.uri,
                                                fallbackDate = refreshed.sourceCreatedAt,
                                                fileName = refreshed.displayName,
                                                allowFocusedRescue = !screenshot
                                            ).ocrText
                                        } else {
                                            if (FileTypeClassifier.isLocallyParseable(refreshed.kind)) {
                                                parser.extract(refreshed).text
                                            } else {
                                                ""
                                            }
                                        }
                                    }
                                    // Second audit with the extracted text and allowExtract set.
                                    // Its outcome replaces NEEDS_EXTRACTION as the final result.
                                    repository.auditLegacyReceiptSemanticType(task.mediaId, text, allowExtract = true)
                                } else {
                                    audit
                                }
                                // Outcomes other than these four are not tallied, but the task is
                                // still marked done and counted in processed.
                                when (finalAudit) {
                                    ReceiptSemanticAuditOutcome.RECEIPT -> keptReceipt += 1
                                    ReceiptSemanticAuditOutcome.BILL -> keptBill += 1
                                    ReceiptSemanticAuditOutcome.QUOTE -> keptQuote += 1
                                    ReceiptSemanticAuditOutcome.MANUAL_REVIEW -> manualReview += 1
                                    else -> Unit
                                }
                                taskDao.markDone(task.id)
                                processed += 1
                            }
                        }.onFailure { error ->
                            val nextState = if (task.attemptCount >= 2) TaskState.FAILED else TaskState.PENDING
                            // A task that has already been attempted 2 or more times becomes
                            // FAILED, and earlier attempts return to PENDING to be claimed again.
                            // Before failing for good, one last audit with empty text is tried,
                            // and any error from it is ignored.
                            if (nextState == TaskState.FAILED) {
                                runCatching {
                                    repository.auditLegacyReceiptSemanticType(task.mediaId, "", allowExtract = true)
                                }
                            }
                            // A null error message is stored as an empty string.
                            taskDao.markFailedOrPending(task.id, nextState, error.message.orEmpty())
                        }
                        // Progress is sent after every task that reaches this point, failed ones
                        // included.
                        setProgress(
                            workDataOf(
                                "processed" to processed,
                                "receipts" to keptReceipt,
                                "bills" to keptBill,
                                "quotes" to keptQuote,
                                "manual" to manualReview
                            )
                        )
                        // yield and delay both check for cancellation, and the 80 ms pause spaces
                        // out the tasks in each batch.
                        yield()
                        delay(80)
                    }
                }
            }
        }
        // Active tasks can remain after the 20-round cap is reached or when failed tasks went back
        // to PENDING, so another run is queued to continue.
        if (taskDao.activeCount(TaskType.RECEIPT_SEMANTIC_AUDIT) > 0) {
            WorkScheduler.enqueueReceiptSemanticAudit(applicationContext)
        }
        if (taskDao.activeCount(TaskType.CLOUD_AI) > 0) {
            WorkScheduler.enqueueCloudAi(applicationContext)
        }
        // The worker always reports success, even when some tasks failed or are still pending.
        return Result.success(
            workDataOf(
                "processed" to processed,
                "receipts" to keptReceipt,
                "bills" to keptBill,
                "quotes" to keptQuote,
                "manual" to manualReview
            )
        )
    }

    private companion object {
        const val BATCH_SIZE = 3
        const val MAX_ROUNDS = 20
    }
}
