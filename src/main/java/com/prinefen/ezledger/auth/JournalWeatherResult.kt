/*
 * Immutable weather record holding text, location and date, with optional coordinates and a source
 * that defaults to open_meteo.
 */
package com.prinefen.ezledger.auth

data class JournalWeatherResult(
    val weather: String,
    val location: String,
    val date: String,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val source: String = "open_meteo"
)
