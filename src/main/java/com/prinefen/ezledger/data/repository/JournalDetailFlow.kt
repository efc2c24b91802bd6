/*
 * Turns each emission of the source row list into the detail of one journal type on one local day.
 * Rows are filtered, put into canonical order and cached on the repository twice, then emitted.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.JournalDetailData
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.util.JournalTimelineProjection

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class JournalDetailFlow(
    private val repository: EzLedgerRepository,
    private val source: Flow<List<JournalSourceRow>>,
    private val start: Long,
    private val journalType: String,
) : Flow<JournalDetailData> {
    override suspend fun collect(collector: FlowCollector<JournalDetailData>) {
        source.collect { rows ->
            val detailRows = JournalTimelineProjection.canonicalRows(
                rows.filter {
                    // A row is kept only when its journal type matches and its effective event
                    // date falls on the local day that starts at start.
                    repository.journalTypeFor(it) == journalType &&
                        repository.startOfLocalDay(repository.effectiveEventDate(it)) == start
                },
            )
            repository.cacheJournalTimeline(start, journalType, detailRows)
            // journalId is the first non-null id among the canonical rows, or null when none has
            // one.
            val data = JournalDetailData(
                date = start,
                journalType = journalType,
                journalId = detailRows.firstNotNullOfOrNull { it.journalId },
                rows = detailRows,
            )
            repository.journalDetailSnapshotCache[repository.journalCacheKey(start, journalType)] = data
            collector.emit(data)
        }
    }
}
