/*
 * Saves a material's edited details by reading the current values of the Compose state holders,
 * converting the amount text to minor units and writing everything through one updateMaterial
 * call. The outcome is shown as a toast. The state holders are only read here and never written
 * back.
 */
package com.prinefen.ezledger.ui.screens.materials

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.util.parseAmountInputMinor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveMaterialDetails(
    amountText: MutableState<String>,
    repository: EzLedgerRepository,
    mediaId: Long,
    currency: String,
    materialType: State<MaterialType>,
    categoryCodes: MutableState<Set<String>>,
    project: MutableState<String>,
    seller: MutableState<String>,
    payee: MutableState<String>,
    contactValues: MutableState<Set<String>>,
    documentDate: MutableState<Long>,
    fileName: MutableState<String>,
    note: MutableState<String>,
    context: Context
) {
    // When parseAmountInputMinor returns null, the amount saved is 0, so the update still runs
    // instead of stopping.
    val selectedAmount = parseAmountInputMinor(amountText.value) ?: 0L
    // Any exception from the repository call is caught here and reported through the failure toast
    // instead of reaching the caller.
    runCatching {
        // withContext returns to the caller's dispatcher, so the toasts below are not shown from
        // an IO thread.
        withContext(Dispatchers.IO) {
            repository.updateMaterial(
                mediaId = mediaId,
                amountMinor = selectedAmount,
                currency = currency,
                materialType = materialType.value,
                categoryCodes = categoryCodes.value,
                project = project.value,
                seller = seller.value,
                payee = payee.value,
                contactValues = contactValues.value,
                documentDate = documentDate.value,
                fileName = fileName.value,
                note = note.value
            )
        }
    }.onSuccess {
        Toast.makeText(context, I18n.t("material.detail.updated"), Toast.LENGTH_SHORT).show()
    }.onFailure {
        Toast.makeText(context, I18n.t("error.update_failed"), Toast.LENGTH_LONG).show()
    }
}
