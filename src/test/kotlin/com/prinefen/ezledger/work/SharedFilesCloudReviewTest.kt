package com.prinefen.ezledger.work

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.MainActivity
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Files shared to MainActivity, signed in with AI on, run through the app's own WorkManager to the document-AI stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class SharedFilesCloudReviewTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val app get() = RuntimeEnvironment.getApplication() as EzLedgerApplication
    private val dir = Files.createTempDirectory("share").toFile()

    @get:Rule val compose = createEmptyComposeRule()

    @Before fun start() {
        server.start()
        WpRuntimeConfigApi.clearCache()
        ShadowEnvironment.addExternalDir("external")
        // CloudAiWorker waits for a validated network, which Robolectric's active network lacks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }
    @After fun stop() = server.stop()

    private fun png(name: String, vararg lines: String) = File(dir, name).also { out ->
        val bitmap = Bitmap.createBitmap(1000, 1500, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        val paint = Paint().apply { textSize = 54f; isAntiAlias = true }
        lines.forEachIndexed { i, line -> canvas.drawText(line, 24f, 120f * (i + 0.8f), paint) }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun rows(sql: String) = app.container.database.openHelper.readableDatabase.query(sql)
        .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    private fun waitFor(done: () -> Boolean) = repeat(120) { if (!done()) Thread.sleep(500) }

    @Test fun sharedReceiptPhotosAndInvoiceAreReviewedByCloudAi() {
        runBlocking {
            app.container.repository.registerAppUser(RegistrationRequest("ana", "pw", "Ana", "Li", "", "ana@example.org"))
            app.container.preferences.setAiSmartRecognitionEnabled(true)
        }
        val files = listOf(
            png("harbor.png", "HARBOR CAFE", "12 Pier Road", "Date: 12/10/2026", "Latte 4.50", "Sandwich 14.25", "TOTAL 18.75", "VISA APPROVED"),
            png("grocer.png", "GREEN GROCER", "Date: 12/09/2026", "Apples 12.10", "Bread 30.00", "TOTAL 42.10", "VISA APPROVED"),
            File(dir, "invoice.pdf").apply {
                writeText("%PDF-1.4\n1 0 obj << >> stream\nBT (Invoice 4471 from Acme Supplies Limited) Tj T* (Total 250.00 USD, PAID IN FULL by VISA on 2026-12-01) Tj ET\nendstream endobj\n%%EOF\n")
            },
        )
        val share = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map { Uri.fromFile(it) }))
        ActivityScenario.launch<MainActivity>(share).use {
            compose.waitForIdle()
            waitFor { rows("SELECT state FROM processing_task").let { it.isNotEmpty() && "PENDING" !in it && "RUNNING" !in it } }
            // MainActivity's classification run 2.5 s after its first frame now finds no local work left and queues cloud review.
            compose.mainClock.advanceTimeBy(3_000)
            val reviewed = listOf("grocer.png SUCCESS", "harbor.png SUCCESS", "invoice.pdf SUCCESS")
            val states = "SELECT m.displayName || ' ' || d.cloudState FROM media_file m JOIN document_analysis d ON d.mediaId = m.id ORDER BY 1"
            waitFor { rows(states) == reviewed }
            assertEquals(reviewed, rows(states))
        }
        assertEquals(3, server.documentAi.received().size)
    }
}
