// Stands in for every outside server the app calls by https URL: one HTTPS server on 127.0.0.1:443 that hands each
// request to the stand-in for its path. The host names reach it through stubs/server/hosts (jdk.net.hosts.file), and
// clients trust its own certificate, stubs/server/stand-in.p12 (javax.net.ssl.trustStore, password "stand-in").
// It reads HTTP/1.1 itself (one request per connection) because the account API sends a header line without a name,
// which com.sun.net.httpserver refuses with 400; such a line is read and ignored.
package com.prinefen.ezledger.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URI
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONObject

class StandInServer(
    val dir: File,
    keyStore: File = File("stubs/server/stand-in.p12"),
    port: Int = 443,
) {
    val account = AccountStandIn()
    val runtimeConfig = RuntimeConfigStandIn(account)
    val runtimeLog = RuntimeLogStandIn(File(dir, "runtime-log"), account)
    val i18n = I18nStandIn(File(dir, "i18n"))
    val receiptSearch = ReceiptSearchAiStandIn()
    val documentAi = PostStore(File(dir, "document-ai"))
    val documentAiAcks = PostStore(File(dir, "document-ai-ack"))
    val reportEmail = PostStore(File(dir, "report-email"))
    val dataSync = PostStore(File(dir, "data-sync"))
    val appUpdate = AppUpdateStandIn(File(dir, "app-update"))

    // First matching prefix wins, so longer prefixes come first.
    private val routes: List<Pair<String, (Call) -> Unit>> = listOf(
        "/wp-json/app/v1/app-users" to account::handle,
        "/wp-json/example/v1/ai/analyze-document" to DocumentAiStandIn(documentAi)::handle,
        "/wp-json/example/v1" to runtimeConfig::handle,
        "/wp-json/ledger/v1/app-runtime-log" to runtimeLog::handle,
        "/wp-json/ledger/v1/i18n" to i18n::handle,
        "/wp-json/ledger/v1/ai/parse-receipt-search" to receiptSearch::handle,
        "/wp-json/ledger/v1/ai/analyze-document" to DocumentAiStandIn(documentAi)::handle,
        "/wp-json/ledger/v1/ai/apply-result" to documentAiAcks::handle,
        "/wp-json/ledger/v1/report-email" to reportEmail::handle,
        "/wp-json/ledger/v1/app-data-sync/upload" to dataSync::handle,
        "/wp-json/appvendor/v1/app-update" to appUpdate::handle,
    )

    private val socket: ServerSocket = run {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        val ssl = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        ssl.serverSocketFactory.createServerSocket(port, 50, InetAddress.getLoopbackAddress())
    }

    fun start(): StandInServer = apply {
        thread(name = "stand-in-accept") {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                thread(name = "stand-in-call") { client.use { serve(it) } }
            }
        }
    }

    fun stop() = socket.close()

    private fun serve(client: Socket) {
        client.soTimeout = 30_000
        val input = client.getInputStream().buffered()
        val (method, target) = readLine(input).split(' ').let { it[0] to URI(it.getOrElse(1) { "/" }) }
        val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
            .map { it.split(':', limit = 2) }
            .filter { it.size == 2 && it[0].isNotBlank() }
            .associate { it[0].trim().lowercase() to it[1].trim() }
        val body = if (headers["transfer-encoding"].equals("chunked", ignoreCase = true)) readChunked(input)
        else input.readNBytes(headers["content-length"]?.toIntOrNull() ?: 0)
        val path = target.path.trimEnd('/')
        val route = routes.firstOrNull { (prefix, _) -> path == prefix || path.startsWith("$prefix/") }
        val call = Call(method, path.removePrefix(route?.first.orEmpty()), target.rawQuery, headers, body, client)
        runCatching { route?.second?.invoke(call) ?: call.reply(404, errorBody(404, "no_route", "No stand-in for $path")) }
            .onFailure { call.reply(500, errorBody(500, "stand_in_failed", it.toString())) }
    }

    // A streamed upload (the data-sync files) comes as chunks: size line in hex, bytes, CRLF; size 0 ends it.
    private fun readChunked(input: InputStream): ByteArray = ByteArrayOutputStream().apply {
        while (true) {
            val size = readLine(input).substringBefore(';').trim().toInt(16)
            if (size == 0) break
            write(input.readNBytes(size))
            readLine(input)
        }
    }.toByteArray()

    private fun readLine(input: InputStream): String {
        val line = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b == -1 || b == '\n'.code) break
            if (b != '\r'.code) line.write(b)
        }
        return line.toString(Charsets.ISO_8859_1)
    }
}

/** One request: its path below the stand-in's prefix, its body and a way to answer. */
class Call(
    val method: String,
    val path: String,
    private val rawQuery: String?,
    private val headers: Map<String, String>,
    val body: ByteArray,
    private val client: Socket,
) {
    val remoteAddress: String get() = client.inetAddress.hostAddress

    fun json(): JSONObject = runCatching { JSONObject(String(body, Charsets.UTF_8)) }.getOrDefault(JSONObject())

    fun query(name: String): String? = rawQuery.orEmpty().split('&')
        .map { it.split('=', limit = 2) }
        .firstOrNull { it[0] == name }
        ?.getOrNull(1)?.let { URLDecoder.decode(it, Charsets.UTF_8) }

    fun bearer(): String = headers["authorization"].orEmpty().removePrefix("Bearer ").trim()

    fun reply(status: Int, json: JSONObject) = send(status, json.toString().toByteArray(), "application/json; charset=utf-8")

    fun send(status: Int, bytes: ByteArray, contentType: String) {
        val head = "HTTP/1.1 $status Stand-in\r\nContent-Type: $contentType\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n"
        client.getOutputStream().apply { write(head.toByteArray(Charsets.ISO_8859_1)); write(bytes); flush() }
    }
}

/** The error body the clients read: message, code and data.status. */
fun errorBody(status: Int, code: String, message: String): JSONObject =
    JSONObject().put("code", code).put("message", message).put("data", JSONObject().put("status", status))

/** Starts every stand-in; argument: the folder they keep their data in (default target/stand-in). */
fun main(args: Array<String>) {
    val dir = File(args.getOrElse(0) { "target/stand-in" })
    StandInServer(dir).start()
    println("Stand-in servers listening on https://127.0.0.1:443, data in ${dir.absolutePath}")
}
