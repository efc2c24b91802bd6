package com.prinefen.ezledger.auth

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object WpDocumentAiApi {
    data class AcknowledgeResult(val accepted: Boolean, val httpStatus: Int, val error: String)

    /**
     * Sends one document to the configured document-AI endpoint and reads its analysis; throws
     * CloudAiHttpException for any non-2xx status.
     */
    suspend fun analyze(
        context: Context,
        sessionToken: String,
        runtime: DocumentAiRuntimeConfig,
        request: CloudDocumentRequest,
    ): CloudDocumentAnalysis = withContext(Dispatchers.IO) {
        val (code, root, retryAfter) = post(context, sessionToken, runtime.endpoint, requestJson(runtime, request).toString(), 15_000, 90_000)
        if (code !in 200..299) {
            throw CloudAiHttpException(code, retryAfter, root.optString("message").ifBlank { "Document AI request failed (HTTP $code)" })
        }
        parseAnalysis(root.optJSONObject("analysis") ?: root, request)
    }

    /** Posts a stored acknowledgement; never throws, a transport error gives httpStatus 0. */
    suspend fun acknowledgePayload(
        context: Context,
        sessionToken: String,
        acknowledgeEndpoint: String,
        payloadJson: String,
    ): AcknowledgeResult = withContext(Dispatchers.IO) {
        runCatching { post(context, sessionToken, acknowledgeEndpoint, payloadJson, 10_000, 20_000) }.fold(
            onSuccess = { (code, root, _) ->
                val accepted = code in 200..299 && root.optBoolean("accepted", root.optBoolean("success", false))
                AcknowledgeResult(accepted, code, if (accepted) "" else root.optString("message").ifBlank { "HTTP $code" })
            },
            onFailure = { AcknowledgeResult(false, 0, it::class.java.simpleName) },
        )
    }

    /** The acknowledgement body for one applied result, keyed by its outbox row. */
    fun acknowledgementPayload(outcome: CloudApplyOutcome, receiptKey: String): String = JSONObject()
        .put("receipt_key", receiptKey)
        .put("schema_version", outcome.schemaVersion)
        .put("request_uid", outcome.requestUid)
        .put("media_uid", outcome.mediaUid)
        .put("relation_number", outcome.relationNumber)
        .put("status", outcome.status)
        .put("queue_action", outcome.queueAction)
        .put("receipt_action", outcome.receiptAction)
        .put("manual_action", outcome.manualAction)
        .put("field_changes_applied", JSONArray(outcome.fieldChangesApplied))
        .put("field_values_applied", JSONObject(outcome.fieldValuesApplied))
        .put("association_ids_attached", JSONArray(outcome.associationIdsAttached))
        .put("association_ids_detached", JSONArray(outcome.associationIdsDetached))
        .put("classification_applied", JSONObject(outcome.classificationApplied))
        .put("locked_sections", JSONArray(outcome.lockedSections))
        .put("association_action_results", JSONArray(outcome.associationActionResults.map {
            JSONObject().put("media_id", it.mediaId).put("requested_action", it.requestedAction).put("status", it.status).put("reason", it.reason)
        }))
        .put("receipt_media_uid", outcome.receiptMediaUid)
        .put("receipt_display_name", outcome.receiptDisplayName)
        .put("confirmed_associations", JSONArray(outcome.confirmedAssociations.map {
            JSONObject().put("media_id", it.mediaId).put("media_uid", it.mediaUid).put("display_name", it.displayName).put("media_kind", it.mediaKind)
        }))
        .put("errors", JSONArray(outcome.errors))
        .toString()

    private fun post(context: Context, token: String, endpoint: String, body: String, connectMs: Int, readMs: Int): Triple<Int, JSONObject, Long> {
        require(endpoint.startsWith("https://", ignoreCase = true)) { "Document AI endpoint unavailable" }
        val conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = connectMs
            readTimeout = readMs
            instanceFollowRedirects = false
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-PrineFen-App-Session", token)
            } else {
                setRequestProperty("X-PrineFen-Prelogin", "1")
                setRequestProperty("X-PrineFen-Prelogin-Mode", "document_ai")
            }
            setRequestProperty("X-EzLedger-Client", "1.30")
            AppDeviceHeaders.apply(context, this)
        }
        try {
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // Only a whole-seconds Retry-After is read; a date form or absent header gives 0.
            return Triple(code, runCatching { JSONObject(raw) }.getOrElse { JSONObject() }, conn.getHeaderField("Retry-After")?.toLongOrNull() ?: 0L)
        } finally {
            conn.disconnect()
        }
    }

    private fun requestJson(runtime: DocumentAiRuntimeConfig, request: CloudDocumentRequest): JSONObject = JSONObject()
        .put("schema_version", runtime.schemaVersion)
        .put("payload_mode", runtime.payloadMode)
        .put("request_uid", request.requestUid)
        .put("parent_request_uid", request.parentRequestUid)
        .put("ai_stage", request.aiStage)
        .put("media_uid", request.mediaUid)
        .put("relation_number", request.relationNumber)
        .put("record_class", request.recordClass)
        .put("media_kind", request.mediaKind)
        .put("mime_type", request.mimeType)
        .put("local_text", request.localText)
        .put("local_document_type", request.localDocumentType)
        .put("local_confidence", request.localConfidence)
        .put("local_user_category", request.localUserCategory)
        .put("local_business_category", request.localBusinessCategory)
        .put("local_content_type", request.localContentType)
        .put("local_canonical_account", request.localCanonicalAccount)
        .put("local_quickbooks_account", request.localQuickBooksAccount)
        .put("local_visual_labels", request.localVisualLabels)
        .put("local_journal_type", request.localJournalType)
        .put("local_watermark_text", request.localWatermarkText)
        .put("local_watermark_tokens", JSONArray(request.localWatermarkTokens))
        .put("local_receipt_fields", fieldsJson(request.localReceiptFields))
        .put("associations", JSONArray(request.associations.map { item ->
            JSONObject().put("media_id", item.mediaId).put("media_uid", item.mediaUid).put("role", item.role)
                .put("media_kind", item.mediaKind).put("local_score", item.localScore).put("local_reason", item.localReason)
                .put("text_excerpt", item.textExcerpt).put("rank", item.rank).put("time_delta_seconds", item.timeDeltaSeconds)
                .put("same_group", item.sameGroup).put("same_directory", item.sameDirectory).put("same_capture_day", item.sameCaptureDay)
                .put("sequence_distance", item.sequenceDistance).put("evidence_hits", item.evidenceHits)
                .put("strong_evidence_hits", item.strongEvidenceHits).put("merchant_evidence_hits", item.merchantEvidenceHits)
                .put("location_evidence_hits", item.locationEvidenceHits).put("candidate_document_type", item.candidateDocumentType)
                .put("candidate_business_category", item.candidateBusinessCategory).put("candidate_content_type", item.candidateContentType)
                .put("candidate_relation_type", item.candidateRelationType).put("candidate_visual_labels", item.candidateVisualLabels)
                .put("gps_distance_meters", item.gpsDistanceMeters).put("same_location", item.sameLocation)
                .put("candidate_cloud_confidence", item.candidateCloudConfidence)
                .put("candidate_vision_image", item.candidateVisionImage?.dataUrl())
        }))
        .put("user_locks", JSONArray(request.userLocks.toNames()))
        .put("missing_critical_fields", JSONArray(request.missingCriticalFields))
        .put("requested_tasks", JSONArray(request.requestedTasks))
        .put("vision_image", request.visionImage?.let {
            JSONObject().put("data_url", it.dataUrl()).put("width", it.width).put("height", it.height)
                .put("byte_count", it.byteCount).put("sha256", it.sha256).put("detail", it.detail)
        })

    private fun fieldsJson(fields: CloudReceiptFields): JSONObject = JSONObject()
        .put("receipt_date", fields.receiptDate).put("vendor", fields.vendor).put("amount", fields.amount)
        .put("currency", fields.currency).put("tax", fields.tax).put("subtotal", fields.subtotal)
        .put("payment_method", fields.paymentMethod).put("card_last4", fields.cardLast4)
        .put("invoice_number", fields.invoiceNumber).put("merchant_address", fields.merchantAddress).put("subject", fields.subject)

    private fun parseFields(json: JSONObject?): CloudReceiptFields = json?.let {
        CloudReceiptFields(
            receiptDate = it.optString("receipt_date"), vendor = it.optString("vendor"), amount = it.optDouble("amount", 0.0),
            currency = it.optString("currency"), tax = it.optDouble("tax", 0.0), subtotal = it.optDouble("subtotal", 0.0),
            paymentMethod = it.optString("payment_method"), cardLast4 = it.optString("card_last4"),
            invoiceNumber = it.optString("invoice_number"), merchantAddress = it.optString("merchant_address"), subject = it.optString("subject"),
        )
    } ?: CloudReceiptFields()

    private fun JSONObject.objects(name: String): List<JSONObject> =
        optJSONArray(name)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } }.orEmpty()

    private fun JSONObject.strings(name: String): List<String> =
        optJSONArray(name)?.let { array -> (0 until array.length()).map { array.optString(it) } }.orEmpty()

    private fun JSONObject.longs(name: String): List<Long> =
        optJSONArray(name)?.let { array -> (0 until array.length()).map { array.optLong(it) } }.orEmpty()

    private fun parseAnalysis(data: JSONObject, request: CloudDocumentRequest): CloudDocumentAnalysis {
        val plan = data.optJSONObject("action_plan") ?: JSONObject()
        val classification = plan.optJSONObject("classification") ?: JSONObject()
        val hint = data.optJSONObject("journal_hint") ?: JSONObject()
        val usage = data.optJSONObject("usage") ?: JSONObject()
        val jev = data.optJSONObject("jev") ?: JSONObject()
        return CloudDocumentAnalysis(
            isReceipt = data.optBoolean("is_receipt"),
            accountingRelevant = data.optBoolean("accounting_relevant"),
            confidence = data.optInt("confidence").coerceIn(0, 100),
            needsManual = data.optBoolean("needs_manual"),
            documentType = data.optString("document_type", "UNKNOWN"),
            userCategory = data.optString("user_category", "OTHER"),
            businessCategoryCode = data.optString("business_category_code"),
            canonicalAccount = data.optString("canonical_account", "OTHER_EXPENSE"),
            quickBooksAccount = data.optString("quickbooks_account", "Other Business Expenses"),
            receiptFields = parseFields(data.optJSONObject("receipt_fields")),
            associationDecisions = data.objects("association_decisions").map {
                CloudAssociationDecision(
                    mediaId = it.optLong("media_id"), role = it.optString("role"), action = it.optString("action"),
                    keep = it.optBoolean("keep"), confidence = it.optInt("confidence"), reason = it.optString("reason"),
                    relationType = it.optString("relation_type", "OTHER"),
                )
            },
            analysisSummary = data.optString("analysis_summary"),
            processingSummary = data.optString("processing_summary"),
            reason = data.optString("reason"),
            model = data.optString("model"),
            // A reply without its own request uid belongs to the request that was sent.
            requestUid = data.optString("request_uid").ifBlank { request.requestUid },
            schemaVersion = data.optString("schema_version"),
            logUid = data.optString("log_uid"),
            relationNumber = data.optString("relation_number").ifBlank { request.relationNumber },
            recordClass = data.optString("record_class").ifBlank { request.recordClass },
            fileType = data.optString("file_type"),
            actionPlan = CloudAppActionPlan(
                schemaVersion = plan.optString("schema_version", "ezledger.ai.document.v14"),
                minimumApplyConfidence = plan.optInt("minimum_apply_confidence", 70),
                minimumAssociationConfidence = plan.optInt("minimum_association_confidence", 70),
                relationNumber = plan.optString("relation_number"),
                recordClass = plan.optString("record_class", "other_manual"),
                physicalFileType = plan.optString("physical_file_type", "OTHER"),
                queueAction = plan.optString("queue_action", "KEEP_CURRENT"),
                receiptAction = plan.optString("receipt_action", "NONE"),
                manualAction = plan.optString("manual_action", "KEEP"),
                fieldUpdates = plan.objects("field_updates").map {
                    CloudFieldUpdate(it.optString("field"), it.optString("before"), it.optString("after"), it.optBoolean("apply"))
                },
                classification = CloudClassificationPlan(
                    documentType = classification.optString("document_type", "OTHER"),
                    userCategory = classification.optString("user_category", "OTHER"),
                    businessCategoryCode = classification.optString("business_category_code"),
                    canonicalAccount = classification.optString("canonical_account", "OTHER_EXPENSE"),
                    quickBooksAccount = classification.optString("quickbooks_account", "Other Business Expenses"),
                ),
                associationActions = plan.objects("association_actions").map {
                    CloudAssociationAction(
                        mediaId = it.optLong("media_id"), role = it.optString("role", "EXISTING"), action = it.optString("action"),
                        confidence = it.optInt("confidence"), reason = it.optString("reason"), relationType = it.optString("relation_type", "OTHER"),
                    )
                },
                lockedSections = plan.strings("locked_sections"),
                reason = plan.optString("reason"),
            ),
            journalHint = CloudJournalHint(
                journalType = hint.optString("journal_type", "UNKNOWN"), eventKey = hint.optString("event_key"),
                eventName = hint.optString("event_name"), eventTime = hint.optString("event_time"),
                cityRegion = hint.optString("city_region"), weather = hint.optString("weather"),
                confidence = hint.optInt("confidence"), reason = hint.optString("reason"),
            ),
            usage = CloudUsage(
                inputTokens = usage.optInt("input_tokens"), cachedInputTokens = usage.optInt("cached_input_tokens"),
                outputTokens = usage.optInt("output_tokens"), totalTokens = usage.optInt("total_tokens"),
                estimatedCost = usage.optDouble("estimated_cost", 0.0), currency = usage.optString("currency", "USD"),
            ),
            jevDecision = CloudJevDecisionLayer(
                used = jev.optBoolean("used"), model = jev.optString("model"), latencyMs = jev.optInt("latency_ms"),
                documentType = jev.optString("document_type"), documentConfidence = jev.optInt("document_confidence"),
                eventType = jev.optString("event_type"), eventConfidence = jev.optInt("event_confidence"),
                watermarkLabels = jev.objects("watermark_labels").map {
                    CloudJevWatermarkLabel(it.optString("value"), it.optString("classification"), it.optInt("confidence"))
                },
            ),
            visionUsed = data.optBoolean("vision_used"),
            visionModel = data.optString("vision_model"),
            visualLabels = data.strings("visual_labels"),
            brandLabels = data.strings("brand_labels"),
            barcodeValues = data.strings("barcode_values"),
            semanticTags = data.strings("semantic_tags"),
            candidateVisionMediaIdsUsed = data.longs("candidate_vision_media_ids_used"),
        )
    }
}
