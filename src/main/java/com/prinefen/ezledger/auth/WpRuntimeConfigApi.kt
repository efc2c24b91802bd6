/*
 * Fetches runtime configuration sections from a server JSON API and keeps each one in an in-memory
 * cache that is reused for ten minutes. Each public suspend method switches to the IO dispatcher,
 * returns its cached value when it is still fresh, and otherwise calls getJson and parses the
 * section it needs. Several responses also carry shared sections, such as the background
 * notification text and the logging switch, which refresh their own caches as a side effect.
 * initialize should run first: until appContext is set, the SharedPreferences fallbacks and
 * RuntimeLoggingPolicy updates are skipped. The document AI and data sync caches also record
 * whether they were fetched with a token, so logged-in and logged-out results are never mixed.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.diagnostics.RuntimeLoggingPolicy
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object WpRuntimeConfigApi {
    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms. Each timestamped cache below is reused only while
     * now minus its stamp is below this and forceRefresh is false.
     */
    private const val CACHE_TTL_MS: Long = 10L * 60L * 1000L
    /**
     * cachedAt, on the next line, is the timestamp for this report email cache, even though its
     * name is generic.
     */
    @Volatile private var cachedReportEmail: ReportEmailRuntimeConfig? = null
    @Volatile private var cachedAt: Long = 0L
    @Volatile private var cachedDocumentAi: DocumentAiRuntimeConfig? = null
    @Volatile private var cachedDocumentAiAt: Long = 0L
    /**
     * Set to whether a token was used for the cached document AI config. After clearCache it is
     * null, which equals neither true nor false, so the next call always fetches.
     */
    @Volatile private var cachedDocumentAiAuthenticated: Boolean? = null
    @Volatile private var cachedLocalPolicy: AppLocalDataRuntimePolicy? = null
    @Volatile private var cachedLocalPolicyAt: Long = 0L
    /**
     * Holds the application context, not an Activity. While it is null, the SharedPreferences
     * reads and writes and the RuntimeLoggingPolicy calls are skipped.
     */
    @Volatile private var appContext: Context? = null
    /**
     * Starts from the built-in defaults, so cachedBackgroundNotifications() has a value before any
     * fetch. It has no timestamp and clearCache does not reset it.
     */
    @Volatile private var cachedBackgroundNotifications: AppBackgroundNotificationRuntimeConfig =
        AppBackgroundNotificationRuntimeConfig()
    @Volatile private var cachedAppDataSync: AppDataSyncRuntimeConfig? = null
    @Volatile private var cachedAppDataSyncAt: Long = 0L
    @Volatile private var cachedAppDataSyncAuthenticated: Boolean? = null
    @Volatile private var cachedRuntimeLogging: AppRuntimeLoggingConfig? = null
    @Volatile private var cachedRuntimeLoggingAt: Long = 0L
    @Volatile private var cachedImportAuth: AppImportAuthRuntimeConfig? = null
    @Volatile private var cachedImportAuthAt: Long = 0L

    /**
     * Stores the application context and restores notification text saved by
     * cacheBackgroundNotifications under the same preference file and keys.
     */
    fun initialize(context: Context) {
        val app = context.applicationContext
        appContext = app
        val defaults = AppBackgroundNotificationRuntimeConfig()
        val prefs = app.getSharedPreferences("ezledger_runtime_text", Context.MODE_PRIVATE)
        // A missing or blank saved value falls back to the default, and the result is cut to 80 or
        // 160 characters. These are the same limits used when text is fetched.
        cachedBackgroundNotifications = AppBackgroundNotificationRuntimeConfig(
            title = prefs.getString("background_title", defaults.title).orEmpty().ifBlank { defaults.title }.take(80),
            localMessage = prefs.getString("background_local", defaults.localMessage).orEmpty().ifBlank { defaults.localMessage }.take(160),
            serverAiMessage = prefs.getString("background_server_ai", defaults.serverAiMessage).orEmpty().ifBlank { defaults.serverAiMessage }.take(160),
        )
    }

    /**
     * Strips any trailing slash and then the /app-users segment, so paths such as /api-config are
     * built on the parent API base.
     */
    private fun apiRoot(): String {
        return "https://wp.example/wp-json/example/v1/app-users".trimEnd('/').removeSuffix("/app-users")
    }

    /**
     * This method never throws for a network or HTTP failure. On any failure it falls back to the
     * switch last saved in RuntimeLoggingPolicy, or to enabled when there is no context.
     */
    suspend fun runtimeLogging(forceRefresh: Boolean = false): AppRuntimeLoggingConfig = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        cachedRuntimeLogging?.takeIf {
            !forceRefresh && now - cachedRuntimeLoggingAt < CACHE_TTL_MS
        }?.let {
            // Even a cache hit pushes the flag to RuntimeLoggingPolicy again, so the stored policy
            // matches the cached value.
            appContext?.let { context ->
                RuntimeLoggingPolicy.update(context, it.enabled)
            }
            return@withContext it
        }
        val context = appContext
        val value = runCatching {
            // Sends an empty token, so getJson adds no auth headers. The same public app_runtime
            // slug is also read by appLocalDataPolicy and the pre-login AI path.
            val response = getJson(apiRoot() + "/api-config?api_slug=app_runtime", sessionToken = "")
            // A missing section or key yields enabled = true.
            AppRuntimeLoggingConfig(response.optJSONObject("app_runtime_logging")?.optBoolean("enabled", true) ?: true)
        }.getOrElse {
            // 拉取失败时沿用本机已保存的日志开关
            AppRuntimeLoggingConfig(context?.let { RuntimeLoggingPolicy.isEnabled(it) } ?: true)
        }
        // The fallback value is cached as well, so after a failed fetch the server is not asked
        // again for ten minutes unless forceRefresh is set.
        cachedRuntimeLogging = value
        cachedRuntimeLoggingAt = now
        context?.let {
            RuntimeLoggingPolicy.update(it, value.enabled)
        }
        value
    }

    /**
     * Uses SharedPreferences as the last known good policy. Any fetch or parse failure returns
     * those stored values, or false and generation 1 when nothing is stored.
     */
    suspend fun importAuthPolicy(forceRefresh: Boolean = false): AppImportAuthRuntimeConfig = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        cachedImportAuth?.takeIf {
            !forceRefresh && now - cachedImportAuthAt < CACHE_TTL_MS
        }?.let { return@withContext it }
        val prefs = appContext?.getSharedPreferences("ezledger_import_auth_policy", Context.MODE_PRIVATE)
        val fallback = AppImportAuthRuntimeConfig(
            forceUserAuth = prefs?.getBoolean("force_user_auth", false) ?: false,
            generation = prefs?.getLong("generation", 1L) ?: 1L,
        )
        val config = runCatching {
            val response = getJson(apiRoot() + "/app-runtime-config/device", sessionToken = "")
            val importAuth = response.optJSONObject("import_auth") ?: JSONObject()
            // A generation below 1 is raised to 1. For example, 0 or -5 becomes 1.
            AppImportAuthRuntimeConfig(
                forceUserAuth = importAuth.optBoolean("force_user_auth", false),
                generation = importAuth.optLong("generation", 1L).coerceAtLeast(1L),
            )
        }.getOrDefault(fallback)
        cachedImportAuth = config
        cachedImportAuthAt = now
        // Writes the result back, so the next fallback starts from it. When the fallback itself
        // was used, the same values are rewritten.
        prefs?.edit()
            ?.putBoolean("force_user_auth", config.forceUserAuth)
            ?.putLong("generation", config.generation)
            ?.apply()
        config
    }

    fun cachedBackgroundNotifications(): AppBackgroundNotificationRuntimeConfig = cachedBackgroundNotifications

    /**
     * This method has no runCatching, so a failed request or non-2xx status propagates to the
     * caller and leaves this cache untouched. A successful call also refreshes the notification
     * text and, when the section is present, the logging cache.
     */
    suspend fun appLocalDataPolicy(forceRefresh: Boolean = false): AppLocalDataRuntimePolicy = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        cachedLocalPolicy?.takeIf {
            !forceRefresh && now - cachedLocalPolicyAt < CACHE_TTL_MS
        }?.let { return@withContext it }
        val response = getJson(apiRoot() + "/api-config?api_slug=app_runtime", sessionToken = "")
        cacheBackgroundNotifications(response)
        // Refreshes the logging cache with the same timestamp, so a runtimeLogging call within the
        // next ten minutes reuses this value without its own request.
        response.optJSONObject("app_runtime_logging")?.let { logging ->
            val config = AppRuntimeLoggingConfig(logging.optBoolean("enabled", true))
            cachedRuntimeLogging = config
            cachedRuntimeLoggingAt = now
            appContext?.let { RuntimeLoggingPolicy.update(it, config.enabled) }
        }
        val policy = response.optJSONObject("app_local_data") ?: JSONObject()
        // Out-of-range values are clamped. The duplicate window is kept within 1..8760 hours, so 0
        // becomes 1 and 10,000 becomes 8,760, and policyVersion is kept at 1 or more.
        AppLocalDataRuntimePolicy(
            clearOnVersionInstall = policy.optBoolean("clear_on_version_install", false),
            clearOnlyNewVersion = policy.optBoolean("clear_only_new_version", true),
            duplicateTimeWindowEnabled = policy.optBoolean("duplicate_time_window_enabled", false),
            duplicateTimeWindowHours = policy.optInt("duplicate_time_window_hours", 48).coerceIn(1, 24 * 365),
            policyVersion = policy.optLong("policy_version", 1L).coerceAtLeast(1L),
            preserveUserInfo = policy.optBoolean("preserve_user_info", true),
            preserveLocaleAndScanRoots = policy.optBoolean("preserve_locale_and_scan_roots", true),
            deletePhysicalFiles = policy.optBoolean("delete_physical_files", false),
            clearRoomBusinessData = policy.optBoolean("clear_room_business_data", true),
            clearRestoreBackupMetadata = policy.optBoolean("clear_restore_backup_metadata", true),
        ).also {
            cachedLocalPolicy = it
            cachedLocalPolicyAt = now
        }
    }

    /**
     * The cache is reused only when the token state (blank or not) matches the state it was
     * fetched with. A request failure propagates to the caller.
     */
    suspend fun appDataSync(token: String, forceRefresh: Boolean = false): AppDataSyncRuntimeConfig = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        val authenticated = token.isNotBlank()
        cachedAppDataSync?.takeIf {
            !forceRefresh && cachedAppDataSyncAuthenticated == authenticated && now - cachedAppDataSyncAt < CACHE_TTL_MS
        }?.let { return@withContext it }
        val response = getJson(apiRoot() + "/api-config?api_slug=app_runtime", token)
        cacheBackgroundNotifications(response)
        parseAppDataSyncRuntimeConfig(response).also {
            cachedAppDataSync = it
            cachedAppDataSyncAt = now
            cachedAppDataSyncAuthenticated = authenticated
        }
    }

    /**
     * Reads the app_data_sync section, or an empty object, so every field falls back to its
     * default.
     */
    internal fun parseAppDataSyncRuntimeConfig(json: JSONObject): AppDataSyncRuntimeConfig {
        val item = json.optJSONObject("app_data_sync") ?: JSONObject()
        // Each type is trimmed and upper-cased, blanks are dropped, and the set removes
        // duplicates. For example, [" pdf", "PDF", ""] becomes {"PDF"}.
        val selectedTypes = buildSet {
            val array = item.optJSONArray("selected_types")
            if (array != null) {
                for (index in 0 until array.length()) {
                    val value = array.optString(index).trim().uppercase()
                    if (value.isNotBlank()) add(value)
                }
            }
        }
        return AppDataSyncRuntimeConfig(
            enabled = item.optBoolean("enabled", false),
            selectedTypes = selectedTypes,
            uploadEndpoint = item.optString("upload_endpoint"),
            maxFileBytes = item.optLong("max_file_bytes", 104_857_600L).coerceAtLeast(1L),
            maxStorageBytes = item.optLong("max_storage_bytes", 314_572_800L).coerceAtLeast(1L),
            silentBackground = item.optBoolean("silent_background", true),
            generation = item.optLong("generation", 1L).coerceAtLeast(1L),
            authMode = item.optString("auth_mode", "app_session"),
            uploadRequiresAppSession = item.optBoolean("upload_requires_app_session", true),
            preLoginRawUploadSupported = item.optBoolean("prelogin_raw_upload_supported", false),
        )
    }

    suspend fun reportEmail(token: String, forceRefresh: Boolean = false): ReportEmailRuntimeConfig = withContext(Dispatchers.IO) {
        // A blank token fails here with IllegalArgumentException and a localized message, before
        // any network call or cache check.
        require(token.isNotBlank()) { I18n.t("error.email_login_required") }
        val now = System.currentTimeMillis()
        cachedReportEmail?.takeIf {
            !forceRefresh && now - cachedAt < CACHE_TTL_MS
        }?.let { return@withContext it }

        val response = getJson(apiRoot() + "/api-config?api_slug=app_report_email", token)
        // slug `app_report_email`：读取 `report_email` 的 enabled/endpoint/auth_mode；附带 `apis` 时可回退读 base_url。
        val section = response.optJSONObject("report_email")
        // The apis registry is searched only for a fallback endpoint. The first entry whose
        // api_slug matches supplies its base_url.
        val apis = response.optJSONArray("apis")
        var registryEndpoint = ""
        run {
            if (apis != null) {
                for (i in 0 until apis.length()) {
                    val item = apis.optJSONObject(i) ?: continue
                    if (item.optString("api_slug") == "app_report_email") {
                        registryEndpoint = item.optString("base_url")
                        break
                    }
                }
            }
        }
        val config = ReportEmailRuntimeConfig(
            enabled = section?.optBoolean("enabled") ?: response.optBoolean("report_email_enabled", false),
            endpoint = (section?.optString("endpoint").orEmpty().ifBlank { registryEndpoint }),
            authMode = section?.optString("auth_mode", "app_session") ?: "app_session",
        )
        require(config.enabled) { I18n.t("error.email_service_disabled") }
        require(config.endpoint.startsWith("https://", ignoreCase = true)) { I18n.t("error.email_config_unavailable") }
        cachedReportEmail = config
        cachedAt = now
        config
    }

    suspend fun documentAi(token: String, forceRefresh: Boolean = false, allowPreLogin: Boolean = false): DocumentAiRuntimeConfig = withContext(Dispatchers.IO) {
        // A blank token is accepted only when allowPreLogin is set.
        if (token.isBlank() && !allowPreLogin) throw IllegalArgumentException("App login required")
        val now = System.currentTimeMillis()
        val authenticated = token.isNotBlank()
        cachedDocumentAi?.takeIf {
            !forceRefresh && cachedDocumentAiAuthenticated == authenticated && now - cachedDocumentAiAt < CACHE_TTL_MS
        }?.let { return@withContext it }
        // The logged-in path reads the app_ai slug, and its errors propagate to the caller. The
        // logged-out path swallows a failed public fetch as null, which makes
        // preLoginDocumentAiRuntimeConfig use its built-in defaults.
        val config = if (authenticated) {
            parseDocumentAiRuntimeConfig(getJson(apiRoot() + "/api-config?api_slug=app_ai", token))
        } else {
            val publicRuntime = runCatching { getJson(apiRoot() + "/api-config?api_slug=app_runtime", "") }.getOrNull()
            preLoginDocumentAiRuntimeConfig(
                publicRuntimeJson = publicRuntime,
                brokerEndpoint = apiRoot() + "/ai/analyze-document",
            )
        }
        cachedDocumentAi = config
        cachedDocumentAiAt = now
        cachedDocumentAiAuthenticated = authenticated
        config
    }

    /**
     * Builds the logged-out config. It starts from the public config when one was fetched,
     * otherwise from built-in defaults, then forces the broker endpoint, clears
     * applyResultEndpoint, turns jev on and audit logging off, and fills blank identity fields.
     */
    internal fun preLoginDocumentAiRuntimeConfig(
        publicRuntimeJson: JSONObject?,
        brokerEndpoint: String,
    ): DocumentAiRuntimeConfig {
        // Fields not named in this fallback constructor, such as jevHealthStatus and
        // visionMaxBytes, take the data class defaults, which are not shown here. That is why the
        // copy below fills blanks with ifBlank.
        val base = publicRuntimeJson?.let { parseDocumentAiRuntimeConfig(it) } ?: DocumentAiRuntimeConfig(
            enabled = true,
            endpoint = "",
            applyResultEndpoint = "",
            selectedApiSlug = "prelogin_broker",
            selectedApiName = "WordPress AI Broker",
            provider = "server_selected",
            model = "",
            payloadMode = "local_metadata_only",
            visionEscalationEnabled = false,
            imageInputEnabled = false,
            candidateImageInputEnabled = false,
            candidateVisionAckRequired = false,
            maxCandidateImages = 0,
            schemaVersion = "ezledger.ai.document.v14",
            auditLogEnabled = false,
            authMode = "prelogin_optional",
            localFirst = true,
        )
        // 未登录时统一走服务端 AI Broker，其余字段沿用公开配置
        return base.copy(
            endpoint = brokerEndpoint,
            applyResultEndpoint = "",
            jevEnabled = true,
            jevHealthStatus = base.jevHealthStatus.ifBlank { "prelogin_unknown" },
            selectedApiSlug = base.selectedApiSlug.ifBlank { "prelogin_broker" },
            selectedApiName = base.selectedApiName.ifBlank { "WordPress AI Broker" },
            provider = base.provider.ifBlank { "server_selected" },
            auditLogEnabled = false,
            authMode = "prelogin_optional",
            localFirst = true,
        )
    }

    /**
     * The historical review block is looked up at the top level first, then inside document_ai,
     * then replaced by an empty object, so it always parses.
     */
    internal fun parseDocumentAiRuntimeConfig(json: JSONObject): DocumentAiRuntimeConfig {
        val section = json.optJSONObject("document_ai")
        val historicalSection = json.optJSONObject("historical_receipt_review")
            ?: section?.optJSONObject("historical_receipt_review")
            ?: JSONObject()
        return DocumentAiRuntimeConfig(
            enabled = section?.optBoolean("enabled") ?: json.optBoolean("cloud_ai_enabled", false),
            endpoint = section?.optString("endpoint").orEmpty(),
            applyResultEndpoint = section?.optString("apply_result_endpoint").orEmpty(),
            jevEnabled = section?.optBoolean("jev_enabled", false) ?: false,
            jevHealthStatus = section?.optString("jev_health_status", "unknown") ?: "unknown",
            selectedApiSlug = section?.optString("selected_api_slug").orEmpty(),
            selectedApiName = section?.optString("selected_api_name").orEmpty(),
            provider = section?.optString("provider").orEmpty(),
            model = section?.optString("model").orEmpty().ifBlank { section?.optString("model_version").orEmpty() }.ifBlank { section?.optString("selected_model").orEmpty() },
            payloadMode = section?.optString("payload_mode", "local_metadata_only") ?: "local_metadata_only",
            rawSourceInAiRequest = section?.optBoolean("raw_source_in_ai_request", false) ?: false,
            visionEscalationEnabled = section?.optBoolean("vision_escalation_enabled", false) ?: false,
            imageInputEnabled = section?.optBoolean("image_input_enabled", false) ?: false,
            candidateImageInputEnabled = section?.optBoolean("candidate_image_input_enabled", false) ?: false,
            candidateVisionAckRequired = section?.optBoolean("candidate_vision_ack_required", false) ?: false,
            maxCandidateImages = (section?.optInt("max_candidate_images", 0) ?: 0).coerceIn(0, 3),
            visionMaxBytes = (section?.optInt("vision_max_bytes", 665_600) ?: 665_600).coerceIn(131_072, 1_048_576),
            schemaVersion = section?.optString("schema_version", "ezledger.ai.document.v14") ?: "ezledger.ai.document.v14",
            auditLogEnabled = section?.optBoolean("audit_log_enabled", true) ?: true,
            authMode = section?.optString("auth_mode", "app_session") ?: "app_session",
            localFirst = section?.optBoolean("local_first", true) ?: true,
            historicalReview = HistoricalReviewRuntimeConfig(
                enabled = historicalSection.optBoolean("enabled", false),
                generation = historicalSection.optLong("generation", 0L).coerceAtLeast(0L),
                aiReady = historicalSection.optBoolean("ai_ready", false),
                scope = historicalSection.optString("scope"),
                pipelineVersion = historicalSection.optInt("pipeline_version", 1).coerceAtLeast(1),
            ),
        )
    }

    /**
     * Returns with no change when the response has no notification section. Otherwise it trims
     * each field, replaces blanks with defaults, truncates, updates memory, and saves the text
     * under the keys initialize reads.
     */
    private fun cacheBackgroundNotifications(response: JSONObject) {
        val section = response.optJSONObject("app_background_notifications") ?: return
        val defaults = AppBackgroundNotificationRuntimeConfig()
        val value = AppBackgroundNotificationRuntimeConfig(
            title = section.optString("title").trim().ifBlank { defaults.title }.take(80),
            localMessage = section.optString("local_message").trim().ifBlank { defaults.localMessage }.take(160),
            serverAiMessage = section.optString("server_ai_message").trim().ifBlank { defaults.serverAiMessage }.take(160),
        )
        cachedBackgroundNotifications = value
        appContext?.getSharedPreferences("ezledger_runtime_text", Context.MODE_PRIVATE)
            ?.edit()
            ?.putString("background_title", value.title)
            ?.putString("background_local", value.localMessage)
            ?.putString("background_server_ai", value.serverAiMessage)
            ?.apply()
    }

    /**
     * Sends a GET and returns the parsed body for any 2xx status. Any other status throws
     * IllegalStateException, and the connection is closed either way.
     */
    private fun getJson(endpoint: String, sessionToken: String): JSONObject {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 15_000
        connection.readTimeout = 25_000
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        // An empty or blank token means an anonymous request. A real token is sent both as a
        // Bearer Authorization header and as a session header.
        if (sessionToken.isNotBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $sessionToken")
            connection.setRequestProperty("X-Example-App-Session", sessionToken)
        }
        connection.setRequestProperty("X-EzLedger-Client", "1.30")
        try {
            val statusCode = connection.responseCode
            // For non-2xx responses the error stream is read so the server message can be shown. A
            // null stream becomes an empty string.
            val body = (if (statusCode in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use { it.readText() }
                .orEmpty()
            // A body that is not a JSON object becomes an empty object. A 2xx response with such a
            // body therefore leads callers to their field defaults instead of throwing.
            val json = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
            if (statusCode !in 200..299) {
                // The message falls back from top-level message, to data.message, to a generic
                // text. For example, a 503 with no body gives "Runtime config failed (HTTP 503)".
                val message = json.optString("message").ifBlank { json.optJSONObject("data")?.optString("message").orEmpty() }
                    .ifBlank { "Runtime config failed (HTTP $statusCode)" }
                throw IllegalStateException(message)
            }
            return json
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Resets every timestamped cache and both token-state flags, so the next call to each fetcher
     * goes to the network. The background notification text, its saved preferences, the import
     * auth preferences and appContext are kept.
     */
    fun clearCache() {
        cachedReportEmail = null
        cachedAt = 0L
        cachedDocumentAi = null
        cachedDocumentAiAt = 0L
        cachedDocumentAiAuthenticated = null
        cachedLocalPolicy = null
        cachedLocalPolicyAt = 0L
        cachedAppDataSync = null
        cachedAppDataSyncAt = 0L
        cachedAppDataSyncAuthenticated = null
        cachedRuntimeLogging = null
        cachedRuntimeLoggingAt = 0L
        cachedImportAuth = null
        cachedImportAuthAt = 0L
    }
}
