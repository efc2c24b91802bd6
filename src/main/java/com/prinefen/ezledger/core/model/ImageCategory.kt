/*
 * Image categories starting at UNCLASSIFIED, each of whose displayName comes from BusinessText,
 * keyed by the constant name.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.BusinessText

enum class ImageCategory {
    UNCLASSIFIED,
    RECEIPT,
    PHOTO,
    SCREENSHOT,
    OTHER;

    val displayName: String
        get() = BusinessText.imageCategory(name)
}
