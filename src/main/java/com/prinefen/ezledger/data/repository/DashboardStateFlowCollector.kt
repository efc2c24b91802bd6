/*
 * Passes each dashboard state through the repository, records the returned value on it, then
 * forwards that value downstream.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.domain.model.DashboardState

import kotlinx.coroutines.flow.FlowCollector

class DashboardStateFlowCollector(
    private val collector: FlowCollector<DashboardState>,
    private val repository: EzLedgerRepository,
) : FlowCollector<DashboardState> {
    override suspend fun emit(value: DashboardState) {
        // Remember the stabilized state before passing it downstream
        val stabilized = repository.stabilizeDashboardDuringResume(value)
        // This is set first because the downstream emit suspends and may throw.
        repository.lastPublishedDashboard = stabilized
        collector.emit(stabilized)
    }
}
