package com.prinefen.ezledger.data.repository

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.work.Configuration
import androidx.work.WorkManager
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** MediaStore for the test: one SQLite table answering the collection URIs the scanner queries. */
class TestMediaStore : ContentProvider() {
    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE f(_id INTEGER PRIMARY KEY, _display_name TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER, width INTEGER, height INTEGER, relative_path TEXT, datetaken INTEGER)")
    }
    private fun scope(uri: Uri) = when (uri.pathSegments.getOrNull(1)) {
        "images" -> "mime_type LIKE 'image/%'"
        "video" -> "mime_type LIKE 'video/%'"
        "downloads" -> "relative_path LIKE 'Download/%'"
        else -> "1"
    } + (uri.lastPathSegment?.toLongOrNull()?.let { " AND _id = $it" } ?: "")
    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        db.query("f", projection, scope(uri) + (selection?.let { " AND ($it)" } ?: ""), args, null, null, sort)
    override fun insert(uri: Uri, values: ContentValues?) = ContentUris.withAppendedId(uri, db.insert("f", null, values))
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class RepositoryImportTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun addPhoto(name: String): Uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
        put("_display_name", name); put("mime_type", "image/jpeg"); put("_size", 200_000L); put("date_modified", 1_700_000_000L)
        put("width", 1200); put("height", 1600); put("relative_path", "DCIM/Camera/")
    })!!

    private fun repository(): EzLedgerRepository {
        I18n.install(ctx)
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        ShadowEnvironment.addExternalDir("sdcard")
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        return EzLedgerRepository(ctx, AppDatabase.getInstance(ctx), AppPreferences(ctx), MediaStoreScanner(ctx))
    }

    @Test fun scansRecordAndQueueMediaAndImportsAddEachFileOnce() = runBlocking {
        val repository = repository()
        val first = addPhoto("a.jpg")
        addPhoto("b.jpg")

        val full = repository.scanConfiguredDirectories()
        assertEquals(listOf(2, 2), listOf(full.inserted, full.queuedImages))
        val firstId = repository.mediaDao.getByUri(first.toString())!!.id
        assertEquals(1, repository.taskDao.activeCountForMedia(firstId, TaskType.CLASSIFY))
        assertTrue(repository.hasCompletedFullScan())
        assertFalse(repository.hasIncompleteFullScanCheckpoint())

        // The observer's URI goes through the change queue and is scanned under its lease.
        val added = addPhoto("c.jpg")
        repository.enqueueMediaChangeUris(listOf(added.toString()))
        assertEquals(1, repository.processQueuedMediaChanges(64).inserted)
        assertEquals(0, repository.pendingMediaChangeCount())
        assertTrue(repository.mediaDao.getByUri(added.toString()) != null)

        val photo = File(ctx.filesDir, "shared.jpg").apply { writeBytes(ByteArray(20_000)) }
        val pdf = File(ctx.filesDir, "bill.pdf").apply { writeText("%PDF-1.4") }
        assertEquals(2, repository.importUris(listOf(Uri.fromFile(photo), Uri.fromFile(pdf))))
        assertEquals(0, repository.importUris(listOf(Uri.fromFile(photo)), false))
        val pdfId = repository.mediaDao.getByUri(Uri.fromFile(pdf).toString())!!.id
        assertEquals(1, repository.taskDao.activeCountForMedia(pdfId, TaskType.DOCUMENT_PARSE))
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("ezledger-v03414-classify").get().isEmpty())
        // The scanned photos stay unimported; the two handed-in files count as imported.
        val dashboard = repository.dashboardState.first()
        assertEquals(listOf(1, 1), listOf(dashboard.importedCounts[MediaKind.IMAGE], dashboard.importedCounts[MediaKind.PDF]))
    }

    @Test fun aFileMediaStoreReportsIsRecordedOnceThoughTheFolderWalkFindsItToo() = runBlocking {
        val repository = repository()
        shadowOf(ctx).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE) // the folder walk needs all-files access
        val pdf = File(Environment.getExternalStorageDirectory(), "Download/parking.pdf").apply { parentFile!!.mkdirs(); writeText("%PDF-1.4 parking") }
        ctx.contentResolver.insert(MediaStore.Files.getContentUri("external"), ContentValues().apply {
            put("_display_name", pdf.name); put("mime_type", "application/pdf"); put("_size", pdf.length()); put("date_modified", 1_700_000_000L)
            put("relative_path", "Download/")
        })
        File(pdf.parentFile, "only-on-disk.pdf").writeText("%PDF-1.4 walk")
        repository.scanConfiguredDirectories()
        val names = repository.database.openHelper.readableDatabase.query("SELECT displayName FROM media_file").use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }
        assertEquals(listOf("only-on-disk.pdf", "parking.pdf"), names.filter { it == "parking.pdf" || it == "only-on-disk.pdf" }.sorted())
    }

    @Test fun anImportNeedingLoginWaitsWhileSignedOut() = runBlocking {
        val server = StandInServer(Files.createTempDirectory("stand-in").toFile()).start()
        try {
            server.runtimeConfig.config["device"] = JSONObject().put("import_auth", JSONObject().put("force_user_auth", true))
            WpRuntimeConfigApi.clearCache() // a policy another test fetched stays cached in this process
            val repository = repository()
            val photo = addPhoto("a.jpg").toString()
            repository.updatePendingImportKinds(setOf(MediaKind.IMAGE))
            assertEquals(0, repository.confirmPendingImport())
            assertFalse(repository.mediaDao.getByUri(photo)?.isImported ?: false)
            repository.registerAppUser(RegistrationRequest("ann", "pw1", "Ann", "Lee", "555", "ann@example.org"))
            assertTrue(repository.resumeImportAfterLogin(explicitRequest = true) > 0)
            assertTrue(repository.mediaDao.getByUri(photo)!!.isImported)
        } finally {
            server.stop()
        }
    }
}
