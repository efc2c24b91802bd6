/*
 * Fetches translations over HTTP and turns the JSON into a language pack or a list of dynamic
 * translations. Both public functions normalize the language code and build a path. They call the
 * shared private get, which runs on the IO dispatcher and throws on a non-2xx status, then walk
 * the keys of one nested object, dropping unusable entries.
 */
package com.prinefen.ezledger.auth

import com.prinefen.ezledger.core.i18n.AppLocales
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AppI18nApi {
    suspend fun fetchPack(languageCode: String): RemoteLanguagePack {
        val locale = AppLocales.normalizeLanguage(languageCode)
        // Hyphens are escaped in the path segment, so a code such as "zh-TW" requests
        // "/pack/zh%2DTW".
        val response = get("/pack/${locale.replace("-", "%2D")}")
        val stringsJson = response.optJSONObject("strings") ?: JSONObject()
        val strings = linkedMapOf<String, String>()
        val keys = stringsJson.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = stringsJson.optString(key)
            // Keys whose value is blank are left out of the map.
            if (value.isNotBlank()) {
                strings[key] = value
            }
        }
        // The language falls back to the normalized locale, and the version to 11, when the
        // response omits them.
        return RemoteLanguagePack(
            languageCode = response.optString("language", locale),
            version = response.optInt("version", 11),
            strings = strings
        )
    }

    suspend fun fetchDynamic(languageCode: String): List<RemoteDynamicTranslation> {
        val locale = AppLocales.normalizeLanguage(languageCode)
        val response = get("/dynamic/${locale.replace("-", "%2D")}")
        val items = response.optJSONObject("items") ?: JSONObject()
        val list = mutableListOf<RemoteDynamicTranslation>()
        val keys = items.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val item = items.optJSONObject(key) ?: continue
            // Without explicit fields, the key is split at its last dot: "ledger.category.food"
            // gives namespace "ledger.category" and code "food". A dotless key gives "general" and
            // an empty code.
            val namespace = item.optString("namespace").ifBlank { key.substringBeforeLast('.', "general") }
            val businessCode = item.optString("business_code")
                .ifBlank { item.optString("code").ifBlank { key.substringAfterLast('.', "") } }
            val name = item.optString("name")
            val description = item.optString("description")
            // Items lacking a code or a name are dropped, so a dotless key with no code fields is
            // skipped.
            if (businessCode.isNotBlank() && name.isNotBlank()) {
                list += RemoteDynamicTranslation(key, namespace, businessCode, name, description)
            }
        }
        return list
    }

    private suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed so each path joins with a single slash.
        val endpoint = "https://i18n-host.example/wp-json/ledger/v1/i18n".trimEnd('/')
        val connection = (URL(endpoint + path).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            doInput = true
        }
        try {
            val code = connection.responseCode
            // The error stream may be null; the text is then empty, and use closes the reader
            // after reading.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() } ?: ""
            // Unparseable bodies fall back to an empty object.
            val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
            // The status is checked only after the body is read; any failure becomes a message
            // such as "i18n_http_404".
            if (code !in 200..299) {
                throw IllegalStateException("i18n_http_$code")
            }
            json
        } finally {
            // The connection is released on both success and exception.
            connection.disconnect()
        }
    }
}
