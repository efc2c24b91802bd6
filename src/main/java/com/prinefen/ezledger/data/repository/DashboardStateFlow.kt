/*
 * Decorates a dashboard state flow, routing each collection through a collector that is tied to
 * the repository.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.domain.model.DashboardState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DashboardStateFlow(
    private val flow: Flow<DashboardState>,
    private val repository: EzLedgerRepository,
) : Flow<DashboardState> {
    override suspend fun collect(
        collector: FlowCollector<DashboardState>,
    ) {
        // A new wrapper is built on each collect call, so this class keeps no state of its own
        // between collections.
        flow.collect(DashboardStateFlowCollector(collector, repository))
    }
}
