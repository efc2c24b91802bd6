/*
 * Classifies a relative folder path as screenshot, camera or generic image library by splitting it
 * into normalized segments and matching them against segment lists from the current rule config. A
 * screenshot match rules out camera, and either rules out generic library. defaultImageCategory
 * maps the first two to SCREENSHOT or PHOTO and gives null otherwise. The config is read again on
 * each call.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.rules.EzLedgerRuleConfig

object SourcePathPolicy {
    /**
     * Backslashes become slashes and text is lowercased, so "DCIM\\Camera/" yields ["dcim",
     * "camera"]. Config segments therefore match only in lowercase, and a blank path gives an
     * empty list.
     */
    private fun parts(relativePath: String): List<String> {
        return relativePath
            .replace('\\', '/')
            .lowercase()
            .split('/')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    // Exact segment match; segments containing non-ASCII characters may also match as a substring.
    private fun hasScreenshotSegment(parts: List<String>): Boolean {
        val segments = EzLedgerRuleConfig.current().classification.directories.screenshotSegments
        return parts.any { part -> segments.any { segment -> part == segment || (segment.any { it.code > 127 } && part.contains(segment)) } }
    }

    fun isScreenshotsDirectory(relativePath: String): Boolean {
        val parts = parts(relativePath)
        return parts.isNotEmpty() && hasScreenshotSegment(parts)
    }

    fun isCameraDirectory(relativePath: String): Boolean {
        val parts = parts(relativePath)
        if (parts.isEmpty()) {
            return false
        }
        // A path holding both a screenshot and a camera segment counts only as screenshots.
        if (hasScreenshotSegment(parts)) {
            return false
        }
        val cameraSegments = EzLedgerRuleConfig.current().classification.directories.cameraSegments
        return parts.any { it in cameraSegments }
    }

    fun isGenericImageLibraryDirectory(relativePath: String): Boolean {
        val parts = parts(relativePath)
        if (parts.isEmpty()) {
            return false
        }
        // Paths already classified as screenshots or camera never count as a generic library.
        if (isScreenshotsDirectory(relativePath) || isCameraDirectory(relativePath)) {
            return false
        }
        val librarySegments = EzLedgerRuleConfig.current().classification.directories.genericLibrarySegments
        return parts.any { it in librarySegments }
    }

    fun isGenericPhotosDirectory(relativePath: String): Boolean {
        return isGenericImageLibraryDirectory(relativePath)
    }

    fun defaultImageCategory(relativePath: String): ImageCategory? {
        return when {
            isScreenshotsDirectory(relativePath) -> ImageCategory.SCREENSHOT
            isCameraDirectory(relativePath) -> ImageCategory.PHOTO
            else -> null
        }
    }
}
