/*
 * Bit flags for the parts of a record that a user edit locks, combined into a Long mask. Each
 * AFTER_* mask adds one flag to the previous one, so AFTER_FIELDS_EDIT is 3 and ALL is 15.
 */
package com.prinefen.ezledger.core.model

object UserAiLock {
    const val NONE = 0L
    const val TYPE = 1L
    const val FIELDS = 2L
    const val CLASSIFICATION = 4L
    const val ASSOCIATION = 8L

    const val AFTER_TYPE_EDIT = TYPE
    const val AFTER_FIELDS_EDIT = TYPE or FIELDS
    const val AFTER_CLASSIFICATION_EDIT = TYPE or FIELDS or CLASSIFICATION
    const val AFTER_ASSOCIATION_EDIT = TYPE or FIELDS or CLASSIFICATION or ASSOCIATION
    const val ALL = AFTER_ASSOCIATION_EDIT

    fun has(mask: Long, flag: Long): Boolean = mask and flag != NONE

    /**
     * Names come out in fixed flag order, so a mask of 5 gives [TYPE, CLASSIFICATION].
     */
    fun names(mask: Long): List<String> {
        val result = mutableListOf<String>()
        if (has(mask, TYPE)) result += "TYPE"
        if (has(mask, FIELDS)) result += "FIELDS"
        if (has(mask, CLASSIFICATION)) result += "CLASSIFICATION"
        if (has(mask, ASSOCIATION)) result += "ASSOCIATION"
        return result
    }
}
