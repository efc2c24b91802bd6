/*
 * A suspend wrapper that returns the count from the repository's pending-import confirmation.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun confirmPendingImportLambda(repository: EzLedgerRepository): Int {
    return repository.confirmPendingImport()
}
