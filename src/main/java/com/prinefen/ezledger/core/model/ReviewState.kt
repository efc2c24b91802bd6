/*
 * Five states; displayName passes the constant's name to BusinessText.review, so renaming one
 * changes what it receives.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.BusinessText

enum class ReviewState {
    NEEDS_CONFIRMATION,
    ASSOCIATION_PENDING,
    CONFIRMED,
    COMPLETED,
    NOT_RECEIPT;

    val displayName: String get() = BusinessText.review(name)
}
