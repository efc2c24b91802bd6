/*
 * Persists the chosen set of material types for import, setting the shared saving flag around the
 * repository call and showing a toast on either result; only success calls onBack.
 */
package com.prinefen.ezledger.ui.screens.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveImportTypeSettings(
    context: Context,
    repository: EzLedgerRepository,
    saving: MutableState<Boolean>,
    selectedTypes: MutableState<Set<MaterialType>>,
    onBack: () -> Unit,
) {
    saving.value = true
    runCatching {
        repository.saveImportTypeSettings(selectedTypes.value)
    }.onSuccess {
        Toast.makeText(context, I18n.t("account.settings_saved"), Toast.LENGTH_SHORT).show()
        onBack()
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG)
            .show()
    }
    // Reached after either branch because runCatching absorbs the failure instead of rethrowing
    // it, so a failed save still clears the flag.
    saving.value = false
}
