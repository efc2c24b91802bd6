/*
 * Pairs a string key with a Compose Dp width; data-class equality compares both fields.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.ui.unit.Dp

internal data class JournalColumn(
    val key: String,
    val width: Dp,
)
