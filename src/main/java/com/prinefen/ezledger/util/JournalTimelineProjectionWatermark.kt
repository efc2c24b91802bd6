package com.prinefen.ezledger.util

/** Reads the location stamped in a row's watermark. */
internal val watermarkLocationOf = JournalTimelineProjection::watermarkLocation
