/*
 * Holds the attachment file extensions recognised for each category, with a built-in default table
 * and a JSON loader that passes each category's default set to stringSet as its fallback.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * File extensions grouped by attachment category.
 */
data class FileExtensionRules(
    val image: Set<String>,
    val video: Set<String>,
    val pdf: Set<String>,
    val word: Set<String>,
    val excel: Set<String>,
    val powerpoint: Set<String>,
    val document: Set<String>,
    val email: Set<String>,
    val archive: Set<String>
) {
    companion object {
        /**
         * Builds a new instance on each call; entries are lowercase with no leading dot, and csv
         * is grouped under excel.
         */
        fun defaults(): FileExtensionRules = FileExtensionRules(
            image = setOf("jpg", "jpeg", "heic", "heif", "png", "webp", "tif", "tiff", "bmp"),
            video = setOf("mp4", "webm", "mov", "m4v", "avi", "mkv", "flv", "wmv", "m3u8", "m2ts"),
            pdf = setOf("pdf"),
            word = setOf("doc", "docx"),
            excel = setOf("xls", "xlsx", "csv"),
            powerpoint = setOf("ppt", "pptx"),
            document = setOf("txt", "rtf"),
            email = setOf("msg", "eml"),
            archive = setOf("zip", "rar", "7z")
        )

        /** Reads each category from [json], falling back to [defaults]; null when [json] is null. */
        fun fromJson(json: JSONObject?): FileExtensionRules? {
            // A null object returns null rather than defaults(), so the caller can tell an absent
            // configuration from a supplied one.
            if (json == null) return null
            // Built once so its nine sets can serve as the fallbacks for the nine keys below.
            val d = defaults()
            // Each JSON key is the same as the property it fills; for example, "powerpoint" fills
            // powerpoint.
            return FileExtensionRules(
                image = json.stringSet("image", d.image),
                video = json.stringSet("video", d.video),
                pdf = json.stringSet("pdf", d.pdf),
                word = json.stringSet("word", d.word),
                excel = json.stringSet("excel", d.excel),
                powerpoint = json.stringSet("powerpoint", d.powerpoint),
                document = json.stringSet("document", d.document),
                email = json.stringSet("email", d.email),
                archive = json.stringSet("archive", d.archive)
            )
        }

    }
}
