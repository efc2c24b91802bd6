/*
 * Submits a password change for the signed-in user by passing the current session, its user and
 * both typed passwords to the repository while the saving flag is set, then reports the result
 * with a toast.
 */
package com.prinefen.ezledger.ui.screens.account

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun savePasswordChange(
    context: Context,
    repository: EzLedgerRepository,
    saving: MutableState<Boolean>,
    session: State<AppAuthSession>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    onBack: () -> Unit,
) {
    saving.value = true
    runCatching {
        repository.updateAppUser(
            session.value,
            session.value.user,
            currentPassword.value,
            newPassword.value,
        )
    }.onSuccess {
        // The inputs are wiped only on success; a failed attempt leaves them as typed so the user
        // can retry.
        currentPassword.value = ""
        newPassword.value = ""
        Toast.makeText(context, I18n.t("account.password_updated"), Toast.LENGTH_SHORT).show()
        onBack()
    }.onFailure { error ->
        Toast.makeText(context, error.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG)
            .show()
    }
    saving.value = false
}
