/*
 * Applies a finished cloud document analysis to a media item, but only after confirming that the
 * account context still matches the one the request ran under. The result is written through the
 * repository. When the JEV decision was used, its metric and watermark review are also recorded.
 * Then nearby receipt associations are staged and the pipeline state is refreshed. Next it either
 * queues an audit receipt or records a pre-login metric. Only then is the task marked done and the
 * write fence flushed. The caller supplies the analysis through the response holder and reads the
 * staged association count back from visionTriggeredAssociationTasks.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.CloudDocumentAnalysis
import com.prinefen.ezledger.auth.DocumentAiRuntimeConfig
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.diagnostics.PipelineCoordinator
import com.prinefen.ezledger.diagnostics.RuntimeMetrics

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.first

internal suspend fun applyCloudAiOutcome(
    repository: EzLedgerRepository,
    app: EzLedgerApplication,
    preLoginAi: Boolean,
    session: AppAuthSession,
    media: MediaFileEntity,
    response: Ref.ObjectRef<CloudDocumentAnalysis>,
    worker: CloudAiWorker,
    visionTriggeredAssociationTasks: Ref.IntRef,
    analysis: DocumentAnalysisEntity,
    pipelineCoordinator: PipelineCoordinator,
    runtime: DocumentAiRuntimeConfig,
    database: AppDatabase,
    taskDao: ProcessingTaskDao,
    task: ProcessingTaskEntity,
) {
    val ownerNow = repository.authSession.first()
    val ownerIdNow = app.container.preferences.businessDataOwnerId.first()
    // Refuse to apply the result if the signed-in account or data owner changed meanwhile.
    if (preLoginAi) {
        // A pre-login result is applied only while no one is signed in and the stored owner id is
        // still zero or below.
        if (ownerNow.isLoggedIn || ownerIdNow > 0L) {
            throw IllegalStateException("ai_apply_prelogin_owner_changed")
        }
    } else if (!ownerNow.isLoggedIn || ownerNow.user.id != session.user.id) {
        throw IllegalStateException("ai_apply_account_changed")
    }
    // The returned outcome is kept for the audit receipt queued further down.
    val outcome = repository.applyCloudAiResult(media.id, response.element)
    if (response.element.jevDecision.used) {
        RuntimeMetrics.record(
            worker.applicationContext,
            "api_jev",
            "USED",
            durationMs = response.element.jevDecision.latencyMs.toLong(),
            lastValue = "model=${response.element.jevDecision.model};doc=${response.element.jevDecision.documentType};confidence=${response.element.jevDecision.documentConfidence}",
        )
        repository.applyJevWatermarkReview(media.id, response.element.jevDecision)
    }
    // The number of staged association tasks is written into the IntRef so the caller can read it
    // after this returns.
    visionTriggeredAssociationTasks.element = repository.stageNearbyReceiptAssociationsAfterCloudVision(
        mediaId = media.id,
        cloudVisionUsed = response.element.visionUsed,
        localVisualLabels = analysis.localVisualLabels,
    )
    pipelineCoordinator.refresh(
        media.id,
        "AI_REVIEW_COMPLETE",
        "cloud AI applied",
    )
    // Signed-in runs queue a receipt only when audit logging is on. Pre-login runs just record a
    // metric. Signed-in runs with auditing off do neither.
    if (!preLoginAi && runtime.auditLogEnabled) {
        AiApplyReceiptQueue.enqueue(
            db = database,
            ownerUserId = session.user.id,
            endpoint = runtime.applyResultEndpoint,
            outcome = outcome,
        )
    } else if (preLoginAi) {
        RuntimeMetrics.record(
            worker.applicationContext,
            "cloud_ai_gate",
            "PRELOGIN_RESULT_APPLIED",
            count = 1,
            lastValue = "media=${media.id};jev=${response.element.jevDecision.used};journal=${response.element.journalHint.confidence}",
        )
    }
    // Marking done comes last, so any throw above, including the owner checks, leaves the task not
    // marked done here.
    taskDao.markDone(task.id)
    TaskWriteFence.flushCompletion()
}
