/*
 * Stores the OCR mode and the AI on/off choice together in one repository call, setting the saving
 * flag while it runs and toasting the result; only success navigates back.
 */
package com.prinefen.ezledger.ui.screens.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveSmartRecognitionSettings(
    context: Context,
    repository: EzLedgerRepository,
    saving: MutableState<Boolean>,
    ocrMode: MutableState<String>,
    aiEnabled: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    saving.value = true
    runCatching {
        repository.saveSmartRecognitionSettings(ocrMode.value, aiEnabled.value)
    }.onSuccess {
        Toast.makeText(context, I18n.t("account.settings_saved"), Toast.LENGTH_SHORT).show()
        onBack()
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG)
            .show()
    }
    // Runs after onBack on success and after the failure toast otherwise, because runCatching
    // absorbs the exception.
    saving.value = false
}
