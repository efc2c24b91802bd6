/*
 * Holds the width of each column in a directory table and adds them up into the table's total
 * width.
 */
package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

data class DirectoryColumnWidths(
    val name: Dp,
    val secondary: Dp,
    val amount: Dp,
    val materials: Dp,
    val endDate: Dp = 0.dp,
    val operation: Dp = 100.dp
) {
    /**
     * The end-date width counts only when isProject is true, so customer tables leave that column
     * out.
     */
    fun total(isProject: Boolean): Dp =
        name + secondary + amount + materials + operation + if (isProject) endDate else 0.dp
}
