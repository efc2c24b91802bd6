package com.prinefen.ezledger.ui.screens.journals

import java.util.Calendar

/** Local midnight (the default time zone, which I18n.use sets to the app's) of the day holding value, as the journal screens count days. */
internal fun startOfDay(value: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = value
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/** Local midnight of the following day; adding a calendar day keeps DST days right. */
internal fun nextLocalDay(dayStart: Long): Long =
    Calendar.getInstance().apply {
        timeInMillis = startOfDay(dayStart)
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis
