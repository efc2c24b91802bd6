/*
 * Holds three sets of path segment names, grouped as screenshot, camera and generic library
 * segments. fromJson returns null for a null object. Each set falls back to its default when its
 * array is missing or is left empty after blanks are dropped, and its entries are trimmed and
 * lowercased.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class DirectoryRules(
    val screenshotSegments: Set<String>,
    val cameraSegments: Set<String>,
    val genericLibrarySegments: Set<String>,
) {
    companion object {
        fun defaults() = DirectoryRules(
            screenshotSegments = setOf("screenshots", "screenshot", "截屏", "截图"),
            cameraSegments = setOf("dcim"),
            genericLibrarySegments = setOf("pictures", "photos"),
        )

        fun fromJson(json: JSONObject?): DirectoryRules? {
            if (json == null) return null
            val defaults = defaults()
            return DirectoryRules(
                screenshotSegments = json.stringSet("screenshotSegments", defaults.screenshotSegments),
                cameraSegments = json.stringSet("cameraSegments", defaults.cameraSegments),
                genericLibrarySegments = json.stringSet("genericLibrarySegments", defaults.genericLibrarySegments),
            )
        }
    }
}
