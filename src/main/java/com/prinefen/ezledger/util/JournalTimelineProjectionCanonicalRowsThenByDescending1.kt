package com.prinefen.ezledger.util

import com.prinefen.ezledger.data.local.JournalSourceRow

/** Among equal rows, those whose duplicate state is PREFERRED come first. */
internal val preferredFirstOrder: Comparator<JournalSourceRow> =
    keepFirstOrder.thenByDescending { it.duplicateState?.name == "PREFERRED" }
