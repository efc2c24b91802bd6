/*
 * A suspend wrapper that passes explicitRequest to the repository's post-login import resume and
 * returns its queued count.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun resumeImportLambda(repository: EzLedgerRepository, explicitRequest: Boolean): Int {
    return repository.resumeImportAfterLogin(explicitRequest)
}
