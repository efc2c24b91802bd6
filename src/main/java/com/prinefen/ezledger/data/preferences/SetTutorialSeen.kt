/*
 * Writes whether the tutorial was seen; false is stored, not removed.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTutorialSeen(seen: Boolean) { set(AppPreferences.Keys.TUTORIAL_SEEN, seen) }
