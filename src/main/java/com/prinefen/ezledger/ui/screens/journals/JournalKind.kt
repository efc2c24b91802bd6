/*
 * Defines two journal kinds, each with a dbValue equal to its constant name and a labelKey string.
 */
package com.prinefen.ezledger.ui.screens.journals

internal enum class JournalKind(val dbValue: String, val labelKey: String) {
    FAMILY("FAMILY", "journal.family"),
    BUSINESS("BUSINESS", "journal.business"),
}
