/*
 * Each image list mode carries an I18n key that label resolves to display text.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.I18n

enum class ImageListMode(val labelKey: String) {
    AVAILABLE("import.available"),
    ALL("import.base_all"),
    DUPLICATE("import.base_duplicate"),
    MANUAL("import.base_manual"),
    PHOTO("image.mode.photo"),
    SCREENSHOT("image.mode.screenshot"),
    OTHER("image.mode.other");

    /**
     * Computed on every access rather than stored, so the enum caches no text.
     */
    val label: String get() = I18n.t(labelKey)
}
