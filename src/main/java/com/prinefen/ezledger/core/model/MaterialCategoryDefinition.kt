/*
 * Pairs a material category code with an I18n key, which label resolves to text on each read.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.I18n

data class MaterialCategoryDefinition(val code: String, val labelKey: String) {
    val label: String get() = I18n.t(labelKey)
}
