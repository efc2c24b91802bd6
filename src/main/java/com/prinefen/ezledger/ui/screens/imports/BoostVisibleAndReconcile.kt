/*
 * Boosts the given visible item ids in the repository, then reconciles their missing sources in
 * that order.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun boostVisibleAndReconcile(repository: EzLedgerRepository, visibleIds: List<Long>) {
    repository.boostVisible(visibleIds)
    repository.reconcileVisibleMissingSources(visibleIds)
}
