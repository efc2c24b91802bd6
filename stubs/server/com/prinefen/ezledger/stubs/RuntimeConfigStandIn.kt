// Stands in for the runtime configuration service at wp.example/wp-json/example/v1 (auth/WpRuntimeConfigApi): serves
// the configuration it holds by api_slug (GET /api-config?api_slug=…) and the device section
// (GET /app-runtime-config/device). Every endpoint it names is on these stand-ins. The slugs bound to an account
// (app_ai, app_report_email) need a token signed in at the account stand-in.
package com.prinefen.ezledger.stubs

import org.json.JSONArray
import org.json.JSONObject

class RuntimeConfigStandIn(private val account: AccountStandIn) {
    /** The held configuration, by api_slug; "device" is the device section. */
    val config: MutableMap<String, JSONObject> = mutableMapOf(
        "app_runtime" to JSONObject()
            .put("cloud_ai_enabled", true)
            .put("app_runtime_logging", JSONObject().put("enabled", true))
            .put("app_local_data", JSONObject().put("policy_version", 1).put("duplicate_time_window_enabled", true))
            .put("app_background_notifications", JSONObject()
                .put("title", "Background processing")
                .put("local_message", "Working through files on this device")
                .put("server_ai_message", "Waiting for the server AI"))
            .put("app_data_sync", JSONObject()
                .put("enabled", true)
                .put("selected_types", JSONArray(listOf("RECEIPT", "DOCUMENT")))
                .put("upload_endpoint", "https://ledger.example/wp-json/ledger/v1/app-data-sync/upload")),
        "app_ai" to JSONObject()
            .put("document_ai", JSONObject()
                .put("enabled", true)
                .put("endpoint", "https://ledger-host.example/wp-json/ledger/v1/ai/analyze-document")
                .put("apply_result_endpoint", "https://ledger-host.example/wp-json/ledger/v1/ai/apply-result")
                .put("provider", "stand-in"))
            .put("historical_receipt_review", JSONObject().put("enabled", true).put("generation", 1).put("ai_ready", true)),
        "app_report_email" to JSONObject()
            .put("report_email", JSONObject()
                .put("enabled", true)
                .put("endpoint", "https://ledger.example/wp-json/ledger/v1/report-email")),
        "device" to JSONObject().put("import_auth", JSONObject().put("force_user_auth", false).put("generation", 1)),
    )

    fun handle(call: Call) {
        val slug = when (call.path) {
            "/api-config" -> call.query("api_slug").orEmpty()
            "/app-runtime-config/device" -> "device"
            else -> ""
        }
        val section = config[slug] ?: return call.reply(404, errorBody(404, "unknown_api", "No configuration for '$slug'"))
        if (slug in setOf("app_ai", "app_report_email") && account.userFor(call.bearer()) == null) {
            return call.reply(401, errorBody(401, "not_logged_in", "Sign in first"))
        }
        call.reply(200, section)
    }
}
