/*
 * Decides which scanned files to skip, and tells whether a path is a legacy backup folder, an
 * export folder or the legacy backup root. Every check runs its input through normalizePath first,
 * so the lowercase, slash-led tokens below compare regardless of case or slash direction.
 * shouldExclude rejects by file name first and only then by folder tokens.
 */
package com.prinefen.ezledger.data.scanner

import java.io.File
import java.util.Locale

object ScanExclusionPolicy {
    /**
     * Each token starts with a slash, so after normalization it only matches at a folder boundary,
     * never in the middle of a folder name.
     */
    private val generatedPathTokens = listOf(
        "/documents/.ezledger_local_backup",
        "/documents/ezledger_local_backup",
        "/android/data/com.prinefen.ezledger",
        "/android/media/com.prinefen.ezledger",
        "/download/一秒记账",
        "/downloads/一秒记账",
        "/download/ezledger",
        "/downloads/ezledger",
        "/expense_reports",
        "/journal_reports",
        "/persistent_media"
    )

    private val generatedFilePrefixes = listOf(
        "expense_association_",
        ".expense_association_",
        "ezledger_report_",
        "ezledger_journal_"
    )

    /**
     * A blank or dot-prefixed name is excluded, while a blank path with an acceptable name is
     * kept. Both paths are joined, so a token in either one counts: "photos/expense_reports/a.jpg"
     * normalizes to "/photos/expense_reports/a.jpg" and matches via "$token/".
     */
    fun shouldExclude(relativePath: String, displayName: String, absolutePath: String = ""): Boolean {
        val lowerName = displayName.trim().lowercase(Locale.US)
        if (lowerName.isBlank()) return true
        if (lowerName.startsWith('.')) return true
        if (generatedFilePrefixes.any { prefix -> lowerName.startsWith(prefix) }) return true

        val normalizedPath = normalizePath(
            listOf(relativePath, absolutePath)
                .filter { it.isNotBlank() }
                .joinToString("/")
        )
        if (normalizedPath.isBlank()) return false

        return generatedPathTokens.any { token ->
            normalizedPath == token ||
                normalizedPath.endsWith(token) ||
                normalizedPath.contains("$token/")
        }
    }

    fun isLegacyBackupPath(path: String): Boolean {
        val normalized = normalizePath(path)
        return normalized.contains("/documents/.ezledger_local_backup/") ||
            normalized.endsWith("/documents/.ezledger_local_backup") ||
            normalized.contains("/documents/ezledger_local_backup/") ||
            normalized.endsWith("/documents/ezledger_local_backup")
    }

    /**
     * Unlike the legacy check, every pattern here needs a trailing slash, so only entries inside
     * an export folder match and the folder itself does not.
     */
    fun isAppExportPath(path: String): Boolean {
        val normalized = normalizePath(path)
        return normalized.contains("/download/一秒记账/") ||
            normalized.contains("/downloads/一秒记账/") ||
            normalized.contains("/download/ezledger/") ||
            normalized.contains("/downloads/ezledger/")
    }

    fun normalizePath(path: String): String {
        if (path.isBlank()) return ""
        var normalized = path
            .replace('\\', '/')
            .trim()
            .lowercase(Locale.US)
            .removePrefix("file://")
            .removePrefix("file:")
        // Collapse any run of slashes down to a single one
        while (normalized.contains("//")) {
            normalized = normalized.replace("//", "/")
        }
        return normalized
            .let { if (it.startsWith('/')) it else "/$it" }
            .trimEnd('/')
    }

    fun isExactLegacyRoot(root: File): Boolean {
        val normalized = normalizePath(root.absolutePath)
        return normalized.endsWith("/documents/.ezledger_local_backup") ||
            normalized.endsWith("/documents/ezledger_local_backup")
    }
}
