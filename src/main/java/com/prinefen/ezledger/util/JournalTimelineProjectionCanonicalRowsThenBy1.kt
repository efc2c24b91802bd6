package com.prinefen.ezledger.util

import com.prinefen.ezledger.data.local.JournalSourceRow

/** Ties are broken by ascending media id. */
internal val canonicalRowOrder: Comparator<JournalSourceRow> =
    watermarkVerifiedFirstOrder.thenBy { it.mediaId }
