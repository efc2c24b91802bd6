package com.prinefen.ezledger.ui.screens.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.prinefen.ezledger.LocaleSettingsUpdater
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.darkBrown

import java.util.Locale

import kotlinx.coroutines.launch

/** Shown until a language is chosen; saving goes on into the app. */
@Composable
fun FirstLaunchLanguageScreen(initial: AppLocaleSettings, onSave: suspend (AppLocaleSettings) -> Unit) {
    LanguageRegionEditor("language.choose", initial, onSave, onBack = null)
}

@Composable
fun LanguageSettingsScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    val initial = repository.settings.collectAsState(initial = null).value?.localeSettings ?: return
    LanguageRegionEditor("language.title", initial, LocaleSettingsUpdater(repository)::update, onBack)
}

/** Language, region and time zone, previewed as chosen and reverted when left unsaved. */
@Composable
private fun LanguageRegionEditor(
    titleKey: String,
    initial: AppLocaleSettings,
    onSave: suspend (AppLocaleSettings) -> Unit,
    onBack: (() -> Unit)?
) {
    // The save outlives the editor: on first launch the editor leaves as soon as the choice is stored.
    val scope = LocalLifecycleOwner.current.lifecycleScope
    val language = remember { mutableStateOf(initial.languageCode) }
    val region = remember { mutableStateOf(initial.regionCode) }
    val timeZone = remember { mutableStateOf(initial.timeZoneId) }
    val committed = remember { mutableStateOf(false) }
    val saving = remember { mutableStateOf(false) }
    // Only a screen one can leave unsaved reverts: the first-launch one is left by saving, while the save still runs.
    if (onBack != null) DisposableEffect(Unit) { LanguageRegionEditorOnDispose(initial, committed) }
    fun preview() = I18n.use(initial.copy(languageCode = language.value, regionCode = region.value, timeZoneId = timeZone.value))
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            onBack?.let { IconButton(it, content = SettingsIcons.backIcon) }
            Text(I18n.t(titleKey), Modifier.weight(1f), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
            Button(
                onClick = {
                    saving.value = true
                    scope.launch { saveLanguageRegion(initial, onBack, language, region, timeZone, onSave, committed, saving) }
                },
                enabled = !saving.value
            ) { Text(I18n.t("language.save")) }
        }
        Choices("language.language", AppLocales.languages.map { it.code }, language.value, { Locale.forLanguageTag(it).let { l -> l.getDisplayName(l) } }) {
            language.value = it
            preview()
        }
        Choices("language.region", AppLocales.regions.map { it.code }, region.value, { Locale("", it).getDisplayCountry(I18n.localeSettings().locale) }) {
            region.value = it
            timeZone.value = AppLocales.region(it).defaultTimeZone
            preview()
        }
        Choices("language.time_zone", (AppLocales.regions.map { it.defaultTimeZone } + initial.timeZoneId).distinct(), timeZone.value, { it }) {
            timeZone.value = it
            preview()
        }
    }
}

@Composable
private fun Choices(titleKey: String, values: List<String>, selected: String, label: (String) -> String, onChoose: (String) -> Unit) {
    Text(I18n.t(titleKey), Modifier.padding(top = 14.dp), color = darkBrown, fontWeight = FontWeight.Bold)
    values.forEach { value ->
        Row(Modifier.fillMaxWidth().clickable { onChoose(value) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected == value, null)
            Text(label(value), color = darkBrown)
        }
    }
}
