/*
 * Forwards the current auth session to the repository to log out that app user.
 */
package com.prinefen.ezledger.ui.screens.more

import androidx.compose.runtime.State
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.data.repository.EzLedgerRepository

suspend fun logoutCurrentUser(repository: EzLedgerRepository, authSession: State<AppAuthSession?>) {
    // The state value is read once at call time; a null session is passed through unchanged.
    repository.logoutAppUser(authSession.value)
}
