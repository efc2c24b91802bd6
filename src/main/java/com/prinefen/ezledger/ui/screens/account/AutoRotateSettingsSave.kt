/*
 * Saves the auto-rotate toggle through the repository while the saving flag is set, then reports
 * the outcome with a toast; only a successful save navigates back.
 */
package com.prinefen.ezledger.ui.screens.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveAutoRotateSettings(
    context: Context,
    repository: EzLedgerRepository,
    saving: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    saving.value = true
    // runCatching catches any exception from the save, so the saving flag is still reset below
    // when the save fails.
    runCatching {
        repository.saveAppAutoRotateSetting(enabled.value)
    }.onSuccess {
        Toast.makeText(context, I18n.t("account.settings_saved"), Toast.LENGTH_SHORT).show()
        onBack()
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG)
            .show()
    }
    saving.value = false
}
