// Stands in for the runtime log service at ledger.example/wp-json/ledger/v1/app-runtime-log (auth/AppRuntimeLogApi):
// stores every snapshot it is sent as a JSON file in its folder (received() reads them back) and answers with that
// folder's disk figures and the ids of the rule corrections it took. The account upload needs a signed-in token;
// /device takes device-scoped snapshots without one.
package com.prinefen.ezledger.stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class RuntimeLogStandIn(private val folder: File, private val account: AccountStandIn) {
    @Synchronized
    fun handle(call: Call) {
        if (call.method != "POST" || call.path !in setOf("", "/device")) {
            return call.reply(404, errorBody(404, "rest_no_route", "No route"))
        }
        if (call.path == "" && account.userFor(call.bearer()) == null) {
            return call.reply(401, errorBody(401, "NO_SESSION", "Sign in first"))
        }
        val payload = call.json()
        folder.mkdirs()
        val file = File(folder, "%05d%s.json".format(folder.list().orEmpty().size + 1, call.path.replace('/', '-')))
        file.writeText(payload.toString())
        val corrections = payload.optJSONArray("rule_corrections") ?: JSONArray()
        val acks = (0 until corrections.length()).map { corrections.optJSONObject(it)?.optString("id") ?: corrections.optString(it) }
        call.reply(200, JSONObject()
            .put("success", true)
            .put("code", "STORED")
            .put("message", file.name)
            .put("server_disk", JSONObject()
                .put("free_bytes", folder.usableSpace)
                .put("total_bytes", folder.totalSpace)
                .put("used_percent", 100.0 * (folder.totalSpace - folder.usableSpace) / folder.totalSpace.coerceAtLeast(1)))
            .put("rule_corrections_ack", JSONArray(acks.filter { it.isNotBlank() })))
    }

    fun received(): List<JSONObject> = folder.listFiles().orEmpty().sorted().map { JSONObject(it.readText()) }
}
