/*
 * Journal hint whose fields all have defaults: journalType falls back to UNKNOWN and confidence to
 * zero.
 */
package com.prinefen.ezledger.auth

data class CloudJournalHint(
    val journalType: String = "UNKNOWN",
    val eventKey: String = "",
    val eventName: String = "",
    val eventTime: String = "",
    val cityRegion: String = "",
    val weather: String = "",
    val confidence: Int = 0,
    val reason: String = ""
)
