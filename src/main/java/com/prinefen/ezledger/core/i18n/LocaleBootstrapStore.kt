/*
 * Saves and restores the locale settings as one JSON file in a bootstrap directory under the app's
 * files dir. read returns null for a missing, unreadable or unselected entry, and write swallows
 * any failure.
 */
package com.prinefen.ezledger.core.i18n

import android.content.Context
import java.io.File
import kotlin.text.Charsets
import org.json.JSONObject

object LocaleBootstrapStore {
    private const val FILE_NAME = "locale_settings_v1.json"
    private const val DIRECTORY = "bootstrap"

    fun read(context: Context): AppLocaleSettings? = runCatching {
        // With create false the path is returned without touching disk, and a missing file yields
        // null.
        val file = file(context, create = false)?.takeIf { it.isFile } ?: return@runCatching null
        val json = JSONObject(file.readText(Charsets.UTF_8))
        // Absent fields take the defaults shown, and settings whose selected flag is false are
        // treated as if nothing were saved.
        AppLocaleSettings(
            languageCode = AppLocales.normalizeLanguage(json.optString("languageCode", "zh-CN")),
            regionCode = AppLocales.normalizeRegion(json.optString("regionCode", "US")),
            timeZoneId = json.optString("timeZoneId", "America/Chicago"),
            ocrLanguageMode = json.optString("ocrLanguageMode", "auto"),
            selected = json.optBoolean("selected", false),
            languagePackVersion = json.optInt("languagePackVersion", 11)
        ).takeIf { it.selected }
    }.getOrNull()

    fun write(context: Context, settings: AppLocaleSettings) {
        runCatching {
            val file = file(context, create = true) ?: return@runCatching
            // The JSON goes to a .part sibling that is renamed over the file, with copy-and-delete
            // as the fallback when renaming fails.
            val temp = File(file.parentFile, "${file.name}.part")
            temp.writeText(
                JSONObject()
                    .put("languageCode", settings.languageCode)
                    .put("regionCode", settings.regionCode)
                    .put("timeZoneId", settings.timeZoneId)
                    .put("ocrLanguageMode", settings.ocrLanguageMode)
                    .put("selected", settings.selected)
                    .put("languagePackVersion", settings.languagePackVersion)
                    .toString(),
                Charsets.UTF_8
            )
            if (!temp.renameTo(file)) {
                temp.copyTo(file, overwrite = true)
                temp.delete()
            }
        }
    }

    private fun file(context: Context, create: Boolean): File? {
        val directory = File(context.filesDir, DIRECTORY)
        // Returns null only when the directory is needed, absent and cannot be created; write then
        // does nothing.
        if (create && !directory.exists() && !directory.mkdirs()) return null
        return File(directory, FILE_NAME)
    }
}
