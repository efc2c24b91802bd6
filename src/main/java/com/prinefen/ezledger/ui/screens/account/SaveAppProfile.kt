/*
 * Saves edits to the signed-in user's profile. The form fields are combined with the session
 * user's id, uid and status into a profile, which the repository updates. The outcome is reported
 * by a toast. The saving flag is raised before the call and lowered after it, so the UI can show
 * progress.
 */
package com.prinefen.ezledger.ui.screens.account

import android.widget.Toast
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.AppUserProfile
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveAppProfile(
    repository: EzLedgerRepository,
    savingState: androidx.compose.runtime.MutableState<Boolean>,
    sessionState: androidx.compose.runtime.State<AppAuthSession>,
    usernameState: androidx.compose.runtime.MutableState<String>,
    firstNameState: androidx.compose.runtime.MutableState<String>,
    lastNameState: androidx.compose.runtime.MutableState<String>,
    phoneState: androidx.compose.runtime.MutableState<String>,
    emailState: androidx.compose.runtime.MutableState<String>,
    context: android.content.Context,
) {
    // The flag is raised before the update. runCatching captures any failure, so the reset at the
    // end still runs.
    savingState.value = true
    runCatching {
        val session = sessionState.value
        repository.updateAppUser(
            session = session,
            profile = AppUserProfile(
                id = sessionState.value.user.id,
                uid = sessionState.value.user.uid,
                username = usernameState.value.trim(),
                firstName = firstNameState.value,
                lastName = lastNameState.value,
                phone = phoneState.value,
                email = emailState.value,
                status = sessionState.value.user.status,
            ),
        )
    }.onSuccess {
        Toast.makeText(context, I18n.t("account.profile_updated"), Toast.LENGTH_SHORT).show()
    }.onFailure {
        // Shows the exception's own message when it has one, and otherwise the localized generic
        // update error.
        Toast.makeText(context, it.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG).show()
    }
    // This is reached after either the success or the failure branch has shown its toast.
    savingState.value = false
}
