package com.prinefen.ezledger.util

import com.prinefen.ezledger.data.local.JournalSourceRow

/** Rows with the latest effective time come first. */
internal val newestFirstOrder: Comparator<JournalSourceRow> =
    compareByDescending { JournalTimelineProjection.effectiveTime(it) }
