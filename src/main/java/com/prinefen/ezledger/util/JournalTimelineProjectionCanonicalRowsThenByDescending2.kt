package com.prinefen.ezledger.util

import com.prinefen.ezledger.data.local.JournalSourceRow

/** Among equal rows, those with a verified watermark come first. */
internal val watermarkVerifiedFirstOrder: Comparator<JournalSourceRow> =
    preferredFirstOrder.thenByDescending { it.watermarkVerified }
