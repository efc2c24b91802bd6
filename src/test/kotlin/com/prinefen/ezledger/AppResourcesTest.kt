package com.prinefen.ezledger

import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = EzLedgerApplication::class)
class AppResourcesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun manifestResourcesAndAssetsAreRead() {
        assertTrue(app is EzLedgerApplication)
        assertEquals("EzLedger", app.getString(R.string.app_name))
        assertEquals(0xFF7A431B.toInt(), app.getColor(R.color.brand_brown))
        val theme = app.resources.newTheme().apply { applyStyle(R.style.Theme_EzLedger, true) }
        val primary = theme.obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary))
        assertEquals(app.getColor(R.color.brand_brown), primary.getColor(0, 0))
        primary.recycle()
        assertEquals(R.xml.file_paths, app.packageManager.getProviderInfo(
            android.content.ComponentName(app, androidx.core.content.FileProvider::class.java), 128
        ).metaData.getInt("android.support.FILE_PROVIDER_PATHS"))

        EzLedgerRuleConfig.initialize(app)
        assertEquals("LOADED", EzLedgerRuleConfig.loadStatus().state)
        assertEquals("factory-0.3.5.0", EzLedgerRuleConfig.current().configVersion)
    }

    @Test
    fun i18nReadsEachLanguagePackWithPlaceholdersAndFallsBackToChinese() {
        I18n.install(app)
        I18n.use(AppLocaleSettings(languageCode = "en-US"))
        assertEquals(
            "Version 1.31 (2026-12-01) is available. Update now?",
            I18n.t("update.available.message", "version" to "1.31", "date" to "2026-12-01")
        )
        I18n.mergeRemoteTranslations("zh-CN", mapOf("remote.only" to "仅中文 {n}"))
        assertEquals("仅中文 3", I18n.t("remote.only", "n" to 3))
        assertEquals("no.such.key", I18n.t("no.such.key"))

        I18n.use(AppLocaleSettings(languageCode = "ZH-cn"))
        assertEquals("新版本 1.31（x）已发布，是否现在更新？", I18n.t("update.available.message", "version" to "1.31", "date" to "x"))
        // An unknown language code normalizes to the first language, zh-CN.
        I18n.use(AppLocaleSettings(languageCode = "fr-FR"))
        assertEquals("zh-CN", I18n.localeSettings().languageCode)
    }
}
