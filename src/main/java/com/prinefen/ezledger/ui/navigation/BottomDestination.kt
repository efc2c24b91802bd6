/*
 * Defines the bottom navigation bar entries, each pairing a route with a label key and an icon;
 * bottomDestinations lists five of them in display order.
 */
package com.prinefen.ezledger.ui.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * labelKey holds a lookup key, not visible text; the JOURNAL and RECEIPTS entries use keys from
 * the journal group rather than the nav prefix.
 */
internal data class BottomDestination(
    val route: String,
    val labelKey: String,
    val icon: ImageVector
)

/** The bottom bar, in order. */
internal val bottomDestinations = listOf(
    BottomDestination(Routes.HOME, "nav.home", Icons.Default.Home),
    BottomDestination(Routes.JOURNAL, "journal.title", Icons.Default.CalendarMonth),
    BottomDestination(Routes.IMPORT, "nav.import", Icons.Default.FileUpload),
    BottomDestination(Routes.RECEIPTS, "journal.receipts", Icons.Default.Receipt),
    BottomDestination(Routes.MORE, "nav.more", Icons.Default.MoreHoriz),
)
