package com.prinefen.ezledger.ui.screens.receipts

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.util.formatAmountInput
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One receipt: its fields, its linked files, the picture, its type, and the PDF to save or e-mail. */
@Composable
fun ReceiptDetailScreen(repository: EzLedgerRepository, receiptId: Long, onBackToReceipts: () -> Unit) {
    val context = LocalContext.current
    // The toasts after the IO work need the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val rowState = remember { mutableStateOf<ReceiptListRow?>(null) }
    val f = remember { List(21) { mutableStateOf("") } }
    val (date, amount, currency, merchant, subject) = f.take(5)
    val (associationNumber, tax, subtotal, paymentMethod, cardLast4) = f.subList(5, 10)
    val (invoiceNumber, activityContent, purchaseHandler, purchaseAddress, salesHandler) = f.subList(10, 15)
    val (project, customer, warranty, userDepartment, useAddress) = f.subList(15, 20)
    val productDetails = f[20]
    val remarks = remember { mutableStateOf("") }
    LaunchedEffect(receiptId) {
        val row = repository.receiptListRow(receiptId) ?: return@LaunchedEffect
        val r = row.receipt
        date.value = receiptDateFormat().format(r.receiptDate); amount.value = formatAmountInput(r.amountMinor)
        currency.value = r.currency; merchant.value = r.vendor; subject.value = r.subject
        tax.value = r.taxMinor?.let(::formatAmountInput).orEmpty(); subtotal.value = r.subtotalMinor?.let(::formatAmountInput).orEmpty()
        paymentMethod.value = r.paymentMethod; cardLast4.value = r.cardLast4; invoiceNumber.value = r.invoiceNumber
        repository.expenseAssociationDao.get(receiptId)?.let { d ->
            associationNumber.value = d.associationNumber; purchaseHandler.value = d.purchaseHandler
            purchaseAddress.value = d.purchaseAddress; salesHandler.value = d.salesHandler; project.value = d.project
            customer.value = d.customer; warranty.value = d.warranty; userDepartment.value = d.userDepartment
            useAddress.value = d.useAddress; productDetails.value = d.productDetails; remarks.value = d.remarks
        }
        rowState.value = row
    }
    val row = rowState.value ?: return
    val associated = remember(receiptId) { repository.associationDao.observeAssociatedMedia(receiptId, AssociationStatus.CONFIRMED) }
        .collectAsState(emptyList())
    val suggested = remember(receiptId) { repository.associationDao.observeAssociationMediaRows(receiptId, AssociationStatus.SUGGESTED) }
        .collectAsState(emptyList())
    val authSession = repository.authSession.collectAsState()
    val captions = remember { mutableStateMapOf<Long, String>() }
    val selected = remember { mutableStateOf<Set<Long>>(emptySet()) }
    val picking = remember { mutableStateOf<SelectObjectUiState?>(null) }
    val pendingDetachMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    val previewMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    val previewStartMediaId = remember { mutableStateOf<Long?>(null) }
    val previewMediaItems = remember { mutableStateOf<List<MediaFileEntity>>(emptyList()) }
    val pendingTypeMedia = remember { mutableStateOf<MediaFileEntity?>(null) }
    val currentType = remember { mutableStateOf(MaterialType.RECEIPT) }
    val selectedType = remember { mutableStateOf(MaterialType.RECEIPT) }
    val changingType = remember { mutableStateOf(false) }
    val pendingExportFile = remember { mutableStateOf<File?>(null) }
    val showExportOptions = remember { mutableStateOf(false) }
    val pdfExporting = remember { mutableStateOf(false) }
    val showEmailDialog = remember { mutableStateOf(false) }
    val emailSending = remember { mutableStateOf(false) }
    val emailError = remember { mutableStateOf<String?>(null) }
    val emailAddress = remember { mutableStateOf("") }
    val replaceImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { replaceReceiptImage(repository, receiptId, uri, context) }
    }
    val savePdf = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val pdf = pendingExportFile.value
        if (uri != null && pdf != null) scope.launch { savePdfAndNotify(context, uri, pdf) }
    }

    picking.value?.let { uiState ->
        val previewCount = remember { mutableStateOf(3) }
        SelectObjectPickerContent(
            uiState, date.value, receiptId, previewCount.value, { previewCount.value = it },
            onSaved = { picking.value = null },
            receiptSourcePreview = { AssociationPreview(row.media, it) }, repository = repository, bottomInset = 0.dp
        )
        return
    }
    previewMedia.value?.let { media ->
        val scale = remember { mutableStateOf(1f) }
        val offset = remember { mutableStateOf(Offset.Zero) }
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { previewMedia.value = null }) { Text(I18n.t("common.back")) }
            AssociationPreview(
                media,
                Modifier.fillMaxSize().pointerInput(media.id) { detectZoomGestures(scale, offset) }.graphicsLayer(
                    scaleX = scale.value, scaleY = scale.value, translationX = offset.value.x, translationY = offset.value.y
                )
            )
        }
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        TextButton(onClick = onBackToReceipts) { Text(I18n.t("common.back")) }
        AssociationPreview(row.media, Modifier.fillMaxWidth().height(160.dp).clickable(onClick = PreviewMediaAction(row.media, previewMedia)))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            TextButton(onClick = { replaceImage.launch("image/*") }) { Text(I18n.t("receipt.replace_image")) }
            TextButton(onClick = {
                scope.launch { applyResolvedMaterialType(row.media, repository, currentType, selectedType, pendingTypeMedia) }
            }) { Text(I18n.t("receipt.change_type")) }
        }
        pendingTypeMedia.value?.let { media ->
            MaterialType.entries.filter { it != currentType.value }.forEach { type ->
                Text(I18n.t(type.labelKey), Modifier.fillMaxWidth().clickable(enabled = !changingType.value) {
                    changingType.value = true
                    scope.launch {
                        changeMaterialType(
                            context, media, row, type, onBackToReceipts, repository, pendingTypeMedia, previewStartMediaId,
                            previewMediaItems, changingType
                        )
                    }
                }.padding(8.dp))
            }
        }
        ReceiptField("journal.family_date", date)
        ReceiptField("receipt.amount", amount)
        ReceiptField("receipt.currency", currency)
        ReceiptField("receipt.vendor", merchant)
        ReceiptField("receipt.subject", subject)
        ReceiptField("receipt.project", project)
        ReceiptField("receipt.customer", customer)
        ReceiptField("receipt.purchase_handler", purchaseHandler)
        ReceiptField("receipt.purchase_address", purchaseAddress)
        ReceiptField("receipt.sales_handler", salesHandler)
        ReceiptField("receipt.use_address", useAddress)
        ReceiptField("receipt.user_department", userDepartment)
        ReceiptField("receipt.remarks", remarks)
        Button(onClick = {
            scope.launch {
                runCatching {
                    val parsedDate = parsedDate(row, date)
                    associationNumber.value = buildAssociationNumber(parsedDate, subject.value, receiptId)
                    repository.updateReceiptExtendedFields(
                        receiptId, parsedDate, selectedMerchant(merchant, row), parsedAmount(row, amount), selectedCurrency(currency, row),
                        subject.value, parsedOptionalAmount(tax.value), parsedOptionalAmount(subtotal.value),
                        normalizePaymentMethod(paymentMethod.value), normalizePaymentReference(paymentMethod.value, cardLast4.value),
                        invoiceNumber.value
                    )
                    repository.saveExpenseAssociationDraft(
                        receiptId,
                        draft(associationNumber, activityContent, purchaseHandler, purchaseAddress, salesHandler, merchant, project, customer,
                            warranty, userDepartment, useAddress, productDetails, currency, paymentMethod, remarks),
                        currentCaptions(captions, associated)
                    )
                    saveFieldOptions(repository, merchant, subject, project, customer, purchaseHandler, purchaseAddress, salesHandler,
                        useAddress, userDepartment, currency)
                    repository.receiptListRow(receiptId)?.let { rowState.value = it }
                }.onSuccess { Toast.makeText(context, I18n.t("material.detail.updated"), Toast.LENGTH_SHORT).show() }
                    .onFailure { Toast.makeText(context, it.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG).show() }
            }
        }) { Text(I18n.t("action.save")) }

        Text(I18n.t("receipt.associations"))
        associated.value.forEach { media ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(media.displayName, Modifier.weight(1f).clickable(onClick = PreviewMediaFromListAction(media, previewMedia)))
                TextButton(onClick = { pendingDetachMedia.value = media }) { Text(I18n.t("receipt.cancel_association")) }
            }
        }
        suggested.value.forEach { suggestion ->
            Column(Modifier.size(140.dp)) { AssociationCardContent(suggestion.media, suggestion.media.id in selected.value, selected, suggestion) }
        }
        if (selected.value.isNotEmpty()) {
            TextButton(onClick = {
                scope.launch { repository.replaceSelectedObjects(receiptId, associated.value.map { it.id }.toSet() + selected.value); selected.value = emptySet() }
            }) { Text(I18n.t("action.done")) }
        }
        TextButton(onClick = {
            scope.launch {
                picking.value = SelectObjectUiState(associated.value.map { it.id }.toSet(), repository.manualAssociationCandidates(receiptId))
            }
        }) { Text(I18n.t("receipt.associate")) }

        Button(enabled = !pdfExporting.value, onClick = {
            pdfExporting.value = true
            scope.launch {
                exportReceiptPdf(
                    receiptId, repository, row, context, date, amount, currency, merchant, subject, associationNumber, tax, subtotal,
                    paymentMethod, cardLast4, invoiceNumber, activityContent, purchaseHandler, purchaseAddress, salesHandler, project,
                    customer, warranty, userDepartment, useAddress, productDetails, remarks, captions, associated, pendingExportFile,
                    showExportOptions, pdfExporting
                )
            }
        }) { Text(I18n.t("receipt.export_pdf")) }
        if (showExportOptions.value) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(onClick = { savePdf.launch("expense_$receiptId.pdf") }) { Text(I18n.t("receipt.save_pdf")) }
                TextButton(onClick = { emailError.value = null; showEmailDialog.value = true }) { Text(I18n.t("receipt.send_email")) }
            }
        }
    }

    pendingDetachMedia.value?.let { media ->
        AlertDialog(
            onDismissRequest = { pendingDetachMedia.value = null },
            text = { Text(media.displayName) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        cancelMediaAssociation(repository, receiptId, media, captions, context, pendingDetachMedia, previewStartMediaId, previewMediaItems)
                    }
                }) { Text(I18n.t("receipt.cancel_association")) }
            },
            dismissButton = { TextButton(onClick = { pendingDetachMedia.value = null }) { Text(I18n.t("common.back")) } }
        )
    }
    val pdf = pendingExportFile.value
    if (showEmailDialog.value && pdf != null) {
        AlertDialog(
            onDismissRequest = { if (!emailSending.value) showEmailDialog.value = false },
            title = { Text(I18n.t("receipt.send_email")) },
            text = {
                Column {
                    OutlinedTextField(emailAddress.value, { emailAddress.value = it }, label = { Text(I18n.t("receipt.email_address")) }, singleLine = true)
                    emailError.value?.let { Text(it) }
                }
            },
            confirmButton = {
                TextButton(enabled = !emailSending.value, onClick = {
                    emailSending.value = true
                    emailError.value = null
                    scope.launch {
                        sendPdfEmail(emailAddress.value, pdf, authSession, context, emailSending, showEmailDialog, emailError)
                    }
                }) { Text(I18n.t("receipt.send")) }
            }
        )
    }
}

@Composable
private fun ReceiptField(labelKey: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(I18n.t(labelKey)) }, singleLine = true)
}

/** Keeps each filled-in value as an option of its field for later receipts. */
private suspend fun saveFieldOptions(repository: EzLedgerRepository, vararg states: MutableState<String>) {
    val adders = listOf<suspend (EzLedgerRepository, String) -> Unit>(
        ::addMerchantOption, ::addSubjectOption, ::addProjectOption, ::addCustomerOption, ::addPurchaseHandlerOption,
        ::addPurchaseAddressOption, ::addSalesHandlerOption, ::addUseAddressOption, ::addUserDepartmentOption, ::addPaymentCurrencyOption,
    )
    adders.zip(states).forEach { (add, state) -> state.value.trim().takeIf { it.isNotEmpty() }?.let { add(repository, it) } }
}
