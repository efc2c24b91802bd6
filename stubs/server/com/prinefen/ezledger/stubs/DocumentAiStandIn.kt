// Stands in for the document AI (ai/analyze-document on ledger-host.example, and the pre-login broker on wp.example) that
// auth/WpDocumentAiApi calls: keeps each request in its PostStore and answers an analysis read from the request itself:
// the local receipt fields come back as the receipt fields (blank ones read from the local text), a receipt when a vendor or an amount is there, and each
// association candidate kept when the local score reaches 50.
package com.prinefen.ezledger.stubs

import org.json.JSONArray
import org.json.JSONObject

class DocumentAiStandIn(private val store: PostStore) {
    fun handle(call: Call) {
        if (call.method != "POST") return call.reply(405, errorBody(405, "method_not_allowed", "POST only"))
        store.store(call)
        val request = call.json()
        // Blank local fields are read from the local text: the first line is the vendor, the last number the amount.
        val text = request.optString("local_text")
        val fields = (request.optJSONObject("local_receipt_fields") ?: JSONObject()).apply {
            if (optString("vendor").isBlank()) put("vendor", text.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty())
            if (optDouble("amount", 0.0) == 0.0) put("amount", Regex("\\d+(\\.\\d+)?").findAll(text).lastOrNull()?.value?.toDouble() ?: 0.0)
        }
        val isReceipt = fields.optString("vendor").isNotBlank() || fields.optDouble("amount", 0.0) > 0.0
        val type = if (isReceipt) "RECEIPT" else request.optString("local_document_type", "UNKNOWN")
        val associations = request.optJSONArray("associations") ?: JSONArray()
        val decisions = JSONArray((0 until associations.length()).map { associations.getJSONObject(it) }.map {
            JSONObject().put("media_id", it.optLong("media_id")).put("role", it.optString("role"))
                .put("action", if (it.optInt("local_score") >= 50) "ATTACH" else "IGNORE").put("keep", it.optInt("local_score") >= 50)
                .put("confidence", it.optInt("local_score")).put("reason", it.optString("local_reason"))
        })
        call.reply(200, JSONObject()
            .put("request_uid", request.optString("request_uid"))
            .put("schema_version", request.optString("schema_version"))
            .put("model", "stand-in")
            .put("is_receipt", isReceipt)
            .put("accounting_relevant", isReceipt)
            .put("confidence", if (isReceipt) 90 else 40)
            .put("needs_manual", !isReceipt)
            .put("document_type", type)
            .put("user_category", request.optString("local_user_category", "OTHER"))
            .put("canonical_account", request.optString("local_canonical_account", "OTHER_EXPENSE"))
            .put("quickbooks_account", request.optString("local_quickbooks_account"))
            .put("receipt_fields", fields)
            .put("association_decisions", decisions)
            .put("analysis_summary", "Read ${request.optString("local_text").length} characters of local text")
            .put("action_plan", JSONObject().put("receipt_action", if (isReceipt) "UPSERT" else "NONE")
                .put("classification", JSONObject().put("document_type", type)))
            .put("usage", JSONObject().put("input_tokens", request.optString("local_text").length / 4)))
    }
}
