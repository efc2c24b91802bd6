package com.prinefen.ezledger.ui.screens.journals

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.export.create
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.JournalTimelineProjection

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One day of a journal: its details, rows, type, file types and PDF. */
@Composable
fun JournalDetailScreen(repository: EzLedgerRepository, day: Long, journalType: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // The tasks toast when their database work is done, so they resume on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    var activeJournalType by remember { mutableStateOf(journalType) }
    var editing by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var journalName by remember { mutableStateOf("") }
    var participants by remember { mutableStateOf("") }
    var weatherLocation by remember { mutableStateOf("") }
    val record by remember(activeJournalType) { repository.journalDao.observeJournal(activeJournalType, startOfDay(day)) }
        .collectAsState(initial = null)
    // The stored details fill the fields until the user starts editing them.
    LaunchedEffect(record, editing) {
        if (!editing) {
            journalName = record?.title.orEmpty()
            participants = record?.participants.orEmpty()
            weatherLocation = record?.weatherLocation.orEmpty()
        }
    }
    val detail by remember(activeJournalType) { repository.journalDetail(day, activeJournalType) }.collectAsState(initial = null)
    val mediaRows = remember { derivedStateOf { detail?.rows.orEmpty() } }
    val pendingTypeMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    val currentMaterialType = remember { mutableStateOf(MaterialType.OTHER) }
    val selectedMaterialType = remember { mutableStateOf(MaterialType.OTHER) }
    val changingMaterialType = remember { mutableStateOf(false) }
    val previewStartMediaId = remember { mutableStateOf<Long?>(null) }
    val previewMediaItems = remember { mutableStateOf<List<MediaFileEntity>>(emptyList()) }
    var pendingExport by remember { mutableStateOf<File?>(null) }
    var showExportOptions by remember { mutableStateOf(false) }
    var showEmailAddressDialog by remember { mutableStateOf(false) }
    var emailRecipient by remember { mutableStateOf("") }
    var emailSending by remember { mutableStateOf(false) }
    var emailSendError by remember { mutableStateOf<String?>(null) }
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val file = pendingExport
        if (uri != null && file != null) scope.launch { copyJournalPdfTask(context, file, uri) { pendingExport = it } }
    }

    LazyColumn(Modifier.fillMaxSize().padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text(I18n.t("common.back")) }
                Text(
                    SimpleDateFormat(I18n.t("journal.detail_date_format"), I18n.localeSettings().locale).format(Date(day)),
                    color = darkBrown,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                JournalKind.entries.forEach { kind ->
                    JournalTab(I18n.t(kind.labelKey), activeJournalType == kind.dbValue) {
                        if (!saving && activeJournalType != kind.dbValue) scope.launch {
                            changeJournalTypeTask(repository, day, activeJournalType, kind.dbValue, context, { saving = it }) { activeJournalType = it }
                        }
                    }
                }
            }
        }
        item {
            OutlinedTextField(journalName, { journalName = it; editing = true }, Modifier.fillMaxWidth(), label = { Text(I18n.t("journal.name")) })
            OutlinedTextField(participants, { participants = it; editing = true }, Modifier.fillMaxWidth(), label = { Text(I18n.t("journal.participants")) })
            OutlinedTextField(weatherLocation, { weatherLocation = it; editing = true }, Modifier.fillMaxWidth(), label = { Text(I18n.t("journal.weather_location")) })
            Text(nextPlaces(mediaRows).joinToString(" · "), color = darkBrown)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = editing && !saving, onClick = {
                    scope.launch {
                        saveJournal({ saving = it }, repository, day, { activeJournalType }, { journalName }, { participants }, { weatherLocation }, context) { editing = it }
                    }
                }) { Text(I18n.t("language.save")) }
                OutlinedButton(enabled = !saving, onClick = {
                    scope.launch {
                        val file = runCatching {
                            create(context, day, activeJournalType, journalName, participants, weatherLocation, mediaRows.value)
                        }.getOrNull()
                        pendingExportCollector(file, { pendingExport = it }) { showExportOptions = it }
                    }
                }) { Text(I18n.t("journal.create_pdf")) }
            }
        }
        items(mediaRows.value, key = { it.mediaId }) { row ->
            JournalDetailRow(row) {
                scope.launch {
                    val media = repository.mediaForPreview(row.mediaId) ?: return@launch
                    applyResolvedMaterialTypeTask(media, repository, { currentMaterialType.value = it }, { selectedMaterialType.value = it }) {
                        pendingTypeMedia.value = it
                    }
                }
            }
        }
    }

    pendingTypeMedia.value?.let { media ->
        AlertDialog(
            onDismissRequest = { pendingTypeMedia.value = null },
            title = { Text(media.displayName) },
            text = {
                Column {
                    MaterialType.entries.forEach { type ->
                        Text(
                            (if (type == selectedMaterialType.value) "● " else "○ ") + I18n.t(type.labelKey),
                            Modifier.fillMaxWidth().clickable { selectedMaterialType.value = type }.padding(6.dp)
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = !changingMaterialType.value && selectedMaterialType.value != currentMaterialType.value, onClick = {
                    changingMaterialType.value = true
                    scope.launch {
                        changeMaterialType(
                            repository, media, selectedMaterialType.value, day, pendingTypeMedia, previewStartMediaId,
                            previewMediaItems, context, changingMaterialType
                        )
                    }
                }) { Text(I18n.t("language.save")) }
            }
        )
    }

    val exportFile = pendingExport
    if (showExportOptions) {
        AlertDialog(
            onDismissRequest = { showExportOptions = false },
            title = { Text(exportFile?.name ?: I18n.t("receipt.pdf_prepare_failed")) },
            text = {
                if (exportFile != null) Column {
                    TextButton(onClick = { showExportOptions = false; saveLauncher.launch(exportFile.name) }) { Text(I18n.t("journal.save_pdf")) }
                    TextButton(onClick = { showExportOptions = false; shareJournalPdf(context, exportFile) }) { Text(I18n.t("journal.share_pdf")) }
                    TextButton(onClick = { showExportOptions = false; printJournalPdf(context, exportFile) }) { Text(I18n.t("journal.print_pdf")) }
                    TextButton(onClick = { showExportOptions = false; showEmailAddressDialog = true }) { Text(I18n.t("journal.email_pdf")) }
                }
            },
            confirmButton = { TextButton(onClick = { showExportOptions = false }) { Text(I18n.t("action.done")) } }
        )
    }
    if (showEmailAddressDialog && exportFile != null) {
        AlertDialog(
            onDismissRequest = { if (!emailSending) showEmailAddressDialog = false },
            title = { Text(I18n.t("journal.email_pdf")) },
            text = {
                Column {
                    OutlinedTextField(emailRecipient, { emailRecipient = it; emailSendError = null }, Modifier.fillMaxWidth())
                    emailSendError?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(enabled = !emailSending && emailRecipient.isNotBlank(), onClick = {
                    emailSending = true
                    scope.launch {
                        sendEmailPdfTask(
                            emailRecipient, exportFile, repository.authSession.value, context, { emailSending = it },
                            { showEmailAddressDialog = it }
                        ) { emailSendError = it }
                    }
                }) { Text(I18n.t("journal.email_pdf")) }
            }
        )
    }
}

@Composable
private fun JournalDetailRow(row: JournalSourceRow, onChangeType: () -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1f)) {
            Text(row.displayName, color = darkBrown, fontWeight = FontWeight.Bold)
            Text(JournalTimelineProjection.timelineEvent(row), color = darkBrown, fontSize = 12.sp)
        }
        TextButton(onClick = onChangeType) { Text(I18n.t("journal.change_file_type")) }
    }
}
