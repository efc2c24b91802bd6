package com.prinefen.ezledger.work

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.test.platform.app.InstrumentationRegistry
import com.prinefen.ezledger.AppIntake
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast

/** Files shared to the open MainActivity, signed in with AI on, run through the app's own WorkManager to the document-AI stand-in. */
class SharedFilesCloudReviewTest : AppIntake() {
    private val container get() = (app as EzLedgerApplication).container

    @Before fun validatedNetwork() {
        WpRuntimeConfigApi.clearCache()
        // CloudAiWorker waits for a validated network, which Robolectric's active network lacks.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    private fun rows(sql: String) = container.database.openHelper.readableDatabase.query(sql)
        .use { c -> buildList { while (c.moveToNext()) add(c.getString(0)) } }

    @Test fun receiptsAndInvoiceSharedToTheOpenAppAreReviewedByCloudAi() = launch { activity ->
        runBlocking {
            container.repository.registerAppUser(RegistrationRequest("ana", "pw", "Ana", "Li", "", "ana@example.org"))
            container.preferences.setAiSmartRecognitionEnabled(true)
        }
        val invoice = File(dir, "invoice.pdf").apply {
            writeText("%PDF-1.4\n1 0 obj << >> stream\nBT (Invoice 4471 from Acme Supplies Limited) Tj T* (Total 250.00 USD, PAID IN FULL by VISA on 2026-12-01) Tj ET\nendstream endobj\n%%EOF\n")
        }
        val files = share(receipt("harbor.png", harborCafe), receipt("grocer.png", greenGrocer), Uri.fromFile(invoice))
        InstrumentationRegistry.getInstrumentation().run { runOnMainSync { callActivityOnNewIntent(activity, files) } }
        val reviewed = listOf("grocer.png SUCCESS", "harbor.png SUCCESS", "invoice.pdf SUCCESS")
        val states = "SELECT m.displayName || ' ' || d.cloudState FROM media_file m JOIN document_analysis d ON d.mediaId = m.id ORDER BY 1"
        // Only the app's own scheduling runs from here: the looper's clock moves (WorkManager's delays), the compose clock stays.
        repeat(150) { if (rows(states) != reviewed) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)).also { Thread.sleep(1000) } }
        assertEquals(reviewed, rows(states))
        assertEquals(3, server.documentAi.received().size)
        assertTrue(ShadowToast.showedToast("AI analysis in progress…"))
    }
}
