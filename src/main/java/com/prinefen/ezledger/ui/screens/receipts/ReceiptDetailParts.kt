package com.prinefen.ezledger.ui.screens.receipts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import com.prinefen.ezledger.util.parseAmountInputMinor
import com.prinefen.ezledger.work.WorkScheduler
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/** What the manual association picker starts from: the confirmed links and the files that may be linked. */
internal data class SelectObjectUiState(
    val selectedObjects: Set<Long>,
    val manualCandidates: List<MediaFileEntity>,
)

/** Receipt dates are edited as yyyy-MM-dd in the user's time zone. */
internal fun receiptDateFormat() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
    timeZone = TimeZone.getTimeZone(I18n.localeSettings().timeZoneId)
    isLenient = false
}

internal fun parseDateMillis(text: String): Long? = runCatching { receiptDateFormat().parse(text.trim())?.time }.getOrNull()

/** A blank field keeps the receipt's date; text that is no date fails the save. */
internal fun parsedDate(row: ReceiptListRow, dateText: MutableState<String>): Long =
    if (dateText.value.isBlank()) row.receipt.receiptDate
    else parseDateMillis(dateText.value) ?: error("${I18n.t("journal.family_date")}: ${dateText.value}")

internal fun parsedAmount(row: ReceiptListRow, amountText: MutableState<String>): Long =
    if (amountText.value.isBlank()) row.receipt.amountMinor else parsedOptionalAmount(amountText.value)!!

/** Null for a blank field; text that is no amount fails the save. */
internal fun parsedOptionalAmount(text: String): Long? =
    if (text.isBlank()) null else parseAmountInputMinor(text) ?: error("${I18n.t("receipt.amount")}: $text")

internal fun selectedCurrency(currency: MutableState<String>, row: ReceiptListRow): String =
    currency.value.trim().uppercase(Locale.ROOT).ifBlank { row.receipt.currency }

internal fun selectedMerchant(merchant: MutableState<String>, row: ReceiptListRow): String =
    merchant.value.trim().ifBlank { row.receipt.vendor }

/** Date, subject and receipt id, e.g. 20260105-MEALS-12. */
internal fun buildAssociationNumber(date: Long, subject: String, receiptId: Long): String {
    val day = receiptDateFormat().format(date).replace("-", "")
    val code = subject.trim().uppercase(Locale.ROOT).replace(Regex("\\s+"), "_").ifBlank { "RECEIPT" }
    return "$day-$code-$receiptId"
}

internal fun normalizePaymentMethod(method: String): String = method.trim().uppercase(Locale.ROOT)

/** Only a card payment keeps a reference: the card's last four digits. */
internal fun normalizePaymentReference(method: String, cardLast4: String): String =
    if ("CARD" in normalizePaymentMethod(method)) cardLast4.filter(Char::isDigit).takeLast(4) else ""

internal fun draft(
    associationNumberState: MutableState<String>,
    activityContentState: MutableState<String>,
    purchaseHandlerState: MutableState<String>,
    purchaseAddressState: MutableState<String>,
    salesHandlerState: MutableState<String>,
    merchantState: MutableState<String>,
    projectState: MutableState<String>,
    customerState: MutableState<String>,
    warrantyState: MutableState<String>,
    userDepartmentState: MutableState<String>,
    useAddressState: MutableState<String>,
    productDetailsState: MutableState<String>,
    paymentCurrencyState: MutableState<String>,
    paymentMethodState: MutableState<String>,
    remarksState: MutableState<String>,
) = ExpenseAssociationDraft(
    associationNumber = associationNumberState.value.trim(),
    activityContent = activityContentState.value.trim(),
    purchaseHandler = purchaseHandlerState.value.trim(),
    purchaseAddress = purchaseAddressState.value.trim(),
    salesHandler = salesHandlerState.value.trim(),
    merchant = merchantState.value.trim(),
    project = projectState.value.trim(),
    customer = customerState.value.trim(),
    warranty = warrantyState.value.trim(),
    userDepartment = userDepartmentState.value.trim(),
    useAddress = useAddressState.value.trim(),
    productDetails = productDetailsState.value.trim(),
    paymentCurrency = paymentCurrencyState.value.trim(),
    paymentMethod = normalizePaymentMethod(paymentMethodState.value),
    remarks = remarksState.value.trim(),
)

/** The captions of the files still linked. */
internal fun currentCaptions(captions: SnapshotStateMap<Long, String>, associated: State<List<MediaFileEntity>>): Map<Long, String> =
    associated.value.mapNotNull { media -> captions[media.id]?.let { media.id to it } }.toMap()

/** Nearest to the target time first; without a target, newest first. */
internal fun <T> associationTimeComparator(targetTime: Long?, timeOf: (T) -> Long): Comparator<T> =
    if (targetTime == null) compareByDescending(timeOf) else compareBy { Math.abs(timeOf(it) - targetTime) }

internal val MediaFileEntity.isSelectableForManualAssociation: Boolean
    get() = !isDeleted && sourceState == "ACTIVE"

/** Shown while the background association run is linking files, whose links a manual save replaces. */
@Composable
internal fun associationEquipmentBusyMessage(): String? {
    val context = LocalContext.current
    val running by remember(context) {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow(WorkScheduler.ASSOCIATE)
            .map { infos -> infos.any { it.state == WorkInfo.State.RUNNING } }
    }.collectAsState(false)
    return if (running) I18n.t("association.busy") else null
}

/** The candidate row scrolls as the snapping LazyRow does; the column count only sizes its cards. */
internal fun Modifier.selectCenteredPreviewScroll(@Suppress("UNUSED_PARAMETER") columns: Int): Modifier = this

internal fun floatingActionBottomInset(bottomInset: Dp, fallbackInset: Dp): Dp =
    if (bottomInset > 0.dp) bottomInset + fallbackInset else fallbackInset

/** The file's picture scaled down, or its name when it can't be decoded. */
@Composable
internal fun AssociationPreview(media: MediaFileEntity, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, media.uri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(media.uri))?.use {
                    BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 4 })
                }
            }.getOrNull()
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it.asImageBitmap(), media.displayName, Modifier, contentScale = ContentScale.Crop) }
            ?: Text(media.displayName, fontSize = 8.sp, maxLines = 2)
    }
}

@Composable
internal fun AssociationCheckBox(checked: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Checkbox(checked = checked, onCheckedChange = { onClick() }, modifier = modifier)
}
