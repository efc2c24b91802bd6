package com.prinefen.ezledger.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.AppDeviceHeaders
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Uploads the imported files of the types the server selects (app_data_sync in the runtime config)
 * to its upload_endpoint, one request per file, in id order from a cursor kept per account and
 * config generation. A full batch continues in a follow-up run.
 */
class AppDataSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        return WorkerRunRecorder.run(
            context = applicationContext,
            workerName = javaClass.simpleName,
            workId = id.toString(),
            runAttemptCount = runAttemptCount,
        ) {
            val context = applicationContext
            val repository = (context as EzLedgerApplication).container.repository
            val session = repository.authSession.value
            val config = try {
                WpRuntimeConfigApi.appDataSync(session.token)
            } catch (e: IOException) {
                return@run Result.retry()
            }
            if (!config.enabled || !config.uploadEndpoint.startsWith("https://", ignoreCase = true)) return@run Result.success()
            val preLogin = !session.isLoggedIn
            if (preLogin && (config.uploadRequiresAppSession || !config.preLoginRawUploadSupported)) return@run Result.success()
            val cloudTasks = repository.taskDao.activeCount(TaskType.CLOUD_AI) + repository.taskDao.activeCount(TaskType.HISTORICAL_CLOUD_AI)
            if (AppDataSyncTrafficPriority.shouldDeferGuestMirror(preLogin, repository.settings.first().aiSmartRecognitionEnabled, cloudTasks)) {
                return@run Result.success()
            }

            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val scope = "${session.user.id}_${config.generation}"
            var cursor = prefs.getLong("cursor_$scope", 0L)
            var storedBytes = prefs.getLong("bytes_$scope", 0L)
            val batch = repository.mediaDao.appSyncCandidates(cursor, BATCH)
            for (media in batch) {
                val selected = config.selectedTypes.isEmpty() || media.kind.name in config.selectedTypes
                if (selected && media.sizeBytes <= config.maxFileBytes) {
                    // The server's storage allowance is used up: the rest waits for a new generation.
                    if (storedBytes + media.sizeBytes > config.maxStorageBytes) break
                    val sent = try {
                        upload(config.uploadEndpoint, session.token, config.generation, media)
                    } catch (e: IOException) {
                        return@run Result.retry()
                    }
                    if (sent == null) return@run Result.retry()
                    storedBytes += sent
                    RuntimeMetrics.record(context, "app_data_sync", "UPLOADED", durationMs = 0, lastValue = media.kind.name)
                }
                cursor = media.id
                prefs.edit().putLong("cursor_$scope", cursor).putLong("bytes_$scope", storedBytes).apply()
            }
            if (batch.size >= BATCH) WorkScheduler.continueAppDataSync(context)
            Result.success()
        }
    }

    /**
     * Sends the file's bytes as the body; returns the bytes sent, 0 for a source that can no
     * longer be read, or null when the server refuses it.
     */
    private suspend fun upload(endpoint: String, token: String, generation: Long, media: MediaFileEntity): Long? = withContext(Dispatchers.IO) {
        val input = runCatching { applicationContext.contentResolver.openInputStream(Uri.parse(media.uri)) }.getOrNull()
            ?: return@withContext 0L
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 15_000
            readTimeout = 60_000
            doOutput = true
            instanceFollowRedirects = false
            setChunkedStreamingMode(64 * 1024)
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", media.mimeType.ifBlank { "application/octet-stream" })
            setRequestProperty("X-EzLedger-Sync-Generation", generation.toString())
            setRequestProperty("X-EzLedger-File-Uid", media.fileUid.ifBlank { media.identityHash })
            setRequestProperty("X-EzLedger-Media-Kind", media.kind.name)
            setRequestProperty("X-EzLedger-File-Name", URLEncoder.encode(media.displayName, "UTF-8"))
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-PrineFen-App-Session", token)
            } else {
                setRequestProperty("X-PrineFen-Prelogin", "1")
            }
            AppDeviceHeaders.apply(applicationContext, this)
        }
        try {
            val sent = input.use { source -> conn.outputStream.use { source.copyTo(it) } }
            val status = conn.responseCode
            val text = (if (status in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val accepted = status in 200..299 && (runCatching { JSONObject(text) }.getOrNull()?.optBoolean("success", true) ?: true)
            if (accepted) sent else null
        } finally {
            conn.disconnect()
        }
    }

    private companion object {
        const val PREFS = "ezledger_app_data_sync"
        const val BATCH = 20
    }
}
