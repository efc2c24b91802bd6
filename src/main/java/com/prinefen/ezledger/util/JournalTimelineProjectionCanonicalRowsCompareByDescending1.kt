package com.prinefen.ezledger.util

import com.prinefen.ezledger.data.local.JournalSourceRow

/** Rows whose duplicate state is KEEP come first. */
internal val keepFirstOrder: Comparator<JournalSourceRow> =
    compareByDescending { it.duplicateState?.name == "KEEP" }
