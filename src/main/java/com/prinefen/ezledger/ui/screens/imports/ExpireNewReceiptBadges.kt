/*
 * Expires new-receipt badges in the repository, using the time read from the badge clock state
 * when called.
 */
package com.prinefen.ezledger.ui.screens.imports

import androidx.compose.runtime.State
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun expireNewReceiptBadges(repository: EzLedgerRepository, badgeClock: State<Long>) {
    repository.expireNewReceiptBadges(badgeClock.value)
}
