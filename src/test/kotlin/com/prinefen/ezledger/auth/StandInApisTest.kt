package com.prinefen.ezledger.auth

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.stubs.StandInServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StandInApisTest {
    private val server = StandInServer(Files.createTempDirectory("stand-in").toFile())
    private val context get() = RuntimeEnvironment.getApplication()

    @Before fun start() {
        server.start()
        WpRuntimeConfigApi.clearCache()
    }
    @After fun stop() = server.stop()

    private fun signIn(): String = runBlocking {
        AppAuthApi.register(RegistrationRequest("bo", "pw", "Bo", "Ng", "", "bo@example.org"), AppLocaleSettings()).token
    }

    @Test fun runtimeConfigPointsAtStandIns() = runBlocking {
        assertFalse(runCatching { WpRuntimeConfigApi.documentAi("not-a-session") }.isSuccess)
        val token = signIn()
        val documentAi = WpRuntimeConfigApi.documentAi(token)
        assertTrue(documentAi.enabled && documentAi.historicalReview.aiReady)
        assertTrue(documentAi.applyResultEndpoint.startsWith("https://ledger-host.example/"))
        assertTrue(WpRuntimeConfigApi.documentAi("", allowPreLogin = true).endpoint.endsWith("/ai/analyze-document"))
        assertTrue(WpRuntimeConfigApi.reportEmail(token).endpoint.startsWith("https://ledger.example/"))
        assertEquals(setOf("RECEIPT", "DOCUMENT"), WpRuntimeConfigApi.appDataSync(token).selectedTypes)
        assertTrue(WpRuntimeConfigApi.appLocalDataPolicy().duplicateTimeWindowEnabled)
        assertEquals("Background processing", WpRuntimeConfigApi.cachedBackgroundNotifications().title)
        assertEquals(1L, WpRuntimeConfigApi.importAuthPolicy().generation)
    }

    @Test fun runtimeLogIsStored() = runBlocking {
        val payload = JSONObject().put("schema_version", "1").put("rule_corrections", JSONArray().put(JSONObject().put("id", "r1")))
        assertEquals("NO_TOKEN", AppRuntimeLogApi.submit(context, "", payload).code)
        val result = AppRuntimeLogApi.submit(context, signIn(), payload)
        assertTrue(result.success)
        assertEquals(listOf("r1"), result.ruleCorrectionAck)
        assertTrue(AppRuntimeLogApi.submitDevice(context, payload.put("token", "secret")).success)
        val stored = server.runtimeLog.received()
        assertEquals(2, stored.size)
        assertEquals("<redacted>", stored[1].getString("token"))
        assertFalse(stored[1].has("rule_corrections"))
    }

    @Test fun languagePacksAndReceiptSearch() = runBlocking {
        File(server.i18n.folder, "pack").mkdirs()
        File(server.i18n.folder, "pack/en-US.json").writeText("""{"version":12,"strings":{"a":"Apple","b":""}}""")
        File(server.i18n.folder, "dynamic").mkdirs()
        File(server.i18n.folder, "dynamic/en-US.json").writeText("""{"items":{"category.food":{"name":"Food"}}}""")
        assertEquals(RemoteLanguagePack("en-US", 12, mapOf("a" to "Apple")), AppI18nApi.fetchPack("en-US"))
        assertEquals("food", AppI18nApi.fetchDynamic("en-US").single().businessCode)
        assertFalse(runCatching { AppI18nApi.fetchPack("zh-TW") }.isSuccess)

        val criteria = WpReceiptSearchAiApi.parse(context, "", "coffee at Luigi 12.50 2026-01-01 2026-01-31", "en-US", "UTC", "2026-02-01T00:00:00Z")
        assertEquals("Luigi", criteria.vendor)
        assertEquals("coffee", criteria.keywords)
        assertEquals("2026-01-31", criteria.toDateIso)
        assertEquals(12.5, criteria.maxAmount!!, 0.0)
        assertEquals("AI", criteria.source)
    }
}
