/*
 * Classifies a claimed batch of CLASSIFY tasks one media item at a time. Each item is
 * fingerprinted and checked for screenshot-like shape and edge bands. It then either goes down a
 * watermark-first path, when a watermark overlay is confirmed, or through the quick receipt
 * classifier. Both paths write image and document analysis rows, link the item to at most one
 * duplicate peer found by Hamming distance over its visual and content hashes, set the media
 * classification and OCR state, and may enqueue OCR. Each task runs inside TaskWriteFence.run with
 * its own error handling, and finishClassificationBatch then schedules follow-up work from the
 * remaining backlogs.
 */
package com.prinefen.ezledger.work

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.ai.ImageFingerprintEngine
import com.prinefen.ezledger.domain.ai.QuickReceiptClassifier
import com.prinefen.ezledger.domain.ai.WatermarkOverlayOcrEngine
import com.prinefen.ezledger.domain.model.ClassificationResult
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.rules.NearDuplicateRules
import com.prinefen.ezledger.util.WatermarkSpatialEvidencePolicy
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * CoroutineWorker subclass, so doWork and every stage below are suspend calls. The batch counters
 * and DAO handles are locals of runWorkerBody, not fields, so nothing carries over between runs.
 */
class ClassificationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    // Runs the worker body through the run recorder so each attempt is tracked.
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        context = applicationContext,
        workerName = javaClass.simpleName,
        workId = id.toString(),
        runAttemptCount = runAttemptCount
    ) { runWorkerBody() }

    // Claims CLASSIFY tasks (work at or above the current priority floor first) and runs each one
    // through fingerprint, screenshot heuristics, the watermark-first path and the classifier.
    private suspend fun runWorkerBody(): Result {
        // The application context must be an EzLedgerApplication. Otherwise this cast throws
        // before any task is claimed, outside the per-task try block.
        val repository = (applicationContext as EzLedgerApplication).container.repository
        // Awaited before any DAO access, so claiming cannot start until this call returns.
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        val mediaDao = database.mediaDao()
        val analysisDao = database.imageAnalysisDao()
        // The main classifier path uses this single snapshot of the near-duplicate rules for the
        // whole batch. persistWatermarkFirstClassification reads EzLedgerRuleConfig.current()
        // again on its own.
        val nearDuplicate = EzLedgerRuleConfig.current().classification.nearDuplicate
        val pipelineCoordinator = PipelineCoordinator(applicationContext)
        val fingerprintEngine = ImageFingerprintEngine(applicationContext)
        var processed = 0
        var failed = 0
        var autoImported = 0
        // The batch size comes from the memory pressure policy. The same limit is used for both
        // claim attempts below.
        val claimLimit = MemoryPressurePolicy.classificationClaim(applicationContext)
        // Tasks at priority 50 or higher are claimed first with a 180 s lease. If none are
        // claimable but some local work at priority 50 or higher is still active, the batch stays
        // empty instead of falling back to lower-priority CLASSIFY tasks.
        val batch = taskDao.claimAtOrAbove(TaskType.CLASSIFY, CURRENT_PRIORITY_FLOOR, claimLimit, CLASSIFICATION_LEASE_MS)
            .ifEmpty {
                // Background work waits while current local work is still queued elsewhere.
                if (taskDao.activeLocalFirstAtOrAbove(CURRENT_LOCAL_PRIORITY_FLOOR) > 0) emptyList()
                else taskDao.claim(TaskType.CLASSIFY, claimLimit, CLASSIFICATION_LEASE_MS)
            }
        // Both engines are closed by use after the whole batch, including when a rethrown
        // cancellation leaves the loop early. They are created even when the batch is empty.
        QuickReceiptClassifier(applicationContext).use { classifier ->
            WatermarkOverlayOcrEngine(applicationContext).use { watermarkEngine ->
                batch.forEach { task ->
                    TaskWriteFence.run(database, task) {
                        try {
                            val media = mediaDao.getById(task.mediaId)
                            // Missing or deleted media is marked done without incrementing
                            // processed, because return@run skips the counter at the end of the
                            // try block.
                            if (media == null || media.isDeleted) {
                                taskDao.markDone(task.id)
                                return@run
                            }
                            // A fingerprint timeout throws here. The catch block below then sends
                            // the task back to pending or marks it failed.
                            val fingerprint = fingerprintWithTimeout(
                                fingerprintEngine, media.id, media.uri, media.displayName, media.sizeBytes
                            )
                            // Both checks must pass for the guard. && short-circuits, so the
                            // sampled edge decode runs only for images whose aspect ratio already
                            // looks like a screen.
                            val screenshotHardGuard = hasScreenLikeAspect(media.uri) && hasScreenshotEdgeSignature(media.uri)
                            // The database pair search runs only when neither fingerprint flag is
                            // set, because || short-circuits.
                            val visualPrior = fingerprint.timestampWatermarkLikely ||
                                fingerprint.watermarkVerificationSuggested ||
                                hasWatermarkOverlayPairSuspect(
                                    media.id, media.sourceCreatedAt, fingerprint.visualHash, fingerprint.contentHash,
                                    screenshotHardGuard, nearDuplicate, analysisDao
                                )
                            // Read once, before the watermark path. Its source name feeds the
                            // watermark gate, and in the classifier path the same row is the base
                            // for the labels update.
                            val existing = database.documentAnalysisDao().get(media.id)
                            // Returns true when the watermark path has already written all
                            // analysis, classification and OCR state for this item. In that case
                            // the classifier below is skipped entirely.
                            val handled = handleWatermarkFirstCandidate(
                                repository, media.id, media.uri, media.displayName, media.sourceCreatedAt,
                                media.isImported, fingerprint, task.priority, media.manualKindOverride, visualPrior,
                                existing?.classificationSource?.name.orEmpty(), screenshotHardGuard,
                                DUPLICATE_TIME_WINDOW_ENABLED, DUPLICATE_TIME_WINDOW_HOURS, watermarkEngine,
                                pipelineCoordinator
                            )
                            if (!handled) {
                                // Reached for screenshots, for items whose watermark gate did not
                                // confirm an overlay, and when the watermark policy is disabled.
                                val result = classifyWithTimeout(classifier, media.id, media.uri)
                                // The screenshot guard wins over the classifier's own category.
                                // This also makes findDuplicate use the cross screenshot/photo
                                // thresholds for this item.
                                val category = if (screenshotHardGuard) ImageCategory.SCREENSHOT else result.imageCategory
                                val now = System.currentTimeMillis()
                                // DUPLICATE_TIME_WINDOW_ENABLED is false, so after the staged
                                // burst and watermark-pair searches this falls through to the
                                // exact and global fingerprint lookups.
                                val duplicate = findDuplicate(
                                    media.id, media.sourceCreatedAt, fingerprint.visualHash, fingerprint.contentHash,
                                    category == ImageCategory.SCREENSHOT, fingerprint.timestampWatermarkLikely,
                                    nearDuplicate, DUPLICATE_TIME_WINDOW_ENABLED, DUPLICATE_TIME_WINDOW_HOURS, analysisDao
                                )
                                // The peer's existing group key is reused. If it is blank, a key
                                // is built from the two ids in ascending order. Example: media 42
                                // matching peer 17 gives "dup-17-42", the same key whichever of
                                // the two is processed first.
                                val groupKey = duplicate?.let {
                                    it.duplicateGroupKey.ifBlank { "dup-${minOf(media.id, it.mediaId)}-${maxOf(media.id, it.mediaId)}" }
                                }.orEmpty()
                                if (duplicate != null) {
                                    // The peer joins the group as PENDING_REVIEW. The current item
                                    // gets the same state in the upsert below, so both sides of
                                    // the pair wait for review.
                                    analysisDao.updateDuplicateGroup(duplicate.mediaId, groupKey, DuplicateState.PENDING_REVIEW, now)
                                }
                                // Upserts the whole analysis row for this media. Fields written
                                // before, such as an earlier group key or watermark flag, are
                                // replaced by the values computed in this run.
                                analysisDao.upsert(
                                    ImageAnalysisEntity(
                                        media.id,
                                        category,
                                        fingerprint.visualHash,
                                        fingerprint.contentHash,
                                        groupKey,
                                        if (duplicate != null) DuplicateState.PENDING_REVIEW else DuplicateState.UNIQUE,
                                        fingerprint.timestampWatermarkLikely,
                                        fingerprint.qualityScore,
                                        now,
                                    )
                                )
                                // Keeps every other field of the existing document analysis and
                                // replaces only the labels and timestamp. Labels are joined with
                                // "|"; for example, ["text", "paper"] is stored as "text|paper".
                                database.documentAnalysisDao().upsert((existing ?: DocumentAnalysisEntity(mediaId = media.id, updatedAt = now))
                                    .copy(localVisualLabels = result.labels.joinToString("|"), updatedAt = now))
                                // Anything not rejected outright may carry receipt text: OCR decides.
                                val runOcr = media.isImported && result.state != CandidateState.LIKELY_NON_RECEIPT
                                // The OCR state written here matches the runOcr decision: PENDING
                                // when an OCR task is queued below, NOT_REQUIRED otherwise.
                                mediaDao.updateClassification(
                                    media.id, result.state, result.score, 32,
                                    if (runOcr) OcrState.PENDING else OcrState.NOT_REQUIRED
                                )
                                if (runOcr) {
                                    // The new OCR task inherits the CLASSIFY task's priority.
                                    taskDao.enqueue(
                                        listOf(
                                            ProcessingTaskEntity(
                                                mediaId = media.id,
                                                taskType = TaskType.OCR,
                                                priority = task.priority,
                                                createdAt = now,
                                                updatedAt = now,
                                            )
                                        )
                                    )
                                    // requeue is keyed by media id and task type rather than a
                                    // task id. It therefore also reaches an OCR row for this media
                                    // that the enqueue call above did not create.
                                    taskDao.requeue(media.id, TaskType.OCR, task.priority, now)
                                    // Only LIKELY_RECEIPT items that actually had OCR queued count
                                    // here. The total is reported as AUTO_IMPORTED_RECEIPT when
                                    // the batch finishes.
                                    if (result.state == CandidateState.LIKELY_RECEIPT) autoImported += 1
                                }
                                // Items that are not imported stop after their classification is
                                // stored. EXIF, pipeline status and receipt reconciliation run
                                // only for imported media.
                                if (media.isImported) {
                                    // An EXIF timeout only records a metric and does not fail the
                                    // task. An exception thrown by the refresh itself still
                                    // reaches the catch block below.
                                    refreshExifWithTimeout(repository, media.id)
                                    // The pipeline status follows the OCR decision. The
                                    // classifier's reason is passed for both text arguments.
                                    pipelineCoordinator.refresh(
                                        media.id,
                                        if (runOcr) "OCR_PENDING" else "LOCAL_REVIEW_COMPLETE",
                                        result.reason,
                                        result.reason
                                    )
                                    // Passes true only for LIKELY_NON_RECEIPT. For other states
                                    // reconciliation happens only when this media already backs a
                                    // receipt.
                                    reconcileImportedClassification(
                                        repository, media.id, result.state == CandidateState.LIKELY_NON_RECEIPT
                                    )
                                }
                            }
                            // Reached by both the watermark path and the classifier path.
                            // processed therefore counts every item that completed either way.
                            taskDao.markDone(task.id)
                            processed += 1
                        } catch (error: Throwable) {
                            // On the JVM, coroutine cancellation is this same exception type, so
                            // cancelling the worker aborts the batch instead of counting a
                            // failure. withTimeoutOrNull handles its own timeouts by returning
                            // null, so they never arrive here as cancellations.
                            if (error is CancellationException) throw error
                            failed += 1
                            // A stored attemptCount of 0 or 1 sends the task back to PENDING for
                            // another claim. 2 or more marks it FAILED. The error message is
                            // stored, or an empty string when the error has none.
                            taskDao.markFailedOrPending(
                                task.id,
                                if (task.attemptCount < 2) TaskState.PENDING else TaskState.FAILED,
                                error.message.orEmpty()
                            )
                        }
                    }
                }
            }
        }
        // Runs once after every claimed task has been handled, including when the batch was empty.
        return finishClassificationBatch(repository, processed, failed, autoImported)
    }

    // Records a heartbeat, then fingerprints the image; fails if it does not finish in time.
    private suspend fun fingerprintWithTimeout(
        engine: ImageFingerprintEngine,
        mediaId: Long,
        mediaUri: String,
        displayName: String,
        fileSizeBytes: Long,
    ): ImageFingerprintEngine.Fingerprint {
        // The heartbeat is recorded before the timed work, so a stall shows up with the
        // FINGERPRINT stage label.
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "FINGERPRINT")
        // withTimeoutOrNull yields null after 20 s. That null is turned into an exception so the
        // caller's retry and fail rule applies.
        return withTimeoutOrNull(FINGERPRINT_TIMEOUT_MS) {
            computeFingerprint(engine, mediaUri, displayName, fileSizeBytes)
        } ?: throw IllegalStateException("classification_fingerprint_timeout")
    }

    // Records a heartbeat, then runs the classifier; fails if it does not finish in time.
    private suspend fun classifyWithTimeout(
        classifier: QuickReceiptClassifier,
        mediaId: Long,
        mediaUri: String,
    ): ClassificationResult {
        // Heartbeat with the CLASSIFIER stage label, recorded before the 50 s classifier call.
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "CLASSIFIER")
        // A timeout throws classification_model_timeout, which the caller's catch block records as
        // a failed attempt.
        return withTimeoutOrNull(CLASSIFIER_TIMEOUT_MS) {
            classifyMedia(classifier, mediaUri)
        } ?: throw IllegalStateException("classification_model_timeout")
    }


    // Handles a media item by its hidden watermark before semantic classification.
    // Returns true when the watermark path took over the item.
    private suspend fun handleWatermarkFirstCandidate(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaUri: String,
        displayName: String,
        sourceCreatedAt: Long,
        imported: Boolean,
        fingerprint: ImageFingerprintEngine.Fingerprint,
        taskPriority: Int,
        currentHasTypeLock: Boolean,
        visualPrior: Boolean,
        existingSource: String,
        screenshotHardGuard: Boolean,
        duplicateTimeWindowEnabled: Boolean,
        duplicateTimeWindowHours: Int,
        watermarkEngine: WatermarkOverlayOcrEngine,
        pipelineCoordinator: PipelineCoordinator
    ): Boolean {
        // Screenshots never take the watermark path. They are always classified semantically.
        if (screenshotHardGuard) return false
        val watermarkGate = inspectWatermarkBeforeSemanticClassification(
            repository,
            mediaId,
            mediaUri,
            visualPrior,
            existingSource,
            watermarkEngine
        )
        // When the gate does not confirm an overlay, the caller runs the classifier. Any stale
        // watermark flag or unverified evidence has already been cleared inside the gate by then.
        if (!watermarkGate.confirmed) return false
        // The return value is true only for imported items that are not DISCARDED. It selects the
        // pipeline status below.
        val needsFullOcr = persistWatermarkFirstClassification(
            repository,
            mediaId,
            mediaUri,
            displayName,
            sourceCreatedAt,
            fingerprint.visualHash,
            fingerprint.contentHash,
            fingerprint.qualityScore,
            taskPriority,
            imported,
            duplicateTimeWindowEnabled,
            duplicateTimeWindowHours,
            watermarkGate.overlay,
            System.currentTimeMillis()
        )
        // For non-imported items the watermark path still counts as handled, but EXIF refresh,
        // pipeline status and receipt reconciliation are skipped.
        if (!imported) return true
        refreshExifWithTimeout(repository, mediaId)
        pipelineCoordinator.refresh(
            mediaId,
            if (needsFullOcr) "OCR_PENDING" else "LOCAL_REVIEW_COMPLETE",
            if (needsFullOcr) {
                "confirmed watermark; generic field extraction pending"
            } else {
                "confirmed hidden watermark; fields inherit from original"
            }
        )
        // Watermark-confirmed items are stored as LIKELY_NON_RECEIPT, so reconciliation always
        // runs here with the non-receipt reason.
        reconcileImportedClassification(
            repository = repository,
            mediaId = mediaId,
            likelyNonReceipt = true
        )
        return true
    }

    // Runs the watermark overlay check that precedes semantic classification.
    private suspend fun inspectWatermarkBeforeSemanticClassification(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaUri: String,
        visualPrior: Boolean,
        existingSource: String?,
        watermarkEngine: WatermarkOverlayOcrEngine?,
    ): WatermarkFirstGate {
        // Results sourced from USER or CLOUD_AI skip the gate without running the engine or
        // touching stored data.
        if (existingSource in setOf("USER", "CLOUD_AI")) {
            // In this case nothing is changed: no metric, no flag cleared and no evidence
            // discarded.
            return WatermarkFirstGate(false)
        }
        // The watermark policy is read fresh from the rule config on each call.
        val policy = EzLedgerRuleConfig.current().recognition.watermark
        // The engine runs only when the policy is enabled and there is a reason to look. Example:
        // visualPrior false with existing source LOCAL_RULE returns immediately. The same
        // visualPrior with source LOCAL_SPATIAL_OCR proceeds to recognition.
        if (!policy.enabled || (!visualPrior && existingSource != "LOCAL_SPATIAL_OCR")) {
            return WatermarkFirstGate(false)
        }
        PipelineWorkerHeartbeat.beat(
            applicationContext,
            javaClass.simpleName,
            mediaId,
            "WATERMARK_PREFLIGHT",
        )
        // Recognition is capped at 12 s. A timeout or a null engine both leave overlay null, and
        // that is recorded as TIMEOUT_OR_NO_RESULT below.
        val overlay = withTimeoutOrNull(WATERMARK_PREFLIGHT_TIMEOUT_MS) {
            // Both callers of this path reach here only after the check above, so the hint
            // argument computed in recognizeWatermarkOverlay is true on this path.
            watermarkEngine?.let { recognizeWatermarkOverlay(it, mediaUri, visualPrior, existingSource) }
        }
        // Only an explicit confirmed flag opens the gate. A result that is present but not
        // confirmed falls through to the rejection handling.
        if (overlay?.confirmed == true) {
            RuntimeMetrics.record(
                context = applicationContext,
                metricKey = "watermark_spatial_ocr",
                dimension = "DETECTOR_CONFIRMED",
                count = 1,
                lastValue = "media=$mediaId;reason=${overlay.reason};confidence=${overlay.confidence}",
            )
            return WatermarkFirstGate(true, overlay)
        }
        // A previous spatial OCR result that is not reconfirmed now has its unverified watermark
        // evidence discarded.
        if (existingSource == "LOCAL_SPATIAL_OCR") {
            repository.discardUnverifiedWatermarkEvidence(mediaId)
        }
        // Clear the stale watermark flag on the stored analysis.
        repository.database.imageAnalysisDao().get(mediaId)
            ?.takeIf { it.timestampWatermarkLikely }
            ?.let { previous ->
                repository.database.imageAnalysisDao().upsert(
                    previous.copy(
                        timestampWatermarkLikely = false,
                        updatedAt = System.currentTimeMillis(),
                    )
                )
            }
        // Rejected and timed-out runs are counted under separate dimensions. The reason is empty
        // when there was no result.
        RuntimeMetrics.record(
            context = applicationContext,
            metricKey = "watermark_preflight",
            dimension = if (overlay == null) "TIMEOUT_OR_NO_RESULT" else "REJECTED",
            count = 1,
            lastValue = "media=$mediaId;reason=${overlay?.reason.orEmpty()}",
        )
        // The rejected overlay is returned for completeness. The caller acts only on confirmed,
        // which is false here.
        return WatermarkFirstGate(false, overlay)
    }

    /**
     * Stores a photo with a confirmed watermark overlay, resolves its duplicate group against the matching peer
     * and returns whether an OCR task was queued for it.
     */
    private suspend fun persistWatermarkFirstClassification(
        repository: EzLedgerRepository,
        mediaId: Long,
        mediaUri: String,
        displayName: String,
        sourceCreatedAt: Long,
        visualHash: String,
        contentHash: String,
        qualityScore: Int,
        taskPriority: Int,
        imported: Boolean,
        duplicateTimeWindowEnabled: Boolean,
        duplicateTimeWindowHours: Int,
        overlay: WatermarkOverlayOcrEngine.Result?,
        now: Long,
    ): Boolean {
        // Runs only after the gate confirmed an overlay. Every write below treats the item as a
        // personal photo rather than a receipt candidate.
        val db = repository.database
        val analysisDao = db.imageAnalysisDao()
        val mediaDao = db.mediaDao()
        val taskDao = db.processingTaskDao()
        // The rule config is read again here rather than reusing the snapshot taken by
        // runWorkerBody.
        val nearDuplicate = EzLedgerRuleConfig.current().classification.nearDuplicate
        // Passes isScreenshot false and watermarkLikely true. In the staged searches, the
        // watermark-pair thresholds therefore apply to every same-type candidate, not only to
        // flagged ones.
        val duplicate = findDuplicate(
            mediaId,
            sourceCreatedAt,
            visualHash,
            contentHash,
            false,
            true,
            nearDuplicate,
            duplicateTimeWindowEnabled,
            duplicateTimeWindowHours,
            analysisDao,
        )
        // With no duplicate peer, the item is stored with an empty group key and UNIQUE state.
        var groupKey = ""
        var currentState = DuplicateState.UNIQUE
        if (duplicate != null) {
            // Same key rule as the classifier path: the peer's key, or "dup-<lower id>-<higher
            // id>".
            groupKey = duplicate.duplicateGroupKey.ifBlank {
                "dup-${minOf(mediaId, duplicate.mediaId)}-${maxOf(mediaId, duplicate.mediaId)}"
            }
            // The peer's capture time comes from its media row. A missing row is treated like a
            // missing capture time.
            val peerMedia = mediaDao.getById(duplicate.mediaId)
            // A stored watermark evidence row is what counts as the peer being a confirmed
            // watermark photo.
            val peerIsConfirmedWatermark = db.watermarkEvidenceDao().get(duplicate.mediaId) != null
            // A missing (non-positive) capture time sorts after every known one.
            val peerCreatedAt = peerMedia?.sourceCreatedAt?.takeIf { it > 0L } ?: Long.MAX_VALUE
            // Same rule for the current item. Example: capture times 0 and 5000 become MAX_VALUE
            // and 5000, so the item with time 5000 sorts earlier.
            val currentCreatedAt = sourceCreatedAt.takeIf { it > 0L } ?: Long.MAX_VALUE
            // A peer in KEEP state, or a peer without watermark evidence, always wins. Between two
            // watermark photos the earlier capture wins, and a tie goes to the lower id. Example:
            // current id 100 at time 1000 against a confirmed peer id 90 at time 2000 makes the
            // current item PREFERRED.
            val currentPreferred = when {
                duplicate.duplicateState == DuplicateState.KEEP -> false
                !peerIsConfirmedWatermark -> false
                currentCreatedAt < peerCreatedAt -> true
                currentCreatedAt > peerCreatedAt -> false
                else -> mediaId < duplicate.mediaId
            }
            // The current item is never left UNIQUE or PENDING_REVIEW once a peer is found. It is
            // either PREFERRED or DISCARDED.
            currentState = if (currentPreferred) DuplicateState.PREFERRED else DuplicateState.DISCARDED
            // The peer takes the opposite role, except that a KEEP peer stays KEEP.
            val peerState = if (currentPreferred) {
                DuplicateState.DISCARDED
            } else if (duplicate.duplicateState == DuplicateState.KEEP) {
                DuplicateState.KEEP
            } else {
                DuplicateState.PREFERRED
            }
            analysisDao.updateDuplicateGroup(duplicate.mediaId, groupKey, peerState, now)
        }
        // The row is forced to category PHOTO with the watermark flag set, replacing any earlier
        // analysis for this media.
        analysisDao.upsert(
            ImageAnalysisEntity(
                mediaId,
                ImageCategory.PHOTO,
                visualHash,
                contentHash,
                groupKey,
                currentState,
                true,
                qualityScore,
                now,
            ),
        )
        // The overlay's raw text, confidence and reason are stored as the item's watermark
        // business evidence.
        if (overlay != null && overlay.confirmed) {
            repository.applyWatermarkBusinessEvidence(
                mediaId,
                overlay.rawText,
                true,
                overlay.confidence,
                overlay.reason,
            )
        }
        // Read after the evidence write above, so the policy sees the evidence just stored.
        val watermarkEvidenceExists = db.watermarkEvidenceDao().get(mediaId) != null
        if (WatermarkSpatialEvidencePolicy.shouldClearAutomaticOverride(watermarkEvidenceExists)) {
            db.materialAttributeDao().clearAutoMaterialTypeOverride(mediaId, now)
        }
        // A receipt built from this media is moved to NOT_RECEIPT. One already in that state is
        // left alone, so its timestamp does not change.
        db.receiptDao().getBySourceMediaId(mediaId)
            ?.takeIf { it.reviewState != ReviewState.NOT_RECEIPT }
            ?.let { receipt ->
                db.receiptDao().updateReviewState(receipt.id, ReviewState.NOT_RECEIPT, now)
            }
        // Existing document fields are kept as the base. Only the parse, type, source and
        // confidence fields are overwritten.
        val currentDocument = db.documentAnalysisDao().get(mediaId)
        val baseDocument = currentDocument ?: DocumentAnalysisEntity(mediaId = mediaId, updatedAt = now)
        // A DISCARDED duplicate gets no text parse, even when imported.
        val needsTextParse = imported && currentState != DuplicateState.DISCARDED
        db.documentAnalysisDao().upsert(
            baseDocument.copy(
                parseState = if (needsTextParse) TextParseState.PENDING else TextParseState.NOT_REQUIRED,
                documentType = DocumentType.PERSONAL_PHOTO,
                userCorrected = false,
                contentType = ContentType.PHOTO,
                classificationSource = ClassificationSource.LOCAL_RULE,
                classificationConfidence = maxOf(
                    currentDocument?.classificationConfidence ?: 0,
                    overlay?.confidence ?: 80,
                ),
                updatedAt = now,
            ),
        )
        // The same condition as the text parse decision. The OCR state, OCR task and return value
        // all follow it.
        val shouldRunOcr = imported && currentState != DuplicateState.DISCARDED
        // Watermark photos are stored as LIKELY_NON_RECEIPT with a fixed score of 0.99.
        mediaDao.updateClassification(
            mediaId,
            CandidateState.LIKELY_NON_RECEIPT,
            0.99f,
            32,
            if (shouldRunOcr) OcrState.PENDING else OcrState.NOT_REQUIRED,
        )
        // A DISCARDED duplicate is detached as hidden media.
        if (currentState == DuplicateState.DISCARDED) {
            repository.detachHiddenMedia(listOf(mediaId))
        }
        if (shouldRunOcr) {
            // The OCR priority is clamped to 45..49, below the priority floor constant of 50.
            // Example: task priority 60 gives 49, 10 gives 45, and 47 stays 47.
            val priority = maxOf(45, minOf(taskPriority, 49))
            taskDao.enqueue(
                listOf(
                    ProcessingTaskEntity(
                        mediaId = mediaId,
                        taskType = TaskType.OCR,
                        priority = priority,
                        createdAt = now,
                        updatedAt = now,
                    ),
                ),
            )
            // Keyed by media id and type, like the classifier path, so an OCR row that the enqueue
            // call above did not create is reached as well.
            taskDao.requeue(mediaId, TaskType.OCR, priority, now)
        }
        if (imported) {
            // Duplicate-derived material attributes are synced only for imported media, after the
            // group states above are written.
            repository.syncDerivedDuplicateMaterialAttributes(mediaId)
        }
        // Recorded for both imported and non-imported items, with the final duplicate state in the
        // value.
        RuntimeMetrics.record(
            context = applicationContext,
            metricKey = "watermark_preflight",
            dimension = "CONFIRMED_FIRST",
            count = 1L,
            lastValue = "media=$mediaId;file=$displayName;dup=${currentState.name}",
        )
        return shouldRunOcr
    }

    /** Refreshes the EXIF data of a media item, recording a metric when it does not finish within 12 seconds. */
    private suspend fun refreshExifWithTimeout(repository: EzLedgerRepository, mediaId: Long) {
        // Heartbeat with the EXIF stage label, recorded before the 12 s timed refresh.
        PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, mediaId, "EXIF")
        // refreshExifMetadata returns true only after the refresh returns. A timeout yields null
        // and then false. An exception from the refresh is not caught here and propagates to the
        // caller.
        val completed = withTimeoutOrNull(EXIF_TIMEOUT_MS) {
            refreshExifMetadata(repository, mediaId)
        } ?: false
        if (completed) {
            return
        }
        RuntimeMetrics.record(
            applicationContext,
            "classification_stage",
            "EXIF_TIMEOUT",
            1L,
            lastValue = "media=$mediaId;timeoutMs=$EXIF_TIMEOUT_MS"
        )
    }

    /** Updates receipt eligibility when the media looks like a non-receipt or already backs a receipt. */
    private suspend fun reconcileImportedClassification(
        repository: EzLedgerRepository,
        mediaId: Long,
        likelyNonReceipt: Boolean
    ) {
        // The existence of a receipt sourced from this media decides whether a non-rejected item
        // still needs reconciling.
        val dao: ReceiptDao = repository.database.receiptDao()
        val ownsCanonicalReceipt = dao.getBySourceMediaId(mediaId) != null
        // Nothing to do for an item that is not rejected and backs no receipt.
        if (!likelyNonReceipt && !ownsCanonicalReceipt) {
            return
        }
        // The reason string tells which of the two triggers applied. Rejection takes precedence
        // when both hold.
        repository.reconcileReceiptEligibility(
            mediaId,
            if (likelyNonReceipt) "CLASSIFICATION_NON_RECEIPT" else "CLASSIFICATION_EXISTING_RECEIPT"
        )
    }

    // Runs once a classification batch has ended: reads the remaining backlogs, schedules the
    // follow-up work that is still needed, records the batch metrics and starts cloud AI work
    // only when no local work is left.
    private suspend fun finishClassificationBatch(
        repository: EzLedgerRepository,
        processed: Int,
        failed: Int,
        autoImported: Int
    ): Result {
        val taskDao = repository.database.processingTaskDao()
        // When no CLASSIFY work is active, more pending classification is enqueued and the count
        // is read again. The continuation decision below then sees the new tasks.
        var activeClassification = taskDao.activeCount(TaskType.CLASSIFY)
        if (activeClassification == 0) {
            repository.enqueuePendingClassificationBatch()
            activeClassification = taskDao.activeCount(TaskType.CLASSIFY)
        }
        // Counts OCR tasks ready at the current time. The scheduling policy decides whether that
        // number is worth starting OCR work.
        val recognizeReady = taskDao.readyCount(TaskType.OCR, System.currentTimeMillis())
        if (OcrSchedulingPolicy.shouldEnqueue(recognizeReady)) {
            WorkScheduler.enqueueOcr(applicationContext)
        }

        // Active tasks include ones this batch sent back to PENDING after an error, so failed
        // items also keep classification running.
        if (activeClassification > 0) {
            WorkScheduler.continueClassification(applicationContext)
        }
        // The follow-up and upgrade scheduling below runs only when no primary local work remains.
        val activeLocalWork = taskDao.activePrimaryLocalCount()
        if (activeLocalWork == 0) {
            if (taskDao.activeCount(TaskType.ASSOCIATE) > 0) {
                WorkScheduler.enqueueAssociation(applicationContext)
            }
            // Location resolve and journal reconcile are enqueued on every batch that ends with
            // local work idle.
            WorkScheduler.enqueueLocationResolve(applicationContext)
            WorkScheduler.enqueueJournalProjectionReconcile(applicationContext)
            // Rule upgrade batches wait for association to drain. Counts are read again after each
            // enqueue, so tasks added by the screenshot upgrade hold back the watermark upgrade
            // and trigger continuation.
            if (taskDao.activeCount(TaskType.ASSOCIATE) == 0) {
                repository.enqueueScreenshotRuleUpgradeBatch(startWork = false)
                if (taskDao.activeCount(TaskType.CLASSIFY) == 0) {
                    repository.enqueueWatermarkRuleUpgradeBatch(startWork = false)
                }
                if (taskDao.activeCount(TaskType.CLASSIFY) > 0) {
                    WorkScheduler.continueClassification(applicationContext)
                }
            }
        }
        // All three counters are recorded on every batch, including zeros from an empty batch.
        RuntimeMetrics.record(applicationContext, "classification", "PROCESSED", processed.toLong())
        RuntimeMetrics.record(applicationContext, "classification", "FAILED", failed.toLong())
        RuntimeMetrics.record(applicationContext, "classification", "AUTO_IMPORTED_RECEIPT", autoImported.toLong())
        // Reads only the first emitted settings value.
        val settings = repository.settings.first()
        val associationBacklog = taskDao.activeCount(TaskType.ASSOCIATE)
        // Cloud AI starts only when the setting is on and both local work and association are
        // idle, using the counts read earlier in this method.
        val cloudAllowed = settings.aiSmartRecognitionEnabled && activeLocalWork == 0 &&
            associationBacklog == 0
        if (cloudAllowed) {
            val queued = repository.enqueuePendingCloudAi(24)
            // Cloud work is scheduled when anything was just queued or when either cloud task type
            // still has an active backlog.
            if (queued > 0 ||
                taskDao.activeCount(TaskType.CLOUD_AI) > 0 ||
                taskDao.activeCount(TaskType.HISTORICAL_CLOUD_AI) > 0
            ) {
                WorkScheduler.enqueueCloudAi(applicationContext)
            }
        }
        return Result.success()
    }

    /**
     * Decodes only the bounds and returns true when the long side divided by the short side lies
     * in 1.72..2.45. Example: 1080x2400 gives 2.22, true. 3000x4000 gives 1.33, false. A stream
     * that can't be opened leaves the size non-positive, which returns false, and any exception
     * also gives false.
     */
    private fun hasScreenLikeAspect(uriText: String): Boolean =
        runCatching {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            applicationContext.contentResolver.openInputStream(Uri.parse(uriText))
                ?.use { input -> BitmapFactory.decodeStream(input, null, options) }
            val width = options.outWidth.toDouble()
            val height = options.outHeight.toDouble()
            if (width <= 0.0 || height <= 0.0) return@runCatching false
            val aspectRatio = max(width, height) / min(width, height)
            aspectRatio in 1.72..2.45
        }.getOrDefault(false)

    /**
     * Samples whole-row luminance near the top and bottom edges of a downscaled copy. It returns
     * true when either edge band is flat and clearly brighter or darker than the content row next
     * to it. Any exception gives false.
     */
    private fun hasScreenshotEdgeSignature(uriText: String): Boolean =
        runCatching {
            // 系统截图常在顶部状态栏和底部手势区形成亮度平整的 UI 条带，并与相邻内容产生明显亮度断层。
            val contentResolver = applicationContext.contentResolver
            val uri = Uri.parse(uriText)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, bounds)
            }
            // The first decode reads only the bounds. Images under 24 px on either side are
            // rejected before the costlier pixel decode.
            if (bounds.outWidth < 24 || bounds.outHeight < 24) return@runCatching false

            var sampleSize = 1
            val maxSide = max(bounds.outWidth, bounds.outHeight)
            // Doubles the sample size until the long side divided by it is at most 192. Example: a
            // 4000 px long side goes 1, 2, ..., 16 (250 px), then 32, giving a 125 px decode.
            while (maxSide / sampleSize > 192) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize.coerceAtLeast(1) }
            // The stream is opened a second time because the bounds pass consumed the first one. A
            // failed decode returns false.
            val bitmap = contentResolver.openInputStream(uri)?.use { input ->
                BitmapFactory.decodeStream(input, null, options)
            } ?: return@runCatching false

            try {
                val width = bitmap.width
                val height = bitmap.height
                // Very thin images can fall under 16 px after sampling. Example: 24x3000 samples
                // at 16, giving a 1 px wide bitmap, which is rejected.
                if (width < 16 || height < 16) return@runCatching false

                // Rec. 709 luma weights over 0..255 channels. Alpha is ignored.
                fun lum(color: Int): Double {
                    val r = Color.red(color)
                    val g = Color.green(color)
                    val b = Color.blue(color)
                    return r * 0.2126 + g * 0.7152 + b * 0.0722
                }

                // Reads 32 evenly spaced pixels in row y and returns their mean and population
                // standard deviation. Example: width 100 gives x = 0, 3, 6, ..., 99, with both
                // ends included.
                fun rowStats(y: Int): Pair<Double, Double> {
                    val xs = (0 until 32).map { index ->
                        ((width - 1) * index / (32 - 1)).coerceIn(0, width - 1)
                    }
                    val values = xs.map { x -> lum(bitmap.getPixel(x, y.coerceIn(0, height - 1))) }
                    val avg = values.average()
                    val variance = values.sumOf { value -> (value - avg) * (value - avg) } / values.size
                    return avg to sqrt(variance)
                }

                // The four rows sit at 2.5%, 12%, 97.5% and 88% of the height. Example: height 192
                // gives rows 4, 23, 187 and 168.
                val top = rowStats((height * 0.025).toInt())
                val below = rowStats((height * 0.12).toInt())
                val bottom = rowStats((height * 0.975).toInt())
                val aboveBottom = rowStats((height * 0.88).toInt())

                // An edge row with a standard deviation of at most 24 and a mean differing by at
                // least 12 from its inner row counts as a UI band. Example: a top row with mean 30
                // and deviation 5 over a content row with mean 140 matches.
                val topSignature = top.second <= 24.0 && abs(top.first - below.first) >= 12.0
                val bottomSignature = bottom.second <= 24.0 && abs(bottom.first - aboveBottom.first) >= 12.0
                topSignature || bottomSignature
            } finally {
                // The sampled bitmap is recycled even when a check above returns early. The
                // bounds-only decodes allocate no pixels.
                bitmap.recycle()
            }
        }.getOrDefault(false)

    private suspend fun hasWatermarkOverlayPairSuspect(
        currentMediaId: Long,
        sourceCreatedAt: Long,
        visualHash: String,
        contentHash: String,
        currentIsScreenshot: Boolean,
        nearDuplicateRules: NearDuplicateRules,
        analysisDao: ImageAnalysisDao,
    ): Boolean {
        // 截图、没有可靠拍摄时间或指纹为空的图片不参与该路径。
        if (sourceCreatedAt <= 0L || visualHash.isBlank() || contentHash.isBlank() || currentIsScreenshot) return false
        // Thresholds come from the validated rules, not the raw config.
        val rules = nearDuplicateRules.validated()
        // The window is configured in minutes. Example: 10 minutes gives ±600,000 ms around the
        // capture time.
        val windowMillis = rules.watermarkPairWindowMinutes * 60_000L
        // Looks at up to 96 analyzed items in the window, centered on the capture time.
        // Screenshots and items with blank hashes are then dropped.
        return analysisDao.findNearbyAnalyzed(
            currentMediaId,
            sourceCreatedAt - windowMillis,
            sourceCreatedAt + windowMillis,
            sourceCreatedAt,
            96,
        ).asSequence()
            .filter { it.mediaId != currentMediaId && it.imageCategory != ImageCategory.SCREENSHOT }
            .filter { it.visualHash.isNotBlank() && it.contentHash.isNotBlank() }
            .any { peer ->
                val full = ImageFingerprintEngine.hammingDistance(visualHash, peer.visualHash)
                // A peer matches when the content hashes are close (at most the smaller of 10 and
                // the configured limit) while the full hashes are too far apart for an ordinary
                // duplicate but within the watermark limit, and at least 4 further apart than the
                // content hashes. Example: content 3 with full 12 passes when the ordinary limit
                // is below 12 and the watermark limit is 12 or more.
                val content = ImageFingerprintEngine.hammingDistance(contentHash, peer.contentHash)
                // 这里只寻找“同内容+轻水印”的配对次选：完整 hash 不能进入普通重复链，
                // 但需要与同源基础图仍保持足够接近。
                content <= min(10, rules.watermarkContentHashMaxDistance) &&
                    full > rules.ordinaryFullHashMaxDistance &&
                    full <= rules.watermarkFullHashMaxDistance &&
                    full >= content + 4
            }
    }

    // Searches burst-nearby and watermark-pair candidates first, then either the configured
    // time window or, when that is off, exact and global fingerprint candidates.
    private suspend fun findDuplicate(
        currentMediaId: Long,
        sourceCreatedAt: Long,
        visualHash: String,
        contentHash: String,
        currentIsScreenshot: Boolean,
        currentWatermarkLikely: Boolean,
        nearDuplicateRules: NearDuplicateRules,
        timeWindowEnabled: Boolean,
        timeWindowHours: Int,
        analysisDao: ImageAnalysisDao
    ): ImageAnalysisEntity? {
        // All stages share the same validated rules.
        val stageRules = nearDuplicateRules.validated()
        // The time-bounded stages are skipped when near-duplicate matching is disabled or the
        // capture time is missing.
        if (stageRules.enabled && sourceCreatedAt > 0L) {
            // The burst window is configured in seconds. Example: 5 s gives ±5000 ms.
            val burstWindowMs = stageRules.burstWindowSeconds * 1000L
            val burstCandidates = analysisDao.findNearbyAnalyzed(
                excludeMediaId = currentMediaId,
                fromTime = sourceCreatedAt - burstWindowMs,
                toTime = sourceCreatedAt + burstWindowMs,
                centerTime = sourceCreatedAt,
                limit = 96
            )
            // The first stage accepts ordinary, burst and watermark-pair matches. A hit returns
            // immediately without the wider searches.
            findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                allowBurst = true,
                allowWatermarkPair = true,
                candidates = burstCandidates
            )?.let { return it }

            // The second stage widens to the watermark-pair window in minutes and up to 180
            // candidates. Burst matching is not allowed here.
            val watermarkWindowMs = stageRules.watermarkPairWindowMinutes * 60_000L
            val watermarkCandidates = analysisDao.findNearbyAnalyzed(
                excludeMediaId = currentMediaId,
                fromTime = sourceCreatedAt - watermarkWindowMs,
                toTime = sourceCreatedAt + watermarkWindowMs,
                centerTime = sourceCreatedAt,
                limit = 180
            )
            findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                allowWatermarkPair = true,
                candidates = watermarkCandidates
            )?.let { return it }
        }

        // Both callers pass DUPLICATE_TIME_WINDOW_ENABLED, which is false, so the else branch
        // decides here.
        if (timeWindowEnabled) {
            // The window is clamped to 1 hour .. 8760 hours. Example: 24 hours gives ±86,400,000
            // ms.
            val safeTimeWindowHours = timeWindowHours.coerceIn(1, 8760)
            val timeWindowMs = safeTimeWindowHours * 60L * 60L * 1000L
            val candidates = analysisDao.findNearbyAnalyzed(
                excludeMediaId = currentMediaId,
                fromTime = sourceCreatedAt - timeWindowMs,
                toTime = sourceCreatedAt + timeWindowMs,
                centerTime = sourceCreatedAt,
                limit = 500
            )
            return findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                candidates = candidates
            )
        } else {
            // Exact fingerprint matches come first, capped at 24. Only ordinary or cross-type
            // thresholds apply here and in the global lookup.
            val exactCandidates = analysisDao.findExactFingerprintMatches(
                excludeMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                limit = 24
            )
            findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                candidates = exactCandidates
            )?.let { return it }

            // The global fingerprint lookup is consulted only when no exact candidate was
            // accepted. Up to 800 candidates are scored.
            val thresholdCandidates = analysisDao.findGlobalFingerprintCandidates(
                excludeMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                limit = 800
            )
            return findDuplicateBestMatch(
                currentMediaId = currentMediaId,
                visualHash = visualHash,
                contentHash = contentHash,
                isScreenshot = currentIsScreenshot,
                rules = stageRules,
                watermarkLikely = currentWatermarkLikely,
                candidates = thresholdCandidates
            )
        }
    }

    /**
     * Carries the gate decision. overlay is null when the engine was not run or gave no result.
     */
    private data class WatermarkFirstGate(
        val confirmed: Boolean,
        val overlay: WatermarkOverlayOcrEngine.Result? = null
    )

    /**
     * Thin wrapper so the classifier call can sit inside classifyWithTimeout's timeout block.
     */
    private suspend fun classifyMedia(
        classifier: QuickReceiptClassifier,
        mediaUri: String
    ): ClassificationResult = classifier.classify(mediaUri)

    /**
     * Thin wrapper so the fingerprint call can sit inside fingerprintWithTimeout's timeout block.
     */
    private suspend fun computeFingerprint(
        engine: ImageFingerprintEngine,
        mediaUri: String,
        displayName: String,
        fileSizeBytes: Long,
    ): ImageFingerprintEngine.Fingerprint = engine.fingerprint(
        mediaUri,
        displayName,
        fileSizeBytes,
    )

    /**
     * The second argument to recognize is true when there is a visual prior or the earlier source
     * was spatial OCR.
     */
    private suspend fun recognizeWatermarkOverlay(
        watermarkEngine: WatermarkOverlayOcrEngine,
        mediaUri: String,
        visualPrior: Boolean,
        existingSource: String?,
    ): WatermarkOverlayOcrEngine.Result = watermarkEngine.recognize(
        mediaUri,
        visualPrior || existingSource == "LOCAL_SPATIAL_OCR",
    )

    /**
     * Returns true only after the refresh returns. Any exception from it propagates out of the
     * timeout block to the caller.
     */
    private suspend fun refreshExifMetadata(
        repository: EzLedgerRepository,
        mediaId: Long
    ): Boolean {
        repository.refreshImageExifMetadata(mediaId, false)
        return true
    }

    private companion object {
        /**
         * Priority floor used when checking whether current local work is still active before
         * claiming lower-priority tasks.
         */
        const val CURRENT_LOCAL_PRIORITY_FLOOR = 50
        /**
         * Priority floor for the first claim attempt. Tasks at or above it are claimed before any
         * others.
         */
        const val CURRENT_PRIORITY_FLOOR = 50

        const val EXIF_TIMEOUT_MS = 12_000L
        const val WATERMARK_PREFLIGHT_TIMEOUT_MS = 12_000L
        const val FINGERPRINT_TIMEOUT_MS = 20_000L
        const val CLASSIFIER_TIMEOUT_MS = 50_000L
        /**
         * Lease requested for every claimed CLASSIFY task.
         */
        const val CLASSIFICATION_LEASE_MS = 180_000L

        /** No setting offers a duplicate time window, so the exact and global fingerprint lookups decide. */
        const val DUPLICATE_TIME_WINDOW_ENABLED = false
        /**
         * Passed alongside the flag. It is only read, and clamped to 1..8760, when the window
         * branch runs.
         */
        const val DUPLICATE_TIME_WINDOW_HOURS = 24

        // Picks the accepted candidate with the lowest score (content distance weighted double).
        private fun findDuplicateBestMatch(
            currentMediaId: Long,
            visualHash: String,
            contentHash: String,
            isScreenshot: Boolean,
            rules: NearDuplicateRules,
            watermarkLikely: Boolean,
            candidates: List<ImageAnalysisEntity>,
            allowBurst: Boolean = false,
            allowWatermarkPair: Boolean = false
        ): ImageAnalysisEntity? {
            // Skips self matches and candidates with a blank content hash. Among accepted
            // candidates the lowest score wins. Example: content 2 with full 6 scores 10, and
            // content 4 with full 1 scores 9, so the second candidate wins.
            return candidates.asSequence()
                .filter { it.mediaId != currentMediaId && it.contentHash.isNotBlank() }
                .mapNotNull { existing ->
                    val fullDistance = ImageFingerprintEngine.hammingDistance(visualHash, existing.visualHash)
                    // Full and content distances are both measured against the candidate's stored
                    // hashes.
                    val contentDistance = ImageFingerprintEngine.hammingDistance(contentHash, existing.contentHash)
                    val existingIsScreenshot = existing.imageCategory == ImageCategory.SCREENSHOT
                    // A pair where exactly one side is a screenshot can match only through the
                    // cross-type thresholds. Watermark and burst matches require both sides to be
                    // the same type.
                    val crossScreenshotPhoto = isScreenshot != existingIsScreenshot
                    // A same-type pair needs both distances within their ordinary bounds.
                    val ordinaryDuplicate =
                        (
                            !crossScreenshotPhoto &&
                                fullDistance <= rules.ordinaryFullHashMaxDistance &&
                                contentDistance <= rules.ordinaryContentHashMaxDistance
                            ) ||
                            (
                                crossScreenshotPhoto &&
                                    contentDistance <= rules.screenshotCrossContentHashMaxDistance &&
                                    fullDistance <= rules.screenshotCrossFullHashMaxDistance
                                )
                    // Needs either side flagged as likely watermarked, plus both distances within
                    // the watermark limits.
                    val watermarkDuplicate =
                        allowWatermarkPair &&
                            !crossScreenshotPhoto &&
                            (watermarkLikely || existing.timestampWatermarkLikely) &&
                            contentDistance <= rules.watermarkContentHashMaxDistance &&
                            fullDistance <= rules.watermarkFullHashMaxDistance
                    // Only allowed in the first, burst-window stage of findDuplicate.
                    val burstDuplicate =
                        allowBurst &&
                            !crossScreenshotPhoto &&
                            contentDistance <= rules.burstContentHashMaxDistance &&
                            fullDistance <= rules.burstFullHashMaxDistance
                    // Any one of the three rules is enough to accept a candidate.
                    if (ordinaryDuplicate || watermarkDuplicate || burstDuplicate) {
                        // Content distance is weighted double, so close content outweighs a close
                        // full-image hash.
                        existing to (contentDistance * 2 + fullDistance)
                    } else {
                        null
                    }
                }
                .minByOrNull { it.second }
                ?.first
        }
    }
}
