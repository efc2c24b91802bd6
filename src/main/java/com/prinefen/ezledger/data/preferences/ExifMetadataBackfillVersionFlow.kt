/*
 * Maps each preferences snapshot to the stored EXIF metadata backfill version, emitting 0 when
 * that key has never been written.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ExifMetadataBackfillVersionFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect { collector.emit(it[AppPreferences.Keys.EXIF_METADATA_BACKFILL_VERSION] ?: 0) }
    }
}
