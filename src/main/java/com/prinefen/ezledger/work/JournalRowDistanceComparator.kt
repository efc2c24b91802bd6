/*
 * Orders journal rows by how far the worker's effective time for each row lies from centerTime,
 * nearest first. Rows at equal distance on either side compare equal.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.JournalSourceRow

internal class JournalRowDistanceComparator(
    private val worker: CloudAiWorker,
    private val centerTime: Long,
) : Comparator<JournalSourceRow> {
    override fun compare(a: JournalSourceRow, b: JournalSourceRow): Int =
        compareValues(
            kotlin.math.abs(worker.journalRowEffectiveTime(a) - centerTime),
            kotlin.math.abs(worker.journalRowEffectiveTime(b) - centerTime),
        )
}
