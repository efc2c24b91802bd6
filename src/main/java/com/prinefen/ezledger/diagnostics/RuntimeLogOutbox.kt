/*
 * Keeps diagnostic JSON payloads as separate files in an app-private directory, so they can be
 * read back oldest first, removed by report id, counted and wiped. save writes each payload
 * through a temporary file and then trims the directory to the newest 48 by modification time;
 * oldest, stats and countBySessionPhase only read. File names take the form
 * "<recorded_at>_<uid>.json": oldest sorts on the part before the first underscore, and
 * removeReport matches on the suffix.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context
import java.io.File
import org.json.JSONObject

object RuntimeLogOutbox {
    private const val DIR = "runtime-log-outbox"
    private const val MAX_FILES = 48

    /**
     * Any exception along the way makes the result false instead of propagating.
     */
    fun save(context: Context, payload: JSONObject): Boolean = runCatching {
        val dir = File(context.filesDir, DIR).apply { mkdirs() }
        // A blank or missing report_uid falls back to the current millis, and unsafe characters
        // become underscores; for example "a/b c" becomes "a_b_c".
        val uid = payload.optString("report_uid").ifBlank { System.currentTimeMillis().toString() }
            .replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        val target = File(dir, "${payload.optLong("recorded_at", System.currentTimeMillis())}_$uid.json")
        // If a file with the same name already exists, it is kept unchanged, yet trim still runs
        // and true is returned.
        if (!target.exists()) {
            val temporary = File(dir, "${target.name}.tmp")
            temporary.writeText(payload.toString(), Charsets.UTF_8)
            // When the rename fails, the contents are copied into the target and the temporary
            // file is removed.
            if (!temporary.renameTo(target)) {
                target.writeText(temporary.readText(Charsets.UTF_8), Charsets.UTF_8)
                temporary.delete()
            }
        }
        trim(dir)
        true
    }.getOrDefault(false)

    fun oldest(context: Context, limit: Int = 3): List<Pair<File, JSONObject>> {
        val dir = File(context.filesDir, DIR)
        if (!dir.exists()) return emptyList()
        // The limit is clamped to 1..10, and unreadable or invalid files are dropped after take,
        // so fewer than limit pairs may come back. Names without a numeric prefix sort by
        // lastModified instead.
        return dir.listFiles()
            .orEmpty()
            .filter { it.isFile && it.extension.equals("json", ignoreCase = true) }
            .sortedBy { file -> file.name.substringBefore('_').toLongOrNull() ?: file.lastModified() }
            .take(limit.coerceIn(1, 10))
            .mapNotNull { file ->
                runCatching { file to JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull()
            }
    }

    fun removeReport(context: Context, uid: String) {
        // Applies the same character replacement as save, so a raw uid matches the file name that
        // save produced.
        val safe = uid.replace(Regex("""[^A-Za-z0-9._-]"""), "_")
        if (safe.isBlank()) return
        File(context.filesDir, DIR).listFiles().orEmpty()
            .filter { it.isFile && it.name.endsWith("_$safe.json") }
            .forEach { delete(it) }
    }

    fun delete(file: File) { runCatching { file.delete() } }
    fun clear(context: Context) { File(context.filesDir, DIR).listFiles().orEmpty().forEach { runCatching { it.delete() } } }
    data class Stats(val count: Int, val bytes: Long)
    fun stats(context: Context): Stats {
        /**
         * Only .json files are counted, so leftover .tmp files are excluded.
         */
        val files = File(context.filesDir, DIR).listFiles().orEmpty().filter { it.isFile && it.extension.equals("json", true) }
        return Stats(files.size, files.sumOf { it.length().coerceAtLeast(0L) })
    }

    /**
     * Counts payloads whose top-level session_phase, or else collection.session_phase, equals
     * phase ignoring case. Files that fail to parse are skipped.
     */
    fun countBySessionPhase(context: Context, phase: String): Int {
        if (phase.isBlank()) return 0
        val dir = File(context.filesDir, DIR)
        if (!dir.exists()) return 0
        return dir.listFiles().orEmpty()
            .asSequence()
            .filter { it.isFile && it.extension.equals("json", true) }
            .mapNotNull { file -> runCatching { JSONObject(file.readText(Charsets.UTF_8)) }.getOrNull() }
            .count { payload ->
                val value = payload.optString("session_phase").ifBlank {
                    payload.optJSONObject("collection")?.optString("session_phase").orEmpty()
                }
                value.equals(phase, ignoreCase = true)
            }
    }

    private fun trim(dir: File) {
        // Oldest by lastModified go first; with 50 files, the 2 oldest are deleted.
        val files = dir.listFiles().orEmpty().filter { it.isFile && it.extension.equals("json", true) }.sortedBy { it.lastModified() }
        if (files.size > MAX_FILES) files.take(files.size - MAX_FILES).forEach { runCatching { it.delete() } }
    }
}
