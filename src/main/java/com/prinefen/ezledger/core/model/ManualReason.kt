/*
 * Bit flags giving why an item may need manual review; each uses its own bit of a Long, so reasons
 * combine with or.
 */
package com.prinefen.ezledger.core.model

object ManualReason {
    /**
     * NONE is the empty mask and bits 0 to 15 are in use; for example OCR_FAILED or TEXT_EMPTY is
     * 2 or 8192, which is 8194.
     */
    const val NONE = 0L
    const val FUTURE_DATE = 1L shl 0
    const val OCR_FAILED = 1L shl 1
    const val PARSE_FAILED = 1L shl 2
    const val LOW_CONFIDENCE = 1L shl 3
    const val ENCRYPTED = 1L shl 4
    const val CORRUPT = 1L shl 5
    const val MIME_EXTENSION_CONFLICT = 1L shl 6
    const val DATE_OUTLIER = 1L shl 7
    const val AMOUNT_AMBIGUOUS = 1L shl 8
    const val DUPLICATE_CONFLICT = 1L shl 9
    const val AI_FAILED = 1L shl 10
    const val USER_FLAGGED = 1L shl 11
    const val UNSUPPORTED_LEGACY_FORMAT = 1L shl 12
    const val TEXT_EMPTY = 1L shl 13
    const val CURRENCY_MISMATCH = 1L shl 14
    const val MISSING_CRITICAL_FIELDS = 1L shl 15
}
