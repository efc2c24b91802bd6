package com.prinefen.ezledger.ui.screens.account

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.home.HomeAutoImportTypes
import com.prinefen.ezledger.ui.screens.settings.SettingsIcons
import com.prinefen.ezledger.ui.theme.darkBrown

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One settings page, started from the saved settings; saving goes back. */
@Composable
fun AccountSettingsScreen(page: AccountSettingsPage, repository: EzLedgerRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    // Toasts and Toast-showing saves need the main thread, whatever dispatcher the composition runs effects on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val current = repository.settings.collectAsState(initial = null).value ?: return
    val saving = remember { mutableStateOf(false) }
    val ocrMode = remember { mutableStateOf(current.ocrLanguageMode) }
    val aiEnabled = remember { mutableStateOf(current.aiSmartRecognitionEnabled) }
    val importTypes = remember { mutableStateOf(HomeAutoImportTypes.filter { it.name in current.autoImportTypes.split('|') }.toSet()) }
    val autoRotate = remember { mutableStateOf(current.appAutoRotateEnabled) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack, content = SettingsIcons.backIcon)
            Text(I18n.t(page.titleKey), Modifier.weight(1f), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Button(
                onClick = {
                    scope.launch {
                        when (page) {
                            AccountSettingsPage.SMART_RECOGNITION -> saveSmartRecognitionSettings(context, repository, saving, ocrMode, aiEnabled, onBack)
                            AccountSettingsPage.IMPORT_TYPES -> saveImportTypeSettings(context, repository, saving, importTypes, onBack)
                            AccountSettingsPage.AUTO_ROTATE -> saveAutoRotateSettings(context, repository, saving, autoRotate, onBack)
                        }
                    }
                },
                enabled = !saving.value
            ) { Text(I18n.t("language.save")) }
        }
        when (page) {
            AccountSettingsPage.SMART_RECOGNITION -> {
                Toggle("account.ai_enabled", aiEnabled)
                Text(I18n.t("account.ocr_mode"), Modifier.padding(top = 14.dp), color = darkBrown, fontWeight = FontWeight.Bold)
                (listOf("auto") + AppLocales.languages.map { it.code }).forEach { mode ->
                    Choice(ocrMode.value == mode, { ocrMode.value = mode }) {
                        Text(if (mode == "auto") I18n.t("account.ocr_auto") else Locale.forLanguageTag(mode).let { it.getDisplayName(it) }, color = darkBrown)
                    }
                }
            }
            AccountSettingsPage.IMPORT_TYPES -> HomeAutoImportTypes.forEach { type ->
                Choice(type in importTypes.value, {
                    importTypes.value = if (type in importTypes.value) importTypes.value - type else importTypes.value + type
                }, checkbox = true) { Text(type.label, color = darkBrown) }
            }
            AccountSettingsPage.AUTO_ROTATE -> Toggle("account.auto_rotate", autoRotate)
        }
    }
}

@Composable
private fun Toggle(labelKey: String, state: MutableState<Boolean>) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(I18n.t(labelKey), Modifier.weight(1f), color = darkBrown)
        Switch(state.value, { state.value = it })
    }
}

@Composable
private fun Choice(selected: Boolean, onClick: () -> Unit, checkbox: Boolean = false, label: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        if (checkbox) Checkbox(selected, null) else RadioButton(selected, null)
        label()
    }
}
