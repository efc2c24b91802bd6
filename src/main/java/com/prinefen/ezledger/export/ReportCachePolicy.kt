/*
 * Decides whether an existing PDF can be reused by keeping a SHA-256 signature of its inputs in a
 * hidden sidecar file beside it. Callers compare a fresh signature through isReusable and record
 * it with markReusable after writing.
 */
package com.prinefen.ezledger.export

import java.io.File
import java.security.MessageDigest

object ReportCachePolicy {
    private const val SCHEMA_VERSION = 1

    fun signature(vararg parts: Any?): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("ezledger-report-cache-v$SCHEMA_VERSION\n".toByteArray())
        parts.forEach { part ->
            digest.update((part?.toString() ?: "<null>").toByteArray())
            digest.update('\n'.code.toByte())
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun isReusable(pdf: File, signature: String): Boolean =
        pdf.isFile &&
                pdf.length() >= 512L &&
                sidecar(pdf).let { file -> file.isFile && runCatching {
                    file.readText().trim() == signature
                }.getOrDefault(false) }

    fun markReusable(pdf: File, signature: String) {
        if (!pdf.isFile || pdf.length() <= 0L) return
        runCatching { sidecar(pdf).writeText(signature) }
    }

    fun invalidate(pdf: File) {
        runCatching { sidecar(pdf).delete() }
    }

    fun cleanCandidates(dir: File, prefix: String) {
        dir.listFiles()
            ?.filter { it.name.startsWith(prefix) && it.name.contains("_candidate_") }
            ?.forEach { runCatching { it.delete() } }
    }

    private fun sidecar(pdf: File): File = File(pdf.parentFile, ".${pdf.name}.sha256")
}
