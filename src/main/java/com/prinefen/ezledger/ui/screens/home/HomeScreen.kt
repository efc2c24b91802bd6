package com.prinefen.ezledger.ui.screens.home

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.ui.theme.darkBrown

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The types Home offers to import, in the order their import tabs are preferred: those with a media kind of their own. */
internal val HomeAutoImportTypes = listOf(
    MaterialType.RECEIPT, MaterialType.PHOTO, MaterialType.VIDEO, MaterialType.PDF, MaterialType.WORD, MaterialType.EXCEL,
)

/** Opens the system voice input activity; false when no activity takes the request. */
internal fun Context.launchVoiceActivityFallback(
    voiceLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
): Boolean {
    val intent = voiceIntent()
    if (intent.resolveActivity(packageManager) == null) return false
    return runCatching { voiceLauncher.launch(intent) }.isSuccess
}

private fun voiceIntent() = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    .putExtra(RecognizerIntent.EXTRA_LANGUAGE, I18n.localeSettings().locale.toLanguageTag())
    .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)

/** The dashboard, the search box with voice input and the import of the chosen types. */
@Composable
fun HomeScreen(
    repository: EzLedgerRepository,
    onLoginRequired: (Set<MediaKind>) -> Unit,
    onImportTab: (ImportTab) -> Unit,
    onSearch: (String) -> Unit,
) {
    val context = LocalContext.current
    // Toasts and Toast-showing saves need the main thread, whatever dispatcher the composition runs effects on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val dashboard by repository.dashboardState.collectAsState(initial = DashboardState())
    val savedTypes = repository.settings.collectAsState(initial = null).value?.autoImportTypes
    val authSession = repository.authSession.collectAsState()
    val searchText = remember { mutableStateOf("") }
    val isImporting = remember { mutableStateOf(false) }
    val selectedTypes = remember(savedTypes) {
        mutableStateOf(HomeAutoImportTypes.filter { it.name in savedTypes.orEmpty().split('|') }.toSet())
    }
    val voiceLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
            ?.takeIf { it.isNotBlank() }?.let { searchText.value = it }
    }
    val speechRecognizer = remember {
        if (SpeechRecognizer.isRecognitionAvailable(context)) SpeechRecognizer.createSpeechRecognizer(context) else null
    }
    DisposableEffect(speechRecognizer) { SpeechRecognizerDisposable(speechRecognizer) }
    fun listen() {
        if (speechRecognizer == null) {
            if (!context.launchVoiceActivityFallback(voiceLauncher)) {
                Toast.makeText(context, I18n.t("home.voice_search_unavailable"), Toast.LENGTH_SHORT).show()
            }
            return
        }
        speechRecognizer.setRecognitionListener(HomeVoiceRecognitionListener(context, voiceLauncher, searchText))
        speechRecognizer.startListening(voiceIntent())
    }
    // Without the microphone the recognizer reports ERROR_INSUFFICIENT_PERMISSIONS, which the listener shows.
    val audioPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { listen() }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(I18n.t("nav.home"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        OutlinedTextField(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(I18n.t("home.search")) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch(searchText.value.trim()) }),
            trailingIcon = {
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                        listen()
                    } else {
                        audioPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Icon(Icons.Default.Mic, I18n.t("home.voice_search")) }
            }
        )
        Text(I18n.t("home.total_files", "count" to dashboard.totalFiles), color = darkBrown)
        Text(I18n.t("home.imported_files", "count" to dashboard.importedCounts.values.sum()), color = darkBrown)
        Text(I18n.t("home.needs_attention", "count" to dashboard.needsAttention), color = darkBrown)
        dashboard.counts.forEach { (kind, total) ->
            Text("${kind.displayName}: ${dashboard.importedCounts[kind] ?: 0} / $total", color = darkBrown)
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            HomeAutoImportTypes.forEach { type ->
                FilterChip(
                    selected = type in selectedTypes.value,
                    onClick = {
                        selectedTypes.value = if (type in selectedTypes.value) selectedTypes.value - type else selectedTypes.value + type
                    },
                    label = { Text(type.label) }
                )
            }
        }
        Button(
            onClick = {
                scope.launch {
                    val kinds = repository.importMediaKinds(selectedTypes.value)
                    importSelectedTypes(
                        authSession.value.isLoggedIn, { onLoginRequired(kinds) }, repository, context, onImportTab, isImporting, selectedTypes.value,
                    )
                }
            },
            enabled = !isImporting.value && selectedTypes.value.isNotEmpty()
        ) { Text(I18n.t("home.import_selected")) }
    }
}
