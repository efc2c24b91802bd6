package com.prinefen.ezledger.data.update

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before fun start() {
        server.start()
        server.appUpdate.folder.mkdirs()
    }
    @After fun stop() = server.stop()

    private fun offer(name: String, bytes: String, modified: Long) =
        File(server.appUpdate.folder, name).apply { writeText(bytes); setLastModified(modified) }

    @Test fun onlyNewerVersionIsOffered() = runBlocking {
        // The installed version is 1.30: 1.4 is older by numeric compare.
        offer("1.4.apk", "old", 1_000_000)
        assertNull(AppUpdateManager.checkForUpdate(activity))
        offer("1.30.apk", "same", 2_000_000)
        assertNull(AppUpdateManager.checkForUpdate(activity))
        offer("1.31.apk", "new", 3_000_000)
        assertEquals("1.31", AppUpdateManager.checkForUpdate(activity)?.version)
    }

    @Test fun downloadWaitsForInstallPermissionThenInstalls() = runBlocking {
        offer("1.31.apk", "apk bytes", 3_000_000)
        val info = AppUpdateManager.checkForUpdate(activity)!!
        val packageManager = shadowOf(activity.packageManager)
        packageManager.setCanRequestPackageInstalls(false)
        AppUpdateManager.downloadAndInstall(activity, info)
        val file = File(activity.filesDir, "app_updates/1.31.apk")
        assertEquals("apk bytes", file.readText())
        val activities = shadowOf(activity)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, activities.nextStartedActivity.action)

        AppUpdateManager.retryPendingInstall(activity)
        assertNull(activities.nextStartedActivity)
        packageManager.setCanRequestPackageInstalls(true)
        AppUpdateManager.retryPendingInstall(activity)
        val install = activities.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://${activity.packageName}.fileprovider/app_updates/1.31.apk", install.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertEquals("apk bytes", activity.contentResolver.openInputStream(install.data!!)!!.reader().use { it.readText() })

        AppUpdateManager.retryPendingInstall(activity)
        assertNull(activities.nextStartedActivity)
        assertFalse(runCatching { AppUpdateManager.download(activity, info.copy(apkUrl = info.apkUrl + "x")) }.isSuccess)
    }
}
