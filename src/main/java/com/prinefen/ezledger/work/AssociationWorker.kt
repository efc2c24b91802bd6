package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.deleteLocalSuggestionsForReceipt
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.diagnostics.PipelineWorkerHeartbeat
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import com.prinefen.ezledger.domain.association.AssociationCandidateContext
import com.prinefen.ezledger.domain.association.AssociationCandidateGate
import com.prinefen.ezledger.domain.association.AssociationGeographicHardGate
import com.prinefen.ezledger.domain.association.AssociationSourceContext
import com.prinefen.ezledger.domain.association.IndependentPhotoAssociationEngine
import com.prinefen.ezledger.domain.association.PurchaseSessionBuilder
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException

/**
 * Suggests the photos around a receipt's purchase: those in its purchase session (time, folder,
 * device, GPS) and those the independent photo evidence engine matches by content.
 */
class AssociationWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(
        applicationContext,
        javaClass.simpleName,
        id.toString(),
        runAttemptCount
    ) { runWorkerBody() }

    private suspend fun runWorkerBody(): Result {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        val mediaDao = database.mediaDao()
        val receiptDao = database.receiptDao()
        val documentDao = database.documentAnalysisDao()
        val metadataDao = database.fileMetadataDao()
        val rules = EzLedgerRuleConfig.current().association.validated()
        var processed = 0
        var failed = 0
        taskDao.claim(TaskType.ASSOCIATE, MemoryPressurePolicy.associationClaim(applicationContext), ASSOCIATION_LEASE_MS).forEach { task ->
            TaskWriteFence.run(database, task) {
                try {
                    val media = mediaDao.getById(task.mediaId)
                    val receipt = receiptDao.getBySourceMediaId(task.mediaId)
                    if (media == null || media.isDeleted || receipt == null) {
                        taskDao.markDone(task.id)
                        return@run
                    }
                    PipelineWorkerHeartbeat.beat(applicationContext, javaClass.simpleName, media.id, "ASSOCIATE")
                    val sourceMetadata = metadataDao.get(media.id)
                    val centerTime = receipt.receiptDate.takeIf { it > 0L } ?: media.sourceCreatedAt
                    val candidates = database.imageAnalysisDao().findNearbyAnalyzed(
                        media.id,
                        centerTime - rules.photoTimeWindowMs,
                        centerTime + rules.photoTimeWindowMs,
                        centerTime,
                        CANDIDATE_LIMIT
                    ).mapNotNull { analysis ->
                        val candidateMedia = mediaDao.getById(analysis.mediaId) ?: return@mapNotNull null
                        AssociationCandidateContext(
                            media = candidateMedia,
                            analysis = documentDao.get(candidateMedia.id),
                            metadata = metadataDao.get(candidateMedia.id),
                            imageCategory = analysis.imageCategory,
                            duplicateState = analysis.duplicateState,
                            timestampWatermarkLikely = analysis.timestampWatermarkLikely,
                            duplicateGroupKey = analysis.duplicateGroupKey,
                        )
                    }
                    val source = AssociationSourceContext(
                        receipt = receipt,
                        media = media,
                        analysis = documentDao.get(media.id),
                        metadata = sourceMetadata,
                        expense = null,
                        purchaseLatitude = sourceMetadata?.exifLatitude,
                        purchaseLongitude = sourceMetadata?.exifLongitude,
                    )
                    val now = System.currentTimeMillis()
                    val suggestions = LinkedHashMap<Long, FileAssociationEntity>()
                    IndependentPhotoAssociationEngine.suggest(source, candidates, centerTime).forEach { suggestion ->
                        suggestions[suggestion.media.id] = FileAssociationEntity(
                            receiptId = receipt.id,
                            mediaId = suggestion.media.id,
                            status = AssociationStatus.SUGGESTED,
                            score = suggestion.score,
                            reason = suggestion.reason,
                            createdAt = now,
                            updatedAt = now,
                            relationType = suggestion.relationType,
                        )
                    }
                    candidates.filter { AssociationCandidateGate.decide(it).allowed }.forEach { candidate ->
                        val takenAt = candidate.metadata?.exifTakenAt?.takeIf { it > 0L } ?: candidate.media.sourceCreatedAt
                        val session = PurchaseSessionBuilder.evaluate(
                            receiptId = receipt.id,
                            centerTime = centerTime,
                            deltaMs = takenAt - centerTime,
                            sameDay = localDay(takenAt) == localDay(centerTime),
                            sameDirectory = candidate.media.relativePath == media.relativePath,
                            sameDevice = sourceMetadata?.exifModel?.isNotBlank() == true &&
                                candidate.metadata?.exifModel == sourceMetadata.exifModel,
                            gpsDistanceMeters = AssociationGeographicHardGate.distanceMeters(
                                source.purchaseLatitude,
                                source.purchaseLongitude,
                                candidate.metadata?.exifLatitude,
                                candidate.metadata?.exifLongitude
                            ) ?: -1,
                            sessionWindowMs = rules.purchaseSessionWindowMs,
                            hardRadiusMeters = rules.photoLocationRadiusMeters,
                        )
                        // A content match already suggested keeps its own score and reason.
                        if (session.inSession && candidate.media.id !in suggestions) {
                            suggestions[candidate.media.id] = FileAssociationEntity(
                                receiptId = receipt.id,
                                mediaId = candidate.media.id,
                                status = AssociationStatus.SUGGESTED,
                                score = session.evidenceScore,
                                reason = "${session.key};${session.reason}",
                                createdAt = now,
                                updatedAt = now,
                            )
                        }
                    }
                    // Earlier local suggestions are replaced; confirmed and rejected links stay.
                    database.associationDao().deleteLocalSuggestionsForReceipt(receipt.id)
                    database.associationDao().upsertAll(suggestions.values.toList())
                    taskDao.markDone(task.id, now)
                    processed += 1
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    failed += 1
                    taskDao.markFailedOrPending(
                        task.id,
                        if (task.attemptCount < 2) TaskState.PENDING else TaskState.FAILED,
                        error.message.orEmpty()
                    )
                }
            }
        }
        RuntimeMetrics.record(applicationContext, "association", "PROCESSED", processed.toLong())
        RuntimeMetrics.record(applicationContext, "association", "FAILED", failed.toLong())
        if (taskDao.activeCount(TaskType.ASSOCIATE) > 0) {
            WorkScheduler.continueAssociation(applicationContext)
        } else if (processed + failed > 0 && taskDao.activePrimaryLocalCount() == 0) {
            // Cloud review waits for association as well: the run that ends both starts classification's idle branch.
            WorkScheduler.enqueueClassification(applicationContext)
        }
        return Result.success(workDataOf("processed" to processed, "failed" to failed))
    }

    private fun localDay(at: Long) = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()

    private companion object {
        const val ASSOCIATION_LEASE_MS = 3 * 60_000L
        const val CANDIDATE_LIMIT = 96
    }
}
