package com.prinefen.ezledger.util

/**
 * Decides which media count as screenshots and which date they are archived
 * under, both in memory and as an SQL predicate.
 */
object JournalScreenshotPolicy {
    const val ARCHIVE = "资料归档"
    const val TIME_SOURCE = "SCREENSHOT_FILE_DATE"

    /**
     * Null type fields never match. A path matches only when one of the listed folder names is a
     * whole segment split by / or \ or the string ends. A display name matches only by prefix.
     */
    fun isScreenshot(materialType: String?, imageCategory: String?, sourceType: String?, path: String = "", displayName: String = ""): Boolean =
        materialType.equals("SCREENSHOT", true) ||
            imageCategory.equals("SCREENSHOT", true) ||
            sourceType.equals("SCREENSHOT", true) ||
            path.contains(
                Regex("(?i)(?:^|[/\\\\])(?:screenshots?|截图|截屏)(?:[/\\\\]|$)"),
            ) ||
            displayName.contains(Regex("(?i)^(?:screenshot|screen[_ -]?shot|截图|截屏)"))

    /** Prefer capture/file time; discovery time is only a last-resort fallback. */
    fun archiveDate(
        sourceCreated: Long,
        fileCreated: Long,
        fileModified: Long,
        discovered: Long,
    ): Long = listOf(sourceCreated, fileCreated, fileModified, discovered).firstOrNull { it > 0L } ?: 0L

    /**
     * COALESCE turns NULL columns into '' so they never match. LOWER and UPPER make only the
     * English patterns and type fields case-insensitive.
     */
    const val SQL_PREDICATE: String =
        "(\n        UPPER(COALESCE(ma.materialTypeOverride,''))='SCREENSHOT' OR UPPER(COALESCE(ia.imageCategory,''))='SCREENSHOT'\n        OR UPPER(COALESCE(ps.sourceType,''))='SCREENSHOT'\n        OR LOWER(COALESCE(m.displayName,'')) LIKE 'screenshot%'\n        OR SUBSTR(LOWER(COALESCE(m.displayName,'')),1,11) IN ('screen shot','screen_shot','screen-shot')\n        OR COALESCE(m.displayName,'') LIKE '截图%'\n        OR COALESCE(m.displayName,'') LIKE '截屏%'\n        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'\n        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'\n        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'\n        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'\n        OR COALESCE(m.relativePath,'') LIKE '%/截图/%'\n        OR COALESCE(m.relativePath,'') LIKE '截图/%'\n        OR COALESCE(m.relativePath,'') LIKE '%/截屏/%'\n        OR COALESCE(m.relativePath,'') LIKE '截屏/%'\n    )"
}
