/*
 * Bundles a label key, its FunctionAction and an icon to describe one function entry.
 */
package com.prinefen.ezledger.ui.screens.more

import androidx.compose.ui.graphics.vector.ImageVector

data class FunctionItem(
    val labelKey: String,
    val action: FunctionAction,
    val icon: ImageVector
)
