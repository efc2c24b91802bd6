/*
 * Builds a registration request from the sign-up form's Compose states, submits it through the
 * repository and then calls the caller's logged-in callback.
 */
package com.prinefen.ezledger.ui.screens.account

import com.prinefen.ezledger.auth.RegistrationRequest
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun registerAppUser(
    repository: EzLedgerRepository,
    onLoggedIn: () -> Unit,
    usernameState: androidx.compose.runtime.MutableState<String>,
    passwordState: androidx.compose.runtime.MutableState<String>,
    firstNameState: androidx.compose.runtime.MutableState<String>,
    lastNameState: androidx.compose.runtime.MutableState<String>,
    phoneState: androidx.compose.runtime.MutableState<String>,
    emailState: androidx.compose.runtime.MutableState<String>,
) {
    // Only the username is trimmed; the password and contact fields are sent exactly as typed.
    repository.registerAppUser(
        RegistrationRequest(
            username = usernameState.value.trim(),
            password = passwordState.value,
            firstName = firstNameState.value,
            lastName = lastNameState.value,
            phone = phoneState.value,
            email = emailState.value,
        ),
    )
    // This runs only if registration returns normally, because a thrown failure propagates and
    // skips the callback.
    onLoggedIn()
}
