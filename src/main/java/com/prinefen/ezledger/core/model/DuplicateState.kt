/*
 * Duplicate-check states; each displayName is looked up from BusinessText using the constant's own
 * name on every read.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.BusinessText

enum class DuplicateState {
    NOT_CHECKED,
    UNIQUE,
    PENDING_REVIEW,
    PREFERRED,
    KEEP,
    DISCARDED;

    val displayName: String
        get() = BusinessText.duplicateState(name)
}
