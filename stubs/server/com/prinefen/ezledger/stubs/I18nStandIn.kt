// Stands in for the language service at i18n-host.example/wp-json/ledger/v1/i18n (auth/AppI18nApi): serves the
// language packs and dynamic translations held in its folder, pack/<language>.json ({version, strings}) and
// dynamic/<language>.json ({items}); a language it does not hold answers 404.
package com.prinefen.ezledger.stubs

import java.io.File
import org.json.JSONObject

class I18nStandIn(val folder: File) {
    fun handle(call: Call) {
        val parts = call.path.trim('/').split('/')
        val file = File(folder, "${parts.first()}/${parts.last()}.json")
        if (call.method != "GET" || parts.size != 2 || parts[0] !in setOf("pack", "dynamic") || !file.isFile) {
            return call.reply(404, errorBody(404, "no_pack", "No ${parts.first()} for ${parts.last()}"))
        }
        val held = JSONObject(file.readText())
        call.reply(200, if (parts[0] == "pack") held.put("language", parts[1]) else held)
    }
}
