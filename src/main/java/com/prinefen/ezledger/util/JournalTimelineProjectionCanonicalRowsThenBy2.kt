package com.prinefen.ezledger.util

import com.prinefen.ezledger.data.local.JournalSourceRow

/** Ties are broken by ascending media id. */
internal val newestRowOrder: Comparator<JournalSourceRow> =
    newestFirstOrder.thenBy { it.mediaId }
