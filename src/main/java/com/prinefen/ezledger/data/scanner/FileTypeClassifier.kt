/*
 * Maps a file name and an optional MIME type to a MediaKind, mainly by matching the lowercase
 * extension against the extension sets of the current rule config. The fixed MIME sets act only as
 * a fallback for image, video and PDF, and only when the name has no extension. The support checks
 * build on that result, so any kind other than OTHER counts as supported.
 */
package com.prinefen.ezledger.data.scanner

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.Locale

object FileTypeClassifier {
    private val imageMimes = setOf(
        "image/jpeg",
        "image/heic",
        "image/heif",
        "image/png",
        "image/webp",
        "image/tiff",
        "image/bmp",
        "image/x-ms-bmp",
    )

    private val videoMimes = setOf(
        "video/mp4",
        "video/webm",
        "video/quicktime",
        "video/x-m4v",
        "video/x-msvideo",
        "video/x-matroska",
        "video/x-flv",
        "video/x-ms-wmv",
        "application/vnd.apple.mpegurl",
        "application/x-mpegurl",
        "video/mp2t",
    )

    fun classify(name: String, mimeType: String?): MediaKind {
        // With an empty default, a name without a dot yields "", so "receipt" gives "" and
        // "scan.JPG" gives "jpg"; for "a.tar.gz" only "gz" is kept.
        val ext = name.substringAfterLast('.', "").lowercase(Locale.US)
        // Parameters after ';' are dropped and null becomes empty, so "Image/JPEG; q=1" becomes
        // "image/jpeg".
        val mime = mimeType.orEmpty().substringBefore(';').trim().lowercase(Locale.US)
        // The config is read again on every call instead of being cached here.
        val rules = EzLedgerRuleConfig.current().classification.extensions
        // The MIME type is only consulted when the name has no extension.
        return when {
            // The first matching branch wins, and && binds tighter than ||, so an extension match
            // never looks at the MIME type.
            ext in rules.image || ext.isBlank() && mime in imageMimes -> MediaKind.IMAGE
            ext in rules.video || ext.isBlank() && mime in videoMimes -> MediaKind.VIDEO
            ext in rules.pdf || ext.isBlank() && mime == "application/pdf" -> MediaKind.PDF
            ext in rules.word -> MediaKind.WORD
            ext in rules.excel -> MediaKind.EXCEL
            ext in rules.powerpoint -> MediaKind.POWERPOINT
            ext in rules.document -> MediaKind.DOCUMENT
            ext in rules.email -> MediaKind.EMAIL
            ext in rules.archive -> MediaKind.ARCHIVE
            else -> MediaKind.OTHER
        }
    }

    fun isSupported(kind: MediaKind): Boolean = kind != MediaKind.OTHER

    fun isSupported(name: String, mimeType: String?): Boolean = classify(name, mimeType) != MediaKind.OTHER

    fun isLocallyParseable(kind: MediaKind): Boolean = kind in setOf(
        MediaKind.PDF,
        MediaKind.WORD,
        MediaKind.EXCEL,
        MediaKind.POWERPOINT,
        MediaKind.DOCUMENT,
        MediaKind.EMAIL,
    )
}
