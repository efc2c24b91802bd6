package com.prinefen.ezledger.ui.navigation

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality compares route, labelKey and icon together, as data classes do.
 */
private data class BottomDestination(
    val route: String,
    val labelKey: String,
    val icon: ImageVector
)
