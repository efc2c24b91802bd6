/*
 * Eleven media kinds; displayName passes the constant's name to BusinessText.media on every read.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.BusinessText

enum class MediaKind {
    RECEIPT,
    IMAGE,
    VIDEO,
    PDF,
    WORD,
    EXCEL,
    POWERPOINT,
    DOCUMENT,
    EMAIL,
    ARCHIVE,
    OTHER;

    val displayName: String
        get() = BusinessText.media(name)
}
