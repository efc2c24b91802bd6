/*
 * Holds the app's translation strings and active locale settings. Each language's strings are
 * merged from bundled assets, downloaded pack files and in-memory additions. install must run
 * before use, t and installRemotePack. use switches the locale, t resolves keys with zh-CN as the
 * fallback, and installRemotePack or mergeRemoteTranslations change the strings. Compose state
 * read inside t makes callers recompose when the locale or any translation source changes.
 */
package com.prinefen.ezledger.core.i18n

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object I18n {
    private lateinit var appContext: Context
    private val packCache = ConcurrentHashMap<String, Map<String, String>>()
    /**
     * Strings added at runtime by mergeRemoteTranslations, kept only in memory; t checks these
     * before any pack.
     */
    private val remoteCache = ConcurrentHashMap<String, MutableMap<String, String>>()
    private val _locale = MutableStateFlow(AppLocaleSettings())
    val locale: StateFlow<AppLocaleSettings> = _locale.asStateFlow()

    /**
     * Compose-observable copies of the locale and a change counter; t reads both, so composables
     * that call it recompose when either changes.
     */
    private var composeLocale by mutableStateOf(AppLocaleSettings())
    private var composeRevision by mutableStateOf(0)

    fun install(context: Context) {
        // Only the first context is kept; later calls just make sure the zh-CN fallback pack is
        // loaded.
        if (!::appContext.isInitialized) {
            appContext = context.applicationContext
        }
        loadPack("zh-CN")
    }

    fun use(settings: AppLocaleSettings) {
        ensureInstalled()
        // Codes are normalized and a pack version below 11 is raised to 11 before the settings are
        // compared or stored.
        val normalized = settings.copy(
            languageCode = AppLocales.normalizeLanguage(settings.languageCode),
            regionCode = AppLocales.normalizeRegion(settings.regionCode),
            languagePackVersion = settings.languagePackVersion.coerceAtLeast(11)
        )
        loadPack(normalized.languageCode)
        // Day boundaries and parsed dates (Calendar, SimpleDateFormat, ZoneId.systemDefault()) follow the app's zone, as its labels do.
        TimeZone.setDefault(TimeZone.getTimeZone(normalized.timeZoneId))
        if (composeLocale != normalized) {
            composeLocale = normalized
            _locale.value = normalized
        } else if (_locale.value != normalized) {
            _locale.value = normalized
        }
    }

    fun t(key: String, vararg args: Pair<String, Any?>): String {
        ensureInstalled()
        val languageCode = composeLocale.languageCode
        // Read so that callers recompose when translations change.
        composeRevision
        // Lookup order for language "en": runtime "en" strings, the "en" pack, runtime "zh-CN"
        // strings, the "zh-CN" pack, then the key itself.
        val template = remoteCache[languageCode]?.get(key)
            ?: loadPack(languageCode)[key]
            ?: remoteCache["zh-CN"]?.get(key)
            ?: loadPack("zh-CN")[key]
            ?: key
        if (args.isEmpty()) return template
        var value = template
        // Each "{name}" placeholder is replaced by its argument; a null argument becomes empty, so
        // "Hi {name}" with name to null gives "Hi ".
        for ((name, raw) in args) {
            value = value.replace("{$name}", raw?.toString().orEmpty())
        }
        return value
    }

    fun localeSettings(): AppLocaleSettings = composeLocale

    private fun ensureInstalled() {
        check(::appContext.isInitialized) {
            "I18n.install(context) must be called before translation lookup."
        }
    }

    private fun loadPack(languageCode: String): Map<String, String> {
        return packCache.getOrPut(languageCode) {
            val bundled = runCatching {
                appContext.assets.open("i18n/$languageCode.json")
                    .bufferedReader(Charsets.UTF_8)
                    .use { JSONObject(it.readText()) }
            }.getOrElse {
                // A missing or unreadable bundled asset makes this code share the zh-CN map; zh-CN
                // itself falls back to an empty object.
                if (languageCode != "zh-CN") {
                    return@getOrPut loadPack("zh-CN")
                }
                JSONObject()
            }
            val cached = File(appContext.filesDir, "i18n/$languageCode.json")
            val cachedVersion = runCatching {
                File(appContext.filesDir, "i18n/$languageCode.version").readText().trim().toInt()
            }.getOrDefault(0)
            // A downloaded pack is read only when its version file holds 11 or more; a missing or
            // unparsable version counts as 0.
            val remote = if (cached.isFile && cachedVersion >= 11) {
                runCatching { JSONObject(cached.readText(Charsets.UTF_8)) }.getOrNull()
            } else {
                null
            }
            // Downloaded values are put after bundled ones, so they win on the same key; blank
            // values from either source are dropped.
            buildMap {
                bundled.keys().forEach { key ->
                    val value = bundled.optString(key, "")
                    if (value.isNotBlank()) put(key, value)
                }
                remote?.keys()?.forEach { key ->
                    val value = remote.optString(key, "")
                    if (value.isNotBlank()) put(key, value)
                }
            }
        }
    }

    fun installRemotePack(languageCode: String, version: Int, values: Map<String, String>): Boolean {
        ensureInstalled()
        val normalized = AppLocales.normalizeLanguage(languageCode)
        if (values.isEmpty() || version < 11) return false
        return runCatching {
            val directory = File(appContext.filesDir, "i18n").apply { if (!exists()) mkdirs() }
            val target = File(directory, "$normalized.json")
            // The pack is written to a .part file and renamed onto the target, with
            // copy-and-delete used when the rename fails.
            val temp = File(directory, "$normalized.json.part")
            val json = JSONObject()
            values.forEach { (key, value) -> if (key.isNotBlank() && value.isNotBlank()) json.put(key, value) }
            temp.writeText(json.toString(), Charsets.UTF_8)
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            // The version is written after the pack, and loadPack needs both before it reads the
            // file.
            File(directory, "$normalized.version").writeText(version.toString(), Charsets.UTF_8)
            // Dropping the cached map forces a rebuild from disk, and the revision bump then
            // recomposes callers of t; any exception along the way yields false.
            packCache.remove(normalized)
            loadPack(normalized)
            composeRevision += 1
            true
        }.getOrDefault(false)
    }

    fun installedRemoteVersion(languageCode: String): Int {
        ensureInstalled()
        val normalized = AppLocales.normalizeLanguage(languageCode)
        return runCatching {
            File(appContext.filesDir, "i18n/$normalized.version").readText().trim().toInt()
        }.getOrDefault(0)
    }

    fun mergeRemoteTranslations(languageCode: String, values: Map<String, String>) {
        val normalized = AppLocales.normalizeLanguage(languageCode)
        val merged = remoteCache.getOrPut(normalized) { ConcurrentHashMap() }
        // Blank values are skipped, and the revision moves only when something was added, so an
        // empty update causes no recomposition.
        val filtered = values.filterValues { it.isNotBlank() }
        if (filtered.isNotEmpty()) {
            merged.putAll(filtered)
            composeRevision += 1
        }
    }
}
