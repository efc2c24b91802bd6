/*
 * Recovers local data for the current session and discards any exception the repository throws
 * instead of passing it to the caller.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal class LocalDataRecoveryTask(
    private val repository: EzLedgerRepository
) {
    suspend fun execute() {
        runCatching { repository.recoverLocalDataForCurrentSession() }
    }
}
