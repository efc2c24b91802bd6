package com.prinefen.ezledger.ui.screens.materials

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.util.formatAmountInput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One imported file: its amount, seller, payee, project, contacts, name and note, and its type. */
@Composable
fun MaterialDetailScreen(repository: EzLedgerRepository, mediaId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    // The toasts after the IO work need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val loaded = remember { mutableStateOf(false) }
    val amountText = remember { mutableStateOf("") }
    val currency = remember { mutableStateOf("") }
    val materialType = remember { mutableStateOf(MaterialType.OTHER) }
    val categoryCodes = remember { mutableStateOf<Set<String>>(emptySet()) }
    val project = remember { mutableStateOf("") }
    val seller = remember { mutableStateOf("") }
    val payee = remember { mutableStateOf("") }
    val contacts = remember { mutableStateOf("") }
    val documentDate = remember { mutableStateOf(0L) }
    val fileName = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val address = remember { mutableStateOf("") }
    val showTypeDialog = remember { mutableStateOf(false) }
    val showPreview = remember { mutableStateOf(false) }
    val changingType = remember { mutableStateOf(false) }
    LaunchedEffect(mediaId) {
        val media = repository.mediaForPreview(mediaId) ?: return@LaunchedEffect
        materialType.value = loadMaterialType(repository, mediaId)
        address.value = resolveMaterialAddress(repository, mediaId)
        val attributes = repository.materialAttributeDao.get(mediaId)
        fileName.value = attributes?.fileNameOverride?.ifBlank { null } ?: media.displayName
        attributes?.let { a ->
            amountText.value = formatAmountInput(a.amountMinor); currency.value = a.currency
            categoryCodes.value = a.categoryCode.split(',').filter { it.isNotBlank() }.toSet()
            project.value = a.project; seller.value = a.seller; payee.value = a.payee; contacts.value = a.contacts
            documentDate.value = a.documentDate; note.value = a.note
        }
        loaded.value = true
    }
    if (!loaded.value) return
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onBack) { Text(I18n.t("common.back")) }
        if (address.value.isNotBlank()) Text(address.value)
        MaterialField("material.file_name", fileName)
        MaterialField("receipt.amount", amountText)
        MaterialField("receipt.currency", currency)
        MaterialField("receipt.vendor", seller)
        MaterialField("material.payee", payee)
        MaterialField("receipt.project", project)
        MaterialField("material.contacts", contacts)
        MaterialField("receipt.remarks", note)
        Button(onClick = {
            scope.launch {
                val contactValues = mutableStateOf(contacts.value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet())
                contactValues.value.forEach { addContactOption(repository, it) }
                project.value.trim().takeIf { it.isNotEmpty() }?.let { addCustomOption(repository, "PROJECT", it) }
                saveMaterialDetails(
                    amountText, repository, mediaId, currency.value, materialType, categoryCodes, project, seller, payee, contactValues,
                    documentDate, fileName, note, context
                )
            }
        }) { Text(I18n.t("action.save")) }
        TextButton(onClick = { showTypeDialog.value = true }) { Text("${I18n.t("receipt.change_type")}: ${I18n.t(materialType.value.labelKey)}") }
        if (showTypeDialog.value) {
            MaterialType.entries.filter { it != materialType.value }.forEach { type ->
                Text(I18n.t(type.labelKey), Modifier.fillMaxWidth().clickable(enabled = !changingType.value) {
                    changingType.value = true
                    val selected = mutableStateOf(type)
                    scope.launch {
                        updateFileType(context, repository, mediaId, selected, showPreview, showTypeDialog, changingType)
                        materialType.value = loadMaterialType(repository, mediaId)
                    }
                }.padding(8.dp))
            }
        }
    }
}

@Composable
private fun MaterialField(labelKey: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t(labelKey)) }, singleLine = true)
}
