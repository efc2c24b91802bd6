package com.prinefen.ezledger

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment

/**
 * Files reach the app as a user hands them in (shared to MainActivity, or left by an older version) and go through its
 * own WorkManager. The main looper runs on its own thread, as on a device: the workers wait on tasks whose listeners run there.
 * WorkManager stays bound to the first app a JVM starts (surefire forks one a class), so each case is a class of its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
abstract class AppIntake {
    @get:Rule
    val compose = createEmptyComposeRule()

    protected val app: Context = ApplicationProvider.getApplicationContext()
    protected val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    protected val dir = Files.createTempDirectory("shared").toFile()
    protected val harborCafe = listOf("HARBOR CAFE", "12 Pier Road", "Date: 12/10/2026", "Latte 4.50", "Sandwich 14.25", "TOTAL 18.75", "VISA APPROVED")
    protected val greenGrocer = listOf("GREEN GROCER", "Date: 12/09/2026", "Apples 12.10", "Bread 30.00", "TOTAL 42.10", "VISA APPROVED")
    protected val cornerStore = listOf("CORNER STORE", "Date: 12/08/2026", "Soap 19.99", "TOTAL 19.99", "VISA APPROVED")

    @Before fun start() {
        server.start()
        ShadowEnvironment.addExternalDir("external")
        // A full battery, so that work waiting for battery-not-low runs.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 100).putExtra(BatteryManager.EXTRA_SCALE, 100))
    }
    @After fun stop() = server.stop()

    protected fun receipt(name: String, lines: List<String>): Uri {
        val bitmap = Bitmap.createBitmap(900, 1200, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 48f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 40f, 110f * (i + 1), paint) }
        return Uri.fromFile(File(dir, name).apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } })
    }

    // Always the same action and type: ActivityScenario knows its activity by them, and a share to the open app replaces its intent.
    protected fun share(vararg uris: Uri): Intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*").apply {
        if (uris.isNotEmpty()) putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(*uris))
    }

    /** Opens MainActivity with [uris] shared to it (none: a plain start), English chosen on a fresh install. */
    protected fun launch(vararg uris: Uri, then: (MainActivity) -> Unit) {
        ActivityScenario.launch<MainActivity>(share(*uris)).use { scenario ->
            if (compose.onAllNodes(hasText("English (United States)")).fetchSemanticsNodes().isNotEmpty()) {
                compose.onNodeWithText("English (United States)").performClick()
                compose.onNodeWithText("Save").performClick()
            }
            waitFor("Receipts")
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            then(activity)
        }
    }

    protected fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction())
    protected fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /** Each check lets a second pass on the main looper's clock, so that delayed work (WorkManager's initial delays) comes due. */
    protected fun waitUntil(seconds: Long, condition: () -> Boolean) =
        compose.waitUntil(seconds * 1000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); condition() }
    protected fun waitFor(text: String, seconds: Long = 10) = waitUntil(seconds) { shown(text) }

}

class SharedReceiptPhotosTest : AppIntake() {
    @Test fun sharedReceiptPhotosAppearInTheOpenReceiptsList() = launch(receipt("harbor.png", harborCafe), receipt("grocer.png", greenGrocer), receipt("corner.png", cornerStore)) {
        tab("Receipts").performClick()
        waitFor("$18.75", seconds = 60)
        waitFor("$42.10", seconds = 30)
        // 19.99 * 100 is 1998.999… in floating point: the total is rounded to cents, not cut.
        waitFor("$19.99", seconds = 30)
        tab("$18.75").performClick()
        waitFor("Vendor")
    }
}

class SharedDuplicatePdfsTest : AppIntake() {
    @Test fun identicalPdfsSharedOneAfterTheOtherLeaveOneListed() {
        val pdf = "%PDF-1.4\n1 0 obj << /Type /Page /MediaBox [0 0 200 100] >> endobj\n%%EOF\n"
        launch(Uri.fromFile(File(dir, "invoice.pdf").apply { writeText(pdf) })) { activity ->
            tab("Import").performClick()
            waitFor("invoice.pdf")
            // The start's own duplicate check has run before the copy comes in.
            waitUntil(30) { WorkManager.getInstance(app).getWorkInfosForUniqueWork("ezledger-v03414-file-duplicate").get().any { it.state.isFinished } }
            val copy = share(Uri.fromFile(File(dir, "invoice-copy.pdf").apply { writeText(pdf) }))
            InstrumentationRegistry.getInstrumentation().run { runOnMainSync { callActivityOnNewIntent(activity, copy) } }
            waitFor("invoice-copy.pdf")
            // The copy is hidden as the exact duplicate once the app's duplicate check has run.
            waitUntil(60) { !shown("invoice-copy.pdf") }
            waitFor("invoice.pdf")
        }
    }
}

class LegacyMigrationTest : AppIntake() {
    @Test fun aMigratedLegacyReceiptShowsInTheImportList() {
        val photo = receipt("legacy-receipt.png", listOf("CORNER CAFE", "TOTAL 9.40"))
        app.getSharedPreferences("ezledger_prefs", Context.MODE_PRIVATE).edit().putString("persisted_import_files_v010", JSONArray().put(
            JSONObject().put("uriString", photo.toString()).put("name", "legacy-receipt.png").put("mimeType", "image/png")
                .put("sizeBytes", File(photo.path!!).length()).put("category", "RECEIPT").put("ocrText", "CORNER CAFE\nTOTAL 9.40"),
        ).toString()).commit()
        launch {
            tab("Import").performClick()
            waitFor("legacy-receipt.png", seconds = 30)
        }
    }
}

class LegacyReceiptAuditTest : AppIntake() {
    @Test fun aMigratedReceiptThatIsAnUnpaidBillBecomesABill() {
        fun record(name: String, lines: List<String>, status: String = "") = JSONObject().put("uriString", receipt(name, lines).toString())
            .put("name", name).put("mimeType", "image/png").put("category", "RECEIPT").put("ocrText", lines.joinToString("\n")).put("status", status)
        val bill = listOf("NORTH POWER CO", "INVOICE 1182", "Date: 12/01/2026", "AMOUNT DUE 120.00", "DUE DATE 12/31/2026")
        app.getSharedPreferences("ezledger_prefs", Context.MODE_PRIVATE).edit().putString("persisted_import_files_v010", JSONArray()
            .put(record("bill.png", bill)).put(record("cafe.png", harborCafe)).put(record("done.png", bill, status = "UPLOADED")).toString()).commit()
        val db = (app as EzLedgerApplication).container.database
        fun receiptOf(name: String) = runBlocking { db.mediaDao().getByUri(Uri.fromFile(File(dir, name)).toString())?.let { db.receiptDao().getBySourceMediaId(it.id) } }
        launch {
            waitUntil(60) { receiptOf("bill.png")?.reviewState == ReviewState.NOT_RECEIPT && runBlocking { db.processingTaskDao().activeCount(TaskType.RECEIPT_SEMANTIC_AUDIT) } == 0 }
            assertEquals("BILL", runBlocking { db.materialAttributeDao().get(receiptOf("bill.png")!!.sourceMediaId)?.materialTypeOverride })
            assertEquals(ReviewState.NEEDS_CONFIRMATION, receiptOf("cafe.png")?.reviewState)
            assertEquals(ReviewState.COMPLETED, receiptOf("done.png")?.reviewState)
        }
    }
}
