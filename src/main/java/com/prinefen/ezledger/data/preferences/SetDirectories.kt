/*
 * Writes the given string unchanged as the directories preference, replacing any earlier value.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setDirectories(value: String) { set(AppPreferences.Keys.DIRECTORIES, value) }
