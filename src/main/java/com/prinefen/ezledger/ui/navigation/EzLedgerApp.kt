package com.prinefen.ezledger.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.journals.JournalScreen
import com.prinefen.ezledger.ui.screens.more.FunctionAction
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen
import com.prinefen.ezledger.ui.screens.more.MoreScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptDetailScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptsScreen
import com.prinefen.ezledger.ui.screens.settings.LanguageSettingsScreen

/** Every route of the app. */
internal object Routes {
    const val JOURNAL = "journal"
    const val MORE = "more"
    const val INTEGRATIONS = "integrations"
    const val TUTORIAL = "tutorial"
    const val LANGUAGE_SETTINGS = "settings/language"
    const val RECEIPTS = "receipts"
    const val RECEIPT_DETAIL = "receipts/{receiptId}"
    const val MATERIAL_DETAIL = "materials/{mediaId}"

    /** The screen each More entry opens. */
    val functions = mapOf(
        FunctionAction.INTEGRATIONS to INTEGRATIONS,
        FunctionAction.SETTINGS to LANGUAGE_SETTINGS,
        FunctionAction.TUTORIAL to TUTORIAL,
    )
}

@Composable
fun EzLedgerApp(
    repository: EzLedgerRepository,
    onRescan: () -> Unit,
    onImportRequested: (requestedKinds: Set<MediaKind>, explicitRequest: Boolean) -> Unit
) {
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        bottomBar = {
            NavigationBar {
                bottomDestinations.forEach { destination ->
                    NavigationBarItem(
                        selected = currentRoute == destination.route,
                        onClick = {
                            navController.navigate(destination.route) {
                                popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(destination.icon, null) },
                        label = { Text(I18n.t(destination.labelKey)) }
                    )
                }
            }
        }
    ) { padding ->
        NavHost(navController, startDestination = Routes.JOURNAL, modifier = Modifier.padding(padding)) {
            // The import screen and the day detail are still to come.
            composable(Routes.JOURNAL) { JournalScreen(repository, onOpenImport = {}, onOpenDetail = { _, _ -> }) }
            composable(Routes.MORE) {
                MoreScreen(repository) { navController.navigate(Routes.functions.getValue(it)) }
            }
            composable(Routes.INTEGRATIONS, content = integrationsContent)
            composable(Routes.TUTORIAL, content = tutorialContent)
            composable(Routes.RECEIPTS) {
                // The Categories screen is still to come.
                ReceiptsScreen(repository, onOpenReceipt = { navController.navigate("receipts/$it") }, onOpenCategories = {})
            }
            composable(Routes.RECEIPT_DETAIL) { entry ->
                ReceiptDetailScreen(repository, entry.arguments?.getString("receiptId")!!.toLong()) { navController.popBackStack() }
            }
            composable(Routes.MATERIAL_DETAIL) { entry ->
                MaterialDetailScreen(repository, entry.arguments?.getString("mediaId")!!.toLong()) { navController.popBackStack() }
            }
            composable(Routes.LANGUAGE_SETTINGS) { LanguageSettingsScreen(repository) { navController.popBackStack() } }
        }
    }
}
