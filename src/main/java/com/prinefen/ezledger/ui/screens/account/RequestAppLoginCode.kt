/*
 * Asks the repository to send a login code over the email channel, then marks the code as sent.
 */
package com.prinefen.ezledger.ui.screens.account

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun requestAppLoginCode(
    repository: EzLedgerRepository,
    identityState: androidx.compose.runtime.MutableState<String>,
    codeSentState: androidx.compose.runtime.MutableState<Boolean>,
) {
    repository.requestAppLoginCode("email", identityState.value)
    // This is set only after the request returns without throwing.
    codeSentState.value = true
}
