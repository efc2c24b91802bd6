package com.prinefen.ezledger.ui.screens.projects

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatMoney

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

private const val DIRECTORY_PAGE_SIZE = 20

/** Clears the draft and opens the dialog for a new entry. */
internal fun beginAdd(
    editError: MutableState<String?>,
    editing: MutableState<ProjectCustomerSummary?>,
    draftName: MutableState<String>,
    draftStart: MutableState<Long>,
    draftEnd: MutableState<Long>,
    draftAdvisor: MutableState<String>,
    adding: MutableState<Boolean>
) {
    editError.value = null
    editing.value = null
    draftName.value = ""
    draftStart.value = 0L
    draftEnd.value = 0L
    draftAdvisor.value = ""
    adding.value = true
}

/** Fills the draft from the row and its stored dates and advisor, and opens the dialog for it. */
internal fun beginEdit(
    metadata: Map<Long, DirectoryMeta>,
    editError: MutableState<String?>,
    editing: MutableState<ProjectCustomerSummary?>,
    draftName: MutableState<String>,
    draftStart: MutableState<Long>,
    draftEnd: MutableState<Long>,
    draftAdvisor: MutableState<String>,
    summary: ProjectCustomerSummary
) {
    val meta = metadata[summary.id] ?: DirectoryMeta()
    editError.value = null
    draftName.value = summary.name
    draftStart.value = meta.startDate
    draftEnd.value = meta.endDate
    draftAdvisor.value = meta.advisor
    editing.value = summary
}

/** The projects (or customers) table with add, edit and delete. */
@Composable
fun ProjectsScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var mode by remember { mutableStateOf(DirectoryMode.PROJECT) }
    val currentPage = remember { mutableStateOf(1) }
    val directoryReloadToken = remember { mutableStateOf(0) }
    val rows by produceState(emptyList<ProjectCustomerSummary>(), mode, directoryReloadToken.value) {
        value = loadProjectCustomerSummaries(mode, repository)
    }
    val metadata by remember(mode) {
        repository.journalDao.observeDirectoryMetadata(mode.optionType).map { list ->
            list.associate { it.optionId to DirectoryMeta(it.startDate, it.endDate, it.advisor, it.updatedAt) }
        }
    }.collectAsState(initial = emptyMap())
    val editError = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<ProjectCustomerSummary?>(null) }
    val adding = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf<ProjectCustomerSummary?>(null) }
    val savingEntry = remember { mutableStateOf(false) }
    val draftName = remember { mutableStateOf("") }
    val draftStart = remember { mutableStateOf(0L) }
    val draftEnd = remember { mutableStateOf(0L) }
    val draftAdvisor = remember { mutableStateOf("") }
    val isProject = mode == DirectoryMode.PROJECT
    val widths = DirectoryColumnWidths(100.dp, 80.dp, 90.dp, 60.dp, if (isProject) 90.dp else 0.dp)
    val pageCount = maxOf(1, (rows.size + DIRECTORY_PAGE_SIZE - 1) / DIRECTORY_PAGE_SIZE)
    val pageRows = rows.drop((currentPage.value.coerceIn(1, pageCount) - 1) * DIRECTORY_PAGE_SIZE).take(DIRECTORY_PAGE_SIZE)
    val onEdit = beginEditAction(metadata, editError, editing, draftName, draftStart, draftEnd, draftAdvisor)

    Column(Modifier.fillMaxSize().padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onBack) { Text(I18n.t("common.back")) }
            DirectoryMode.entries.forEach { entry ->
                OutlinedButton(enabled = entry != mode, onClick = { mode = entry; currentPage.value = 1 }) { Text(I18n.t(entry.titleKey)) }
            }
            OutlinedButton(onClick = beginAddAction(editError, editing, draftName, draftStart, draftEnd, draftAdvisor, adding)) {
                Text(I18n.t("directory.add"))
            }
        }
        Column(Modifier.horizontalScroll(rememberScrollState()).width(widths.total(isProject)).verticalScroll(rememberScrollState())) {
            Row {
                Cell(I18n.t(mode.titleKey), widths.name, true)
                Cell(I18n.t("directory.dates"), widths.secondary, true)
                Cell(I18n.t("journal.total_expense"), widths.amount, true)
                Cell(I18n.t("journal.receipts"), widths.materials, true)
                if (isProject) Cell(I18n.t("directory.advisor"), widths.endDate, true)
            }
            pageRows.forEach { row ->
                val meta = metadata[row.id] ?: DirectoryMeta()
                Row {
                    Cell(row.name, widths.name)
                    Cell(listOf(meta.startDate, meta.endDate).filter { it > 0 }.joinToString(" – ", transform = ::directoryDate), widths.secondary)
                    Cell(formatMoney(row.amountMinor), widths.amount)
                    Cell(row.receiptCount.toString(), widths.materials)
                    if (isProject) Cell(meta.advisor, widths.endDate)
                    Row(Modifier.width(widths.operation).padding(4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(I18n.t("directory.edit"), Modifier.clickable { onEdit(row) }, color = darkBrown)
                        Text(I18n.t("directory.delete"), Modifier.clickable { deleting.value = row }, color = darkBrown)
                    }
                }
            }
        }
        if (pageCount > 1) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(enabled = currentPage.value > 1, onClick = { currentPage.value -= 1 }) { Text(I18n.t("common.previous_page")) }
            Text("${currentPage.value} / $pageCount")
            TextButton(enabled = currentPage.value < pageCount, onClick = { currentPage.value += 1 }) { Text(I18n.t("common.next_page")) }
        }
    }

    val current = editing.value
    if (adding.value || current != null) {
        AlertDialog(
            onDismissRequest = { adding.value = false; editing.value = null },
            title = { Text(current?.name ?: I18n.t("directory.add")) },
            text = {
                Column {
                    OutlinedTextField(draftName.value, { draftName.value = it }, label = { Text(I18n.t("directory.name")) })
                    DateField(I18n.t("directory.start_date"), draftStart)
                    DateField(I18n.t("directory.end_date"), draftEnd)
                    OutlinedTextField(draftAdvisor.value, { draftAdvisor.value = it }, label = { Text(I18n.t("directory.advisor")) })
                    editError.value?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(enabled = !savingEntry.value && draftName.value.isNotBlank(), onClick = {
                    savingEntry.value = true
                    scope.launch {
                        saveProjectCustomer(
                            repository, mode, current, draftName, draftStart, draftEnd, draftAdvisor, currentPage, adding, editing,
                            directoryReloadToken, editError, savingEntry
                        )
                    }
                }) { Text(I18n.t("language.save")) }
            }
        )
    }
    deleting.value?.let { row ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text(row.name) },
            text = { editError.value?.let { Text(it) } },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { deleteProjectCustomer(repository, mode, row, deleting, currentPage, directoryReloadToken, editError) }
                }) { Text(I18n.t("directory.delete")) }
            }
        )
    }
}

@Composable
private fun Cell(text: String, width: Dp, header: Boolean = false) {
    Text(text, Modifier.width(width).padding(4.dp), color = darkBrown, fontWeight = if (header) FontWeight.Bold else null, maxLines = 2)
}

/** A yyyy-MM-dd field over a millisecond date; blank is 0 (no date), an unreadable text keeps the last date. */
@Composable
private fun DateField(label: String, date: MutableState<Long>) {
    var text by remember { mutableStateOf(if (date.value > 0) directoryDate(date.value) else "") }
    OutlinedTextField(text, { value ->
        text = value
        if (value.isBlank()) date.value = 0L
        else runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { isLenient = false }.parse(value.trim()) }
            .getOrNull()?.let { date.value = it.time }
    }, label = { Text(label) })
}

private fun directoryDate(value: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(value))
