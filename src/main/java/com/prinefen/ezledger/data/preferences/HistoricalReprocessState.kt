/*
 * Snapshot of a historical reprocess run: its owner, generation, cutoff and staging cursor.
 */
package com.prinefen.ezledger.data.preferences

data class HistoricalReprocessState(
    val ownerId: Long = 0L,
    val generation: Long = 0L,
    val cutoffTime: Long = 0L,
    val lastStagedMediaId: Long = 0L,
    val completedGeneration: Long = 0L
) {
    /**
     * Inactive unless owner, generation and cutoff are all positive.
     */
    val active: Boolean get() = ownerId > 0L && generation > 0L && cutoffTime > 0L
}
