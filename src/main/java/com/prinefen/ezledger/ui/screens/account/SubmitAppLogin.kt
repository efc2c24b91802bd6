/*
 * Submits the login form according to the selected mode. Password mode and code mode each log in
 * through the repository and then call the logged-in callback, so a thrown failure skips the
 * callback.
 */
package com.prinefen.ezledger.ui.screens.account

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun submitAppLogin(
    repository: EzLedgerRepository,
    onLoggedIn: () -> Unit,
    modeState: androidx.compose.runtime.MutableState<AccountMode>,
    identityState: androidx.compose.runtime.MutableState<String>,
    passwordState: androidx.compose.runtime.MutableState<String>,
    codeState: androidx.compose.runtime.MutableState<String>,
) {
    when (modeState.value) {
        AccountMode.PASSWORD -> {
            val identity = identityState.value
            val password = passwordState.value
            repository.loginAppUser(identity, password)
            onLoggedIn()
        }

        AccountMode.CODE -> {
            val identity = identityState.value
            val code = codeState.value
            // This uses the same "email" channel that requestAppLoginCode sends codes on.
            repository.loginAppUserWithCode("email", identity, code)
            onLoggedIn()
        }

        // Register mode makes no repository call here and only invokes the callback.
        AccountMode.REGISTER -> onLoggedIn()
    }
}
