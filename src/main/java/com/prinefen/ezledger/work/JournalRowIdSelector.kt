/*
 * Wraps reading a journal source row's id as a reusable function object.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.JournalSourceRow

private class JournalRowIdSelector : (JournalSourceRow) -> Long {
    override fun invoke(item: JournalSourceRow): Long = item.id
}
