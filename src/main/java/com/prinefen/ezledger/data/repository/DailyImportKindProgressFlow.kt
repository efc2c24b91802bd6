/*
 * Wraps a flow of progress row lists as a flow of maps keyed by media kind, converting each list
 * as it arrives.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.MediaKindProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class DailyImportKindProgressFlow(
    private val source: Flow<List<MediaKindProgress>>
) : Flow<Map<MediaKind, MediaKindProgress>> {
    override suspend fun collect(collector: FlowCollector<Map<MediaKind, MediaKindProgress>>) {
        // Each call to collect starts its own collection of source.
        source.collect(DailyImportKindProgressCollector(collector))
    }
}
