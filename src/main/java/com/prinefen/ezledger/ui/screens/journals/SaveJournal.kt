/*
 * Saves a day's journal type, name, participants and weather location through the repository, with
 * a saving flag set around the call. Success leaves editing mode, and failure keeps it.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.widget.Toast

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun saveJournal(
    setSaving: (Boolean) -> Unit,
    repository: EzLedgerRepository,
    day: Long,
    getActiveJournalType: () -> String,
    getJournalName: () -> String,
    getParticipants: () -> String,
    getWeatherLocation: () -> String,
    context: Context,
    setEditing: (Boolean) -> Unit
) {
    setSaving(true)
    // The getters are read here, inside runCatching, so an exception thrown by them also counts as
    // a failed save.
    val result = runCatching {
        repository.saveJournalDetails(
            day,
            getActiveJournalType(),
            getJournalName(),
            getParticipants(),
            getWeatherLocation()
        )
    }
    if (result.isSuccess) {
        setEditing(false)
        Toast.makeText(context, "日志信息已保存", Toast.LENGTH_SHORT).show()
    }
    if (result.isFailure) {
        Toast.makeText(context, "日志信息保存失败", Toast.LENGTH_LONG).show()
    }
    setSaving(false)
}
