/*
 * Saves a change of one day's journal type through the repository, raising a saving flag around
 * the call and reporting the outcome in a toast.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.widget.Toast
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun changeJournalTypeTask(
    repository: EzLedgerRepository,
    day: Long,
    previousJournalType: String,
    targetType: String,
    context: Context,
    setSaving: (Boolean) -> Unit,
    setActiveJournalType: (String) -> Unit,
) {
    setSaving(true)
    runCatching { repository.changeJournalType(day, previousJournalType, targetType) }
        .onSuccess {
            // The active type changes only on success, so a failed save leaves the previous type
            // showing.
            setActiveJournalType(targetType)
            Toast.makeText(context, "日志类型已保存", Toast.LENGTH_SHORT).show()
        }
        .onFailure {
            Toast.makeText(context, "日志类型保存失败", Toast.LENGTH_LONG).show()
        }
    // Reached in both outcomes, because runCatching turns a thrown error into a failure instead of
    // skipping this line.
    setSaving(false)
}
