/*
 * Holds five switches for which document metadata to extract, all on by default. fromJson returns
 * null only for a null object. Otherwise any key that is missing or can't be read as a boolean
 * keeps its default, so an empty object gives the same values as defaults().
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class DocumentMetadataRules(
    val extractCreatedTime: Boolean,
    val extractModifiedTime: Boolean,
    val extractSummary: Boolean,
    val extractPageCount: Boolean,
    val extractAuthor: Boolean,
) {
    companion object {
        /**
         * These values are also the per-key fallbacks used by fromJson, so changing a default here
         * also changes what an incomplete JSON object produces.
         */
        fun defaults() = DocumentMetadataRules(
            extractCreatedTime = true,
            extractModifiedTime = true,
            extractSummary = true,
            extractPageCount = true,
            extractAuthor = true,
        )

        fun fromJson(json: JSONObject?): DocumentMetadataRules? {
            if (json == null) return null
            val defaults = defaults()
            return DocumentMetadataRules(
                extractCreatedTime = json.optBoolean("extractCreatedTime", defaults.extractCreatedTime),
                extractModifiedTime = json.optBoolean("extractModifiedTime", defaults.extractModifiedTime),
                extractSummary = json.optBoolean("extractSummary", defaults.extractSummary),
                extractPageCount = json.optBoolean("extractPageCount", defaults.extractPageCount),
                extractAuthor = json.optBoolean("extractAuthor", defaults.extractAuthor),
            )
        }
    }
}
