package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppAuthApi
import com.prinefen.ezledger.auth.CloudApplyOutcome
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.stubs.StandInServer
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

// The workers read their repository from EzLedgerApplication's container.
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
class CloudAiTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val app get() = RuntimeEnvironment.getApplication() as EzLedgerApplication
    private val db get() = app.container.database

    @Before fun start() {
        server.start()
        WpRuntimeConfigApi.clearCache()
    }
    @After fun stop() = server.stop()

    // AppAuthApi reads the user id under a blank key, so the session gets one here (one per test: the database outlives it).
    private suspend fun signIn(ai: Boolean, userId: Long = 7L) = AppAuthApi.register(RegistrationRequest("bo", "pw", "Bo", "Ng", "", "bo@example.org"), AppLocaleSettings())
        .let { it.copy(user = it.user.copy(id = userId)) }
        .also { app.container.preferences.saveAuthSession(it) }
        .also { app.container.preferences.setAiSmartRecognitionEnabled(ai) }

    private fun <W : ListenableWorker> run(make: (Context, WorkerParameters) -> W): ListenableWorker.Result = runBlocking {
        val executor = Executors.newSingleThreadExecutor()
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), object : WorkerFactory() {
                override fun createWorker(c: Context, name: String, p: WorkerParameters): ListenableWorker? = null
            }, ProgressUpdater { _, _, _ -> error("no progress") }, ForegroundUpdater { _, _, _ -> error("no foreground") })
        (make(app, params) as androidx.work.CoroutineWorker).doWork()
    }

    /** An imported receipt image whose receipt holds only OCR text, with its CLOUD_AI task. */
    private suspend fun importedReceipt(name: String): Long {
        val id = db.mediaDao().insertIgnore(listOf(MediaFileEntity(identityHash = name, uri = "file:///$name", displayName = name,
            mimeType = "image/jpeg", kind = MediaKind.IMAGE, sizeBytes = 10, sourceCreatedAt = 1, discoveredAt = 1, importedAt = 1,
            isImported = true))).single()
        db.receiptDao().insert(ReceiptEntity(sourceMediaId = id, receiptNumber = "R-$id", receiptDate = 0, vendor = "", amountMinor = 0,
            ocrText = "Cafe Nero\nTOTAL 12.50", createdAt = 1, updatedAt = 1))
        db.documentAnalysisDao().upsert(DocumentAnalysisEntity(mediaId = id, updatedAt = 1))
        db.processingTaskDao().enqueue(listOf(ProcessingTaskEntity(mediaId = id, taskType = TaskType.CLOUD_AI, createdAt = 1, updatedAt = 1)))
        return id
    }

    private fun taskRow(mediaId: Long): List<String> = db.openHelper.readableDatabase.query(
        "SELECT state, lastError FROM processing_task WHERE mediaId = ? AND taskType = 'CLOUD_AI'", arrayOf<Any?>(mediaId),
    ).use { c -> c.moveToFirst(); listOf(c.getString(0), c.getString(1)) }

    private fun waitForAcks(count: Int) = repeat(50) { if (server.documentAiAcks.received().size < count) Thread.sleep(100) }

    @Test fun signedOutAiOffOrRefusedReturnsTheTaskWithItsReason() = runBlocking {
        server.runtimeConfig.config["device"] = JSONObject().put("import_auth", JSONObject().put("force_user_auth", true))
        app.container.preferences.clearAuthSession()
        val signedOut = importedReceipt("out.jpg")
        assertEquals(ListenableWorker.Result.success(), run(::CloudAiWorker))
        assertEquals(listOf("PENDING", "app_login_required"), taskRow(signedOut))
        assertEquals(CloudAiState.SKIPPED_LOGIN, db.documentAnalysisDao().get(signedOut)!!.cloudState)
        signIn(ai = false)
        val aiOff = importedReceipt("off.jpg")
        run(::CloudAiWorker)
        assertEquals(listOf("PENDING", "cloud_ai_disabled"), taskRow(aiOff))
        assertEquals(CloudAiState.WAITING_CONFIG, db.documentAnalysisDao().get(aiOff)!!.cloudState)
        assertTrue(server.documentAi.received().isEmpty())
        // A refused request returns the task for another run.
        server.runtimeConfig.config.getValue("app_ai").getJSONObject("document_ai")
            .put("endpoint", "https://ledger-host.example/wp-json/ledger/v1/ai/missing")
        app.container.preferences.setAiSmartRecognitionEnabled(true)
        val refused = importedReceipt("refused.jpg")
        assertEquals(ListenableWorker.Result.retry(), run(::CloudAiWorker))
        assertEquals("PENDING", taskRow(refused)[0])
    }

    @Test fun outboxSendsAcknowledgementsToTheTrustedEndpointOnly() = runBlocking {
        val session = signIn(ai = true, userId = 8L)
        val endpoint = WpRuntimeConfigApi.documentAi(session.token).applyResultEndpoint
        fun outcome(uid: String) = CloudApplyOutcome("v14", uid, "m-$uid", "", "APPLIED", "DONE", "UPDATED", "NONE",
            emptyList(), emptyMap(), emptyList(), emptyList(), emptyMap())
        AiApplyReceiptQueue.enqueue(db, session.user.id, endpoint, outcome("ok"))
        AiApplyReceiptQueue.enqueue(db, session.user.id, "https://elsewhere.example/ack", outcome("foreign"))
        // Left to retry: an acknowledgement bound for another host stays in the outbox.
        assertEquals(ListenableWorker.Result.retry(), run(::AiApplyOutboxWorker))
        waitForAcks(1)
        assertEquals(listOf("ok"), server.documentAiAcks.received().map { JSONObject(it.readText()).getString("request_uid") })
        assertEquals(1, db.aiApplyOutboxDao().countForOwner(session.user.id))
    }

    // Needs area D's applyCloudAiResult, applyJevWatermarkReview and stageNearbyReceiptAssociationsAfterCloudVision.
    @Test fun signedInReceiptIsReviewedAppliedAndAcknowledged() = runBlocking {
        val session = signIn(ai = true)
        val id = importedReceipt("in.jpg")
        assertEquals(ListenableWorker.Result.success(), run(::CloudAiWorker))
        // Tasks other tests left queued go out in the same run.
        val sent = server.documentAi.received().map { JSONObject(it.readText()) }.single { it.getString("relation_number") == "R-$id" }
        assertEquals("Cafe Nero\nTOTAL 12.50", sent.getString("local_text"))
        val receipt = db.receiptDao().getBySourceMediaId(id)!!
        assertEquals(listOf("Cafe Nero", 1250L), listOf(receipt.vendor, receipt.amountMinor))
        assertEquals(CloudAiState.SUCCESS, db.documentAnalysisDao().get(id)!!.cloudState)
        assertEquals("DONE", taskRow(id)[0])
        run(::AiApplyOutboxWorker)
        waitForAcks(1)
        assertTrue(server.documentAiAcks.received().any { JSONObject(it.readText()).getString("request_uid") == sent.getString("request_uid") })
        assertEquals(0, db.aiApplyOutboxDao().countForOwner(session.user.id))
    }
}
