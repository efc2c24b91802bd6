/*
 * Turns each upstream list of journal source rows into per-day summaries for one journal type,
 * sorted by date. Rows are grouped by the local start of day of their effective event date. For
 * each day, rows of the matching type become canonical timeline rows, which go into the detail and
 * timeline caches before the day is summarized. The month list is cached only while business data
 * is visible, then emitted.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.JournalDaySummary
import com.prinefen.ezledger.data.local.JournalDetailData
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.util.JournalTimelineProjection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class JournalMonthFlow(
    private val upstream: Flow<List<JournalSourceRow>>,
    private val repository: EzLedgerRepository,
    private val start: Long,
    private val journalType: String,
) : Flow<List<JournalDaySummary>> {
    override suspend fun collect(collector: FlowCollector<List<JournalDaySummary>>) {
        upstream.collect { rows ->
            val snapshot = rows
                .groupBy { repository.startOfLocalDay(repository.effectiveEventDate(it)) }
                .map { (date, sourceRows) ->
                    val timelineRows = JournalTimelineProjection.canonicalRows(
                        sourceRows.filter { row -> repository.journalTypeFor(row) == journalType }
                    )
                    // The detail cache is written even when business data is hidden, and journalId
                    // is the first non-null id among the timeline rows, or null.
                    repository.journalDetailSnapshotCache[repository.journalCacheKey(date, journalType)] = JournalDetailData(
                        date = date,
                        journalType = journalType,
                        journalId = timelineRows.firstNotNullOfOrNull { it.journalId },
                        rows = timelineRows
                    )
                    repository.cacheJournalTimeline(date, journalType, timelineRows)
                    repository.summarizeJournalDay(date, journalType, sourceRows)
                }
                .sortedBy { it.date }
            if (repository.businessDataVisible.value) {
                repository.journalMonthSnapshotCache[repository.journalMonthSnapshotKey(start, journalType)] = snapshot
                // Once more than 24 months are cached, drop the oldest entries down to 16.
                if (repository.journalMonthSnapshotCache.size > 24) {
                    // This relies on the key iteration order, so with 25 entries the first 9 keys
                    // are removed.
                    repository.journalMonthSnapshotCache.keys.take(repository.journalMonthSnapshotCache.size - 16).forEach(repository.journalMonthSnapshotCache::remove)
                }
            }
            collector.emit(snapshot)
        }
    }
}
