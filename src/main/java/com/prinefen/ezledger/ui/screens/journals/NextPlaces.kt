/*
 * Collects the non-blank display addresses of the journal's location groups, keeping their order
 * and any repeated addresses.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.runtime.State

import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.util.JournalTimelineProjection.journalLocationGroups

internal fun nextPlaces(mediaRows: State<List<JournalSourceRow>>): List<String> {
    return journalLocationGroups(mediaRows.value).map { it.displayAddress }.filter { it.isNotBlank() }
}
