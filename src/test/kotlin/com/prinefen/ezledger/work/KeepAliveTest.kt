package com.prinefen.ezledger.work

import android.content.Context
import android.net.Uri
import androidx.work.Configuration
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock

/** Workers are built as WorkManager builds them (no work-testing artifact is served); what they enqueue is recorded, not run. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
class KeepAliveTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val context: Context = RuntimeEnvironment.getApplication()
    private val repository get() = (context as EzLedgerApplication).container.repository

    @Before fun start() {
        server.start()
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().setExecutor { }.build())
    }

    @After fun stop() = server.stop()

    private inline fun <reified W : CoroutineWorker> runWorker(): ListenableWorker.Result {
        val executor = java.util.concurrent.Executor { it.run() }
        val done = { SettableFuture.create<Void>().apply { set(null) } }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor,
            Dispatchers.Default, WorkManagerTaskExecutor(executor), Configuration.Builder().build().workerFactory,
            ProgressUpdater { _, _, _ -> done() }, ForegroundUpdater { _, _, _ -> done() },
        )
        return runBlocking { W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(context, params).doWork() }
    }

    private fun work(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork("ezledger-v03414-$name").get()

    private suspend fun media(file: File, kind: MediaKind, dir: String = "DCIM/") = repository.mediaDao.insertIgnore(listOf(MediaFileEntity(
        identityHash = file.path, uri = Uri.fromFile(file).toString(), displayName = file.name, mimeType = "image/jpeg",
        kind = kind, sizeBytes = file.length(), sourceCreatedAt = 1L, discoveredAt = 1L, importedAt = 1L,
        relativePath = dir, isImported = true))).single()

    // The preferences DataStore outlives a test's Application, so the test waits for its own session.
    private suspend fun signIn(name: String) {
        repository.registerAppUser(RegistrationRequest(name, "pw", name, "Ho", "", "$name@example.org"))
        val token = repository.preferences.authSession.first().token
        withTimeout(5_000) { repository.authSession.first { it.token == token } }
    }

    @Test fun deferredStartupSchedulesThePeriodicWorkAndTheKeepAlive() {
        WorkScheduler.enqueueDeferredStartup(context)
        listOf("periodic-incremental-scan-v2", "maintenance", "periodic-app-data-sync", "periodic-app-runtime-log-v2", "periodic-pipeline-watchdog-v1")
            .forEach { name -> assertTrue(name, work(name).single().let { !it.state.isFinished && it.periodicityInfo != null }) }
        assertEquals(1, work("pipeline-drain-v2").size)
        assertEquals(PipelineKeepAliveService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
    }

    @Test fun watchdogRequeuesATaskRunningPastItsLease() = runBlocking {
        val id = media(File.createTempFile("task", ".jpg"), MediaKind.IMAGE)
        val past = System.currentTimeMillis() - 600_000L
        repository.taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = id, taskType = TaskType.CLASSIFY, state = TaskState.RUNNING,
            leaseToken = "gone", leaseUntil = past, createdAt = past, updatedAt = past)))
        // Without a lane heartbeat, the first look only opens the 90 s grace period.
        runWorker<PipelineWatchdogWorker>()
        assertEquals(1, repository.taskDao.expiredRunningCount(TaskType.CLASSIFY, System.currentTimeMillis()))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(91))
        runWorker<PipelineWatchdogWorker>()
        assertEquals(1, repository.taskDao.readyCount(TaskType.CLASSIFY, System.currentTimeMillis()))
        assertEquals(0, repository.taskDao.expiredRunningCount(TaskType.CLASSIFY, System.currentTimeMillis()))
        assertEquals(1, work("classify").size)
    }

    @Test fun runtimeLogSnapshotReachesTheService() {
        runBlocking { signIn("lee") }
        assertEquals(ListenableWorker.Result.success(), runWorker<AppRuntimeLogWorker>())
        val stored = server.runtimeLog.received().single { it.optString("schema_version") == "app_runtime_v2" }
        assertEquals("LOGGED_IN", stored.getJSONObject("collection").getString("session_phase"))
        assertEquals(4, stored.getJSONObject("pipeline_flow").getJSONArray("lanes").length())
        assertEquals("BASELINE_ESTABLISHED", stored.getJSONObject("pipeline_flow").getJSONObject("throughput_window").getString("baseline_status"))
    }

    @Test fun dataSyncUploadsAnImportedFile() = runBlocking {
        signIn("kim")
        val receipt = File.createTempFile("receipt", ".jpg").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        media(receipt, MediaKind.RECEIPT)
        media(File.createTempFile("photo", ".jpg").apply { writeText("not selected") }, MediaKind.IMAGE)
        assertEquals(ListenableWorker.Result.success(), runWorker<AppDataSyncWorker>())
        assertArrayEquals(receipt.readBytes(), server.dataSync.received().single().readBytes())
    }

    @Test fun storageSafetyPurgesRowsTakenFromTheLegacyBackupFolder() = runBlocking {
        signIn("max")
        val copy = media(File.createTempFile("copy", ".jpg"), MediaKind.IMAGE, "Documents/.ezledger_local_backup/account_1/media/")
        val own = media(File.createTempFile("own", ".jpg"), MediaKind.IMAGE)
        assertEquals(ListenableWorker.Result.success(), runWorker<StorageSafetyWorker>())
        assertEquals(null, repository.mediaDao.getById(copy))
        assertTrue(repository.mediaDao.getById(own) != null)
        assertEquals(0, repository.mediaDao.generatedSourceCount())
    }
}
