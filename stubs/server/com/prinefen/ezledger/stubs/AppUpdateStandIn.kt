// Stands in for the app-update service at ledger-app.example/wp-json/appvendor/v1/app-update
// (BuildConfig.APP_UPDATE_API_URL, for AppUpdateManager): offers the newest file in its folder as the update, its
// name without extension as the version, and serves that file at /files/<name>.
package com.prinefen.ezledger.stubs

import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import org.json.JSONObject

class AppUpdateStandIn(val folder: File) {
    fun handle(call: Call) {
        val newest = folder.listFiles().orEmpty().filter { it.isFile }.maxByOrNull { it.lastModified() }
        val file = File(folder, call.path.removePrefix("/files/"))
        when {
            call.path == "" && newest != null -> {
                val modified = Instant.ofEpochMilli(newest.lastModified())
                call.reply(200, JSONObject()
                    .put("version", newest.nameWithoutExtension)
                    .put("release_date", modified.atZone(ZoneOffset.UTC).toLocalDate().toString())
                    .put("apk_url", "https://ledger-app.example/wp-json/appvendor/v1/app-update/files/${newest.name}")
                    .put("file_name", newest.name)
                    .put("updated_at", modified.toString()))
            }
            call.path.startsWith("/files/") && file.isFile -> call.send(200, file.readBytes(), "application/vnd.android.package-archive")
            else -> call.reply(404, errorBody(404, "no_update", "No update held"))
        }
    }
}
