/*
 * Saves a receipt's edited form values and then renders them into an expense PDF. Each value is
 * read from a Compose state holder and parsed or normalized by a helper. The results are written
 * to the repository, both as receipt fields and as an association draft with attachment captions,
 * and are then passed to ExpensePdfExporter through an in-memory copy of the row. Everything runs
 * inside runCatching, so a failure at any step shows a toast instead of propagating. On success
 * the file is parked for the export options UI, and the exporting flag is cleared either way.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.export.ExpensePdfExporter
import java.io.File

/**
 * Expects pdfExportingState to have been set to true by the caller, because this function only
 * ever resets it to false at the end.
 */
internal suspend fun exportReceiptPdf(
    receiptId: Long,
    repository: EzLedgerRepository,
    row: ReceiptListRow,
    context: Context,
    dateTextState: MutableState<String>,
    amountTextState: MutableState<String>,
    paymentCurrencyState: MutableState<String>,
    merchantState: MutableState<String>,
    subjectState: MutableState<String>,
    associationNumberState: MutableState<String>,
    taxTextState: MutableState<String>,
    subtotalTextState: MutableState<String>,
    paymentMethodState: MutableState<String>,
    cardLast4State: MutableState<String>,
    invoiceNumberState: MutableState<String>,
    activityContentState: MutableState<String>,
    purchaseHandlerState: MutableState<String>,
    purchaseAddressState: MutableState<String>,
    salesHandlerState: MutableState<String>,
    projectState: MutableState<String>,
    customerState: MutableState<String>,
    warrantyState: MutableState<String>,
    userDepartmentState: MutableState<String>,
    useAddressState: MutableState<String>,
    productDetailsState: MutableState<String>,
    remarksState: MutableState<String>,
    captions: SnapshotStateMap<Long, String>,
    associatedState: State<List<MediaFileEntity>>,
    pendingExportFileState: MutableState<File?>,
    showExportOptionsState: MutableState<Boolean>,
    pdfExportingState: MutableState<Boolean>
) {
    // Repository writes that finish before a later step throws are not undone, so a failed PDF
    // render still leaves the edited fields saved.
    runCatching {
        val parsedDate = parsedDate(row, dateTextState)
        val parsedAmount = parsedAmount(row, amountTextState)
        val paymentCurrency = selectedCurrency(paymentCurrencyState, row)
        val selectedMerchant = selectedMerchant(merchantState, row)
        // The association number is written back to its state before draft() reads that state, so
        // the form and the saved draft show the freshly built value.
        associationNumberState.value = buildAssociationNumber(parsedDate, subjectState.value, receiptId)

        // This write and exportRow below pass the same parsed and normalized values, so the PDF
        // matches what is stored. The card reference depends on both the payment method and the
        // last-4 text.
        repository.updateReceiptExtendedFields(
            receiptId = receiptId,
            date = parsedDate,
            merchant = selectedMerchant,
            amount = parsedAmount,
            currency = paymentCurrency,
            subject = subjectState.value,
            tax = parsedOptionalAmount(taxTextState.value),
            subtotal = parsedOptionalAmount(subtotalTextState.value),
            paymentMethod = normalizePaymentMethod(paymentMethodState.value),
            paymentReference = normalizePaymentReference(paymentMethodState.value, cardLast4State.value),
            invoiceNumber = invoiceNumberState.value
        )

        // The copy sets associationNumber explicitly from the value written above, independent of
        // how draft() uses associationNumberState.
        val draft = draft(
            associationNumberState = associationNumberState,
            activityContentState = activityContentState,
            purchaseHandlerState = purchaseHandlerState,
            purchaseAddressState = purchaseAddressState,
            salesHandlerState = salesHandlerState,
            merchantState = merchantState,
            projectState = projectState,
            customerState = customerState,
            warrantyState = warrantyState,
            userDepartmentState = userDepartmentState,
            useAddressState = useAddressState,
            productDetailsState = productDetailsState,
            paymentCurrencyState = paymentCurrencyState,
            paymentMethodState = paymentMethodState,
            remarksState = remarksState
        ).copy(associationNumber = associationNumberState.value)

        val captionMap = currentCaptions(captions, associatedState)
        // Captions are keyed by media id and are saved together with the draft for this receipt.
        repository.saveExpenseAssociationDraft(receiptId, draft, captionMap)

        // The row is changed only in memory for the exporter; the persisted copy was updated by
        // the repository call above.
        val exportRow = row.copy(
            receipt = row.receipt.copy(
                receiptDate = parsedDate,
                vendor = selectedMerchant,
                amountMinor = parsedAmount,
                currency = paymentCurrency,
                taxMinor = parsedOptionalAmount(taxTextState.value),
                subtotalMinor = parsedOptionalAmount(subtotalTextState.value),
                paymentMethod = normalizePaymentMethod(paymentMethodState.value),
                cardLast4 = normalizePaymentReference(paymentMethodState.value, cardLast4State.value),
                invoiceNumber = invoiceNumberState.value,
                subject = subjectState.value
            )
        )
        // The captions are gathered again here, so the exporter receives the current caption map
        // alongside the attached media list.
        ExpensePdfExporter.create(
            context = context,
            row = exportRow,
            draft = draft,
            attachments = associatedState.value,
            captions = currentCaptions(captions, associatedState)
        )
    }.onSuccess { file ->
        pendingExportFileState.value = file
        // The file is kept in state before the options are shown, so the options UI has a file to
        // act on.
        showExportOptionsState.value = true
    }.onFailure { throwable ->
        Toast.makeText(context, throwable.message ?: I18n.t("receipt.pdf_compress_failed"), Toast.LENGTH_LONG).show()
    }
    // This line runs after both the success and failure branches, so the exporting flag is cleared
    // even when the export fails.
    pdfExportingState.value = false
}
