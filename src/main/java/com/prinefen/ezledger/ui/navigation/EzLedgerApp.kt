package com.prinefen.ezledger.ui.navigation

import android.net.Uri
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import androidx.navigation.compose.rememberNavController

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.account.AccountScreen
import com.prinefen.ezledger.ui.screens.account.AccountSettingsPage
import com.prinefen.ezledger.ui.screens.account.AccountSettingsScreen
import com.prinefen.ezledger.ui.screens.home.HomeScreen
import com.prinefen.ezledger.ui.screens.categories.CategoriesScreen
import com.prinefen.ezledger.ui.screens.journals.JournalDetailScreen
import com.prinefen.ezledger.ui.screens.imports.ImportScreen
import com.prinefen.ezledger.ui.screens.journals.JournalScreen
import com.prinefen.ezledger.ui.screens.more.FunctionAction
import com.prinefen.ezledger.ui.screens.materials.MaterialDetailScreen
import com.prinefen.ezledger.ui.screens.more.MoreScreen
import com.prinefen.ezledger.ui.screens.projects.ProjectsScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptDetailScreen
import com.prinefen.ezledger.ui.screens.receipts.ReceiptsScreen
import com.prinefen.ezledger.ui.screens.settings.LanguageSettingsScreen

/** Every route of the app. */
internal object Routes {
    const val HOME = "home"
    const val JOURNAL = "journal"
    const val IMPORT = "import"
    const val IMPORT_TAB = "import/{tab}"
    const val MORE = "more"
    const val INTEGRATIONS = "integrations"
    const val TUTORIAL = "tutorial"
    const val LANGUAGE_SETTINGS = "settings/language"
    const val ACCOUNT = "account"
    const val ACCOUNT_SETTINGS = "account/settings/{page}"
    const val JOURNAL_DETAIL = "journal/{day}/{kind}"
    const val PROJECTS = "projects"
    const val CATEGORIES = "categories"
    const val PHONE_FILES = "import-picker"
    const val RECEIPTS_TO_CONFIRM = "receipts-to-confirm"

    fun journalDetail(day: Long, kind: String) = "journal/$day/$kind"
    const val RECEIPTS = "receipts"
    const val RECEIPT_SEARCH = "search/{query}"
    const val RECEIPT_DETAIL = "receipts/{receiptId}"
    const val MATERIAL_DETAIL = "materials/{mediaId}"

    /** The screen each More entry opens. */
    val functions = mapOf(
        FunctionAction.INTEGRATIONS to INTEGRATIONS,
        FunctionAction.SETTINGS to LANGUAGE_SETTINGS,
        FunctionAction.TUTORIAL to TUTORIAL,
        FunctionAction.PROFILE to ACCOUNT,
        FunctionAction.QUICKBOOKS to INTEGRATIONS,
        FunctionAction.SEARCH to RECEIPTS,
        FunctionAction.NEEDS_CONFIRMATION to RECEIPTS_TO_CONFIRM,
        FunctionAction.PHONE_FILES to PHONE_FILES,
    ) + listOf(ImportTab.IMAGE, ImportTab.VIDEO, ImportTab.PDF, ImportTab.WORD, ImportTab.EXCEL).associate { FunctionAction.valueOf(it.name) to "import/${it.name}" }
}

@Composable
fun EzLedgerApp(
    repository: EzLedgerRepository,
    onRescan: () -> Unit,
    onImportRequested: (requestedKinds: Set<MediaKind>, explicitRequest: Boolean) -> Unit
) {
    val navController = rememberNavController()
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    // An import that asked for sign-in runs once the session is active.
    val importAwaitingLogin = remember { mutableStateOf<Set<MediaKind>?>(null) }
    val loggedIn = repository.authSession.collectAsState().value.isLoggedIn
    LaunchedEffect(loggedIn) {
        val kinds = importAwaitingLogin.value
        if (loggedIn && kinds != null) {
            importAwaitingLogin.value = null
            onImportRequested(kinds, true)
        }
    }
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
        NavHost(navController, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
            composable(Routes.JOURNAL) {
                JournalScreen(repository, onOpenImport = { navController.navigate("import/${it.name}") }) { day, kind ->
                    navController.navigate(Routes.journalDetail(day, kind))
                }
            }
            val openReceipt: (Long) -> Unit = { navController.navigate("receipts/$it") }
            val openMaterial: (Long) -> Unit = { navController.navigate("materials/$it") }
            val openCategories = { navController.navigate(Routes.CATEGORIES) }
            composable(Routes.IMPORT) { ImportScreen(repository, onOpenReceipt = openReceipt, onOpenMaterial = openMaterial) }
            composable(Routes.PHONE_FILES) { ImportScreen(repository, onOpenReceipt = openReceipt, onOpenMaterial = openMaterial, openPicker = true) }
            composable(Routes.IMPORT_TAB) { entry ->
                val tab = ImportTab.entries.firstOrNull { it.name == entry.arguments?.getString("tab") } ?: ImportTab.IMPORT_QUEUE
                ImportScreen(repository, tab, openReceipt, openMaterial)
            }
            composable(
                Routes.JOURNAL_DETAIL,
                listOf(navArgument("day") { type = NavType.LongType }, navArgument("kind") { type = NavType.StringType })
            ) { entry ->
                val args = requireNotNull(entry.arguments)
                JournalDetailScreen(repository, args.getLong("day"), args.getString("kind").orEmpty()) { navController.popBackStack() }
            }
            composable(Routes.PROJECTS) { ProjectsScreen(repository) { navController.popBackStack() } }
            composable(Routes.CATEGORIES) { CategoriesScreen(repository) { navController.popBackStack() } }
            composable(Routes.MORE) {
                MoreScreen(repository, onOpenProjects = { navController.navigate(Routes.PROJECTS) }) { navController.navigate(Routes.functions.getValue(it)) }
            }
            composable(Routes.INTEGRATIONS, content = integrationsContent)
            composable(Routes.TUTORIAL, content = tutorialContent)
            composable(Routes.RECEIPTS) {
                ReceiptsScreen(repository, onOpenReceipt = openReceipt, onOpenCategories = openCategories)
            }
            composable(Routes.RECEIPTS_TO_CONFIRM) {
                ReceiptsScreen(repository, onOpenReceipt = openReceipt, onOpenCategories = openCategories, initialFilter = "NEEDS_CONFIRMATION")
            }
            composable(Routes.RECEIPT_SEARCH) { entry ->
                ReceiptsScreen(repository, openReceipt, openCategories, entry.arguments?.getString("query").orEmpty())
            }
            composable(Routes.RECEIPT_DETAIL) { entry ->
                ReceiptDetailScreen(repository, entry.arguments?.getString("receiptId")!!.toLong()) { navController.popBackStack() }
            }
            composable(Routes.MATERIAL_DETAIL) { entry ->
                MaterialDetailScreen(repository, entry.arguments?.getString("mediaId")!!.toLong()) { navController.popBackStack() }
            }
            composable(Routes.LANGUAGE_SETTINGS) { LanguageSettingsScreen(repository) { navController.popBackStack() } }
            composable(Routes.HOME) {
                HomeScreen(repository, { kinds -> importAwaitingLogin.value = kinds; navController.navigate(Routes.ACCOUNT) }, onImportTab = { navController.navigate("import/${it.name}") }) {
                    if (it.isNotBlank()) navController.navigate("search/${Uri.encode(it)}")
                }
            }
            composable(Routes.ACCOUNT) {
                AccountScreen(repository) { navController.navigate(Routes.ACCOUNT_SETTINGS.replace("{page}", it.name)) }
            }
            composable(Routes.ACCOUNT_SETTINGS) { entry ->
                val page = AccountSettingsPage.valueOf(entry.arguments?.getString("page").orEmpty())
                AccountSettingsScreen(page, repository) { navController.popBackStack() }
            }
        }
    }
}
