package com.prinefen.ezledger.data.update

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.prinefen.ezledger.BuildConfig
import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppUpdateManager {
    // Exposed through the FileProvider as files-path app_updates/ (res/xml/file_paths.xml).
    private const val UPDATE_DIR = "app_updates"

    // A downloaded APK waiting for the user to allow installs from this app.
    @Volatile
    private var pendingInstall: File? = null

    /** The server's update when it is newer than the installed version; null otherwise or on any failure. */
    suspend fun checkForUpdate(activity: Activity): AppUpdateInfo? = withContext(Dispatchers.IO) {
        val json = runCatching {
            get(BuildConfig.APP_UPDATE_API_URL, "application/json") { JSONObject(it.bufferedReader().readText()) }
        }.getOrNull() ?: return@withContext null
        val info = AppUpdateInfo(
            version = json.optString("version"),
            releaseDate = json.optString("release_date"),
            apkUrl = json.optString("apk_url"),
            fileName = json.optString("file_name"),
            updatedAt = json.optString("updated_at")
        )
        info.takeIf { it.apkUrl.isNotBlank() && isNewer(it.version, BuildConfig.VERSION_NAME) }
    }

    suspend fun downloadAndInstall(activity: Activity, info: AppUpdateInfo) {
        requestInstall(activity, download(activity, info))
    }

    /** Downloads the APK into files/app_updates/, replacing earlier downloads. */
    suspend fun download(activity: Activity, info: AppUpdateInfo): File = withContext(Dispatchers.IO) {
        val dir = File(activity.filesDir, UPDATE_DIR).apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, File(info.fileName.ifBlank { info.apkUrl.substringAfterLast('/') }).name)
        runCatching {
            get(info.apkUrl, "application/vnd.android.package-archive") { input ->
                file.outputStream().use { input.copyTo(it) }
            }
        }.onFailure { file.delete() }.getOrThrow()
        file
    }

    /**
     * Hands the APK to the package installer. Returns false when the app may not install packages yet: the file is
     * kept for retryPendingInstall and the "install unknown apps" settings page is opened instead.
     */
    fun requestInstall(activity: Activity, file: File): Boolean {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            pendingInstall = file
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return false
        }
        pendingInstall = null
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        activity.startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        })
        return true
    }

    /** On resume: installs the remembered APK once the user has allowed installs. */
    fun retryPendingInstall(activity: Activity) {
        val file = pendingInstall ?: return
        if (file.isFile && activity.packageManager.canRequestPackageInstalls()) requestInstall(activity, file)
    }

    private fun <T> get(url: String, accept: String, read: (InputStream) -> T): T {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 30_000
            setRequestProperty("Accept", accept)
            doInput = true
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IllegalStateException("update_http_$code")
            }
            return connection.inputStream.use(read)
        } finally {
            connection.disconnect()
        }
    }

    // Dotted numeric compare: "1.30" is newer than "1.4"; missing parts count as 0.
    private fun isNewer(version: String, installed: String): Boolean {
        val a = version.split('.').map { part -> part.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val b = installed.split('.').map { part -> part.filter(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(a.size, b.size)) {
            val diff = a.getOrElse(i) { 0 }.compareTo(b.getOrElse(i) { 0 })
            if (diff != 0) return diff > 0
        }
        return false
    }
}
