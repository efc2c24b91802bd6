/*
 * Runs one document-parse task for an imported media item of a document-like kind. It extracts the
 * item's text, classifies its document type and business category, and commits the analysis,
 * keeping any fields a user has corrected. It then writes the MIME type and page count back to the
 * file metadata and derives receipt or bill/order/quote fields from the text, as the current rule
 * config allows. Next it queues follow-up association and account-mapping tasks. The Ref.IntRef
 * counters are shared with the caller and incremented for processed, failed and queued-accounting
 * outcomes. On any exception it records the failure, marks the analysis failed unless an earlier
 * success exists, queues cloud AI, and either retries or fails the task.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.ManualReviewPolicy
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.domain.ai.OcrParser
import com.prinefen.ezledger.domain.classification.LocalBusinessCategoryClassifier
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.domain.document.DocumentTypeClassifier
import com.prinefen.ezledger.domain.document.LocalDocumentParser
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import kotlin.jvm.internal.Ref

// =====================================================
// helper: parse PDF / Document → DocumentAnalysisEntity
// =====================================================
internal suspend fun parseDocumentTask(
    mediaDao: MediaDao,
    task: ProcessingTaskEntity,
    tasks: ProcessingTaskDao,
    documentParser: LocalDocumentParser,
    documentAnalysis: DocumentAnalysisDao,
    repository: EzLedgerRepository,
    metadatas: FileMetadataDao,
    queuedAccounting: Ref.IntRef,
    pipeline: PipelineCoordinator,
    processed: Ref.IntRef,
    failed: Ref.IntRef,
) {
    // A missing, deleted or not-imported media item ends the task as done rather than failed, so
    // no retry is scheduled and no counter changes.
    val media = mediaDao.getById(task.mediaId)
    if (media == null || media.isDeleted || !media.isImported) {
        tasks.markDone(task.id)
        return
    }
    // Only these six kinds are parsed here; any other kind is marked done and left untouched.
    if ((media.kind in setOf(
            MediaKind.PDF,
            MediaKind.WORD,
            MediaKind.EXCEL,
            MediaKind.POWERPOINT,
            MediaKind.DOCUMENT,
            MediaKind.EMAIL,
        )).not()
    ) {
        tasks.markDone(task.id)
        return
    }
    // Any exception in this block goes to onFailure, including one thrown after the analysis
    // commit, so an item can be counted as failed after its analysis was already written.
    runCatching {
        // start is reused as the timestamp for every row written and every task queued on the
        // success path.
        val start = System.currentTimeMillis()
        val extracted = documentParser.extract(media)
        val classification = DocumentTypeClassifier.classify(
            text = extracted.text,
            fileName = media.displayName,
            sourceDate = media.sourceCreatedAt,
        )

        // The stored row is read before the commit so that values a user corrected can be carried
        // over.
        val existing = documentAnalysis.get(media.id)
        // The raw mask merges parser and classifier reason bits with a bitwise or, for example 1L
        // or 4L gives 5L, before the policy normalizes it.
        val reasons = ManualReviewPolicy.normalize(
            kind = media.kind,
            documentType = classification.documentType,
            contentType = ContentType.DOCUMENT,
            candidateState = media.candidateState,
            rawReasonMask = extracted.reason or classification.manualReasonMask,
        )
        // A new entity carries only mediaId and updatedAt; every other field comes from the copy
        // below.
        val base = existing ?: DocumentAnalysisEntity(
            mediaId = media.id,
            updatedAt = start,
        )
        val categoryDecision = LocalBusinessCategoryClassifier.document(
            kind = media.kind,
            documentType = classification.documentType,
            extractedText = extracted.text,
        )
        val localDocumentCategory = categoryDecision.code

        // When base.userCorrected is true, the type, category, content type, source and
        // classification confidence keep their stored values, while parse state, text, confidence
        // and reasons are always overwritten. needsManual stays false for a user-corrected row
        // even if reasons is non-zero. Classification confidence is the larger of the two scores
        // clamped to 0..100, so 85 and 120 give 100.
        repository.commitDocumentParseAnalysis(
            media,
            base.copy(
                parseState = extracted.state,
                documentType = if (base.userCorrected) base.documentType else classification.documentType,
                confidence = classification.confidence,
                extractedText = extracted.text,
                userCategoryCode = if (base.userCorrected) base.userCategoryCode else classification.userCategoryCode,
                needsManual = reasons != 0L && existing?.userCorrected != true,
                manualReasonMask = reasons,
                parserVersion = 3,
                contentType = if (base.userCorrected) base.contentType else ContentType.DOCUMENT,
                businessCategoryCode = if (base.userCorrected) base.businessCategoryCode else localDocumentCategory,
                classificationSource = if (base.userCorrected) base.classificationSource else ClassificationSource.LOCAL_RULE,
                classificationConfidence = if (base.userCorrected) base.classificationConfidence else maxOf(classification.confidence, categoryDecision.confidence).coerceIn(0, 100),
                updatedAt = start,
            )
        )

        // 回写 FileMetadataEntity
        metadatas.get(media.id)?.let { meta ->
            metadatas.upsert(
                meta.copy(
                    detectedMimeType = extracted.mimeType.ifBlank { meta.detectedMimeType },
                    pageCount = if (EzLedgerRuleConfig.current().recognition.documentMetadata.extractPageCount) extracted.pageCount else 0,
                    updatedAt = start,
                )
            )
        }

        // 解析文本中的收据字段并保存
        var managedReceiptId: Long? = null
        if (media.isImported) {
            // The OCR parser runs on the extracted document text, with the source creation time
            // and display name also passed in.
            val ocr = OcrParser.parse(extracted.text, media.sourceCreatedAt, media.displayName)
            val accountingDoc = AccountingDocumentEvidenceAnalyzer.analyze(extracted.text)
            // All three conditions must hold: the payment status string is exactly "PAID", the
            // analyzer flags an accounting document, and the classified type is BILL or INVOICE.
            val paidBillOrInvoice = accountingDoc.paymentStatus == "PAID" &&
                accountingDoc.isAccountingDocument &&
                classification.documentType in setOf(DocumentType.BILL, DocumentType.INVOICE)
            // 已付款的账单/发票按收据处理
            val canonicalCandidate = if (!ocr.isReceipt && paidBillOrInvoice) ocr.copy(isReceipt = true) else ocr
            // Each extraction switch that is off clears its fields: the date and amount become 0L,
            // tax and subtotal become null, and text fields become empty. With transactionAmount
            // off, for example, amountMinor, taxMinor and subtotalMinor are cleared while vendor
            // is kept.
            val extractionRules = EzLedgerRuleConfig.current().recognition.contentExtraction
            val canonicalOcr = canonicalCandidate.copy(
                receiptDate = if (extractionRules.paymentDateTime) canonicalCandidate.receiptDate else 0L,
                vendor = if (extractionRules.participants) canonicalCandidate.vendor else "",
                amountMinor = if (extractionRules.transactionAmount) canonicalCandidate.amountMinor else 0L,
                taxMinor = if (extractionRules.transactionAmount) canonicalCandidate.taxMinor else null,
                subtotalMinor = if (extractionRules.transactionAmount) canonicalCandidate.subtotalMinor else null,
                paymentMethod = if (extractionRules.paymentMethod) canonicalCandidate.paymentMethod else "",
                cardLast4 = if (extractionRules.cardLast4) canonicalCandidate.cardLast4 else "",
                subject = if (extractionRules.businessContext) canonicalCandidate.subject else "",
            )
            // A non-null id returned here is what later decides whether an ASSOCIATE task is
            // queued and which pipeline stage is reported.
            managedReceiptId = repository.saveOcrResult(media, canonicalOcr)
            // A paid bill or invoice promoted to a receipt above skips this branch, so material
            // fields are saved only for documents that are still not receipts.
            if (!canonicalOcr.isReceipt) {
                // Bill-like types map to BILL, purchase orders to ORDER and quotes to QUOTE; any
                // other type saves no material fields.
                val materialType = when (classification.documentType) {
                    DocumentType.BILL,
                    DocumentType.INVOICE,
                    DocumentType.UTILITY_BILL,
                    DocumentType.CREDIT_CARD_STATEMENT -> MaterialType.BILL
                    DocumentType.PURCHASE_ORDER -> MaterialType.ORDER
                    DocumentType.QUOTE -> MaterialType.QUOTE
                    else -> null
                }
                if (materialType != null) {
                    repository.saveRecognizedMaterialFields(media.id, materialType, canonicalOcr)
                }
            }
        }

        // ASSOCIATE is queued only when a managed receipt id came back, whereas ACCOUNT_MAP below
        // is queued on every successful parse.
        if (managedReceiptId != null) {
            // 已生成 receipt → 排入关联任务
            tasks.enqueue(
                listOf(
                    ProcessingTaskEntity(
                        mediaId = media.id,
                        taskType = TaskType.ASSOCIATE,
                        priority = 40,
                        createdAt = start,
                        updatedAt = start,
                    ),
                )
            )
            // Each enqueue is paired with a requeue of the same media and task type at the same
            // priority and time.
            tasks.requeue(media.id, TaskType.ASSOCIATE, priority = 40, now = start)
        }
        tasks.enqueue(
            listOf(
                ProcessingTaskEntity(
                    mediaId = media.id,
                    taskType = TaskType.ACCOUNT_MAP,
                    priority = 40,
                    createdAt = start,
                    updatedAt = start,
                ),
            )
        )
        tasks.requeue(media.id, TaskType.ACCOUNT_MAP, priority = 40, now = start)
        // The caller's queuedAccounting count grows by one per successful parse, matching the
        // ACCOUNT_MAP queued just above.
        queuedAccounting.element += 1

        // The task is stamped with start, the time the parse began, not the time it finished.
        tasks.markDone(task.id, start)
        // The stage depends only on whether a receipt was saved: with one, association is still
        // pending; without one, local review is complete.
        pipeline.refresh(
            mediaId = media.id,
            stage = if (managedReceiptId != null) "ASSOCIATION_PENDING" else "LOCAL_REVIEW_COMPLETE",
            reason = "document parse complete",
            classificationReason = "DocumentTypeClassifier:${classification.documentType.name}",
        )
        // processed is incremented only after every step above has finished without an exception.
        processed.element += 1
    }.onFailure { error ->
        failed.element += 1
        val now = System.currentTimeMillis()
        // The row is read again here because the success path may have committed before the
        // exception was thrown.
        val existing = documentAnalysis.get(task.mediaId)
        repository.recordDocumentParseFailure(media, error)
        // An earlier SUCCESS parse leaves the analysis row as it is, with no fallback reasons;
        // only rows without a success are overwritten as failed.
        val existingPreservesResult = existing?.parseState == TextParseState.SUCCESS
        val fallbackReasons = if (existingPreservesResult) {
            0L
        } else {
            // The failure bit is merged into any stored reasons, so a stored mask of 1L becomes a
            // raw mask of 5L before normalizing.
            ManualReviewPolicy.normalize(
                kind = media.kind,
                documentType = existing?.documentType ?: DocumentType.UNKNOWN,
                contentType = existing?.contentType ?: ContentType.DOCUMENT,
                candidateState = media.candidateState,
                // 4L: 解析失败的人工复核原因位
                rawReasonMask = (existing?.manualReasonMask ?: 0L) or 4L,
            )
        }
        val withFallback = existing ?: DocumentAnalysisEntity(
            mediaId = task.mediaId,
            updatedAt = now,
        )
        if (!existingPreservesResult) {
            // needsManual stays false when the stored row records a manual review resolved by "AI"
            // or "USER", even if fallback reasons remain.
            documentAnalysis.upsert(
                withFallback.copy(
                    parseState = TextParseState.FAILED,
                    needsManual = fallbackReasons != 0L && existing?.manualReviewResolvedBy !in setOf("AI", "USER"),
                    manualReasonMask = fallbackReasons,
                    parserVersion = 3,
                    updatedAt = now,
                )
            )
        }
        // Cloud AI is queued on every failure, whatever the attempt count.
        repository.enqueueCloudAi(task.mediaId, maxAttempts = 70)
        // An attemptCount of 0 or 1 returns the task to PENDING for another try, while 2 or more
        // marks it FAILED; for example, 1 gives PENDING and 2 gives FAILED.
        tasks.markFailedOrPending(
            id = task.id,
            state = if (task.attemptCount < 2) TaskState.PENDING else TaskState.FAILED,
            error = error.message.orEmpty(),
            now = now,
        )
        // The pipeline is moved to the FAILED stage only on that final failure, using the same
        // threshold as above.
        if (task.attemptCount >= 2) {
            pipeline.refresh(
                mediaId = task.mediaId,
                stage = "FAILED",
                reason = error.message.orEmpty(),
            )
        }
    }
}
