/*
 * Pairs a category code with two labels; bilingualLabel joins zh and en with one space between
 * them.
 */
package com.prinefen.ezledger.core.model

data class BusinessCategoryDefinition(val code: String, val zh: String, val en: String) {
    val bilingualLabel: String get() = "$zh $en"
}
