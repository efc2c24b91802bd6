package com.prinefen.ezledger.ui.screens.more

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PendingActions
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.Work
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

import kotlinx.coroutines.launch

/** The entries listed, each opening the screen of its action. */
internal val functionItems = listOf(
    FunctionItem("features.integrations", FunctionAction.INTEGRATIONS, Icons.Default.Extension),
    FunctionItem("function.profile", FunctionAction.PROFILE, Icons.Default.Person),
    FunctionItem("function.settings", FunctionAction.SETTINGS, Icons.Default.Settings),
    FunctionItem("function.tutorial", FunctionAction.TUTORIAL, Icons.Default.School),
    FunctionItem("function.image", FunctionAction.IMAGE, Icons.Default.Image),
    FunctionItem("function.video", FunctionAction.VIDEO, Icons.Default.Videocam),
    FunctionItem("function.pdf", FunctionAction.PDF, Icons.Default.PictureAsPdf),
    FunctionItem("function.word", FunctionAction.WORD, Icons.Default.Description),
    FunctionItem("function.excel", FunctionAction.EXCEL, Icons.Default.TableChart),
    FunctionItem("function.needs_confirmation", FunctionAction.NEEDS_CONFIRMATION, Icons.Default.PendingActions),
    FunctionItem("function.search", FunctionAction.SEARCH, Icons.Default.Search),
    FunctionItem("function.quickbooks", FunctionAction.QUICKBOOKS, Icons.Default.AccountBalance),
    FunctionItem("function.phone_files", FunctionAction.PHONE_FILES, Icons.Default.PhoneAndroid),
)

@Composable
fun MoreScreen(repository: EzLedgerRepository, onOpenProjects: () -> Unit, onAction: (FunctionAction) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val settings by repository.settings.collectAsState(initial = null)
    val authSession = repository.authSession.collectAsState()
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(I18n.t("nav.more"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        settings?.let { current ->
            ToggleRow(I18n.t("more.auto_import"), current.autoImportEnabled) {
                scope.launch { setAutoImportAndScan(repository, it, context) }
            }
            ToggleRow(I18n.t("more.auto_associate"), current.autoAssociateEnabled) {
                scope.launch { setAutoAssociateAndQueue(repository, it, context) }
            }
        }
        functionItems.forEach { item -> FunctionRow(item.labelKey, item.icon) { onAction(item.action) } }
        FunctionRow("project.title", Icons.Default.Work, onOpenProjects)
        if (authSession.value.isLoggedIn) {
            OutlinedButton(onClick = { scope.launch { logoutCurrentUser(repository, authSession) } }) {
                Text(I18n.t("more.logout"))
            }
        }
    }
}

@Composable
private fun FunctionRow(labelKey: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, null, tint = brown)
        Text(I18n.t(labelKey), color = darkBrown)
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = darkBrown)
        Switch(checked, onChange)
    }
}
