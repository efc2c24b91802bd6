/*
 * Builds display labels for files and list rows. A file number has the form F plus at least eight
 * digits. A stored uid is used when it already has that form, otherwise the number is built from
 * the media id. Labels and sequence numbers come from I18n templates.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import java.util.Locale

object FileNumbering {
    private val canonicalPattern = Regex("^F[0-9]{8,}$")

    /**
     * Negative ids are clamped to 0 and the digits are padded to eight, so 42 gives "F00000042".
     */
    fun fromId(mediaId: Long): String = "F${mediaId.coerceAtLeast(0L).toString().padStart(8, '0')}"

    /**
     * Trims and uppercases the uid first, so " f00000042" is accepted as "F00000042". A missing or
     * malformed uid falls back to fromId.
     */
    fun canonical(fileUid: String?, mediaId: Long): String {
        val normalized = fileUid.orEmpty().trim().uppercase(Locale.US)
        return if (canonicalPattern.matches(normalized)) normalized else fromId(mediaId)
    }

    fun typedLabel(type: MaterialType, fileUid: String?, mediaId: Long): String =
        typedLabel(type.label, fileUid, mediaId)

    fun typedLabel(typeLabel: String, fileUid: String?, mediaId: Long): String =
        I18n.t("file.number_with_type", "type" to typeLabel, "number" to canonical(fileUid, mediaId))

    /**
     * Sequence numbers below 1 are shown as 1.
     */
    fun sequence(sequence: Int): String = I18n.t("list.sequence_short", "number" to sequence.coerceAtLeast(1))

    fun sequence(sequence: Long): String = I18n.t("list.sequence_short", "number" to sequence.coerceAtLeast(1L))

    /**
     * Gives the short "#n" form without I18n, so 0 gives "#1".
     */
    fun compactSequence(sequence: Int): String = "#${sequence.coerceAtLeast(1)}"

    fun compactSequence(sequence: Long): String = "#${sequence.coerceAtLeast(1L)}"
}
