/*
 * Writes the migration completed flag as given; false is stored explicitly, not removed.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setMigrationCompleted(completed: Boolean) { set(AppPreferences.Keys.MIGRATION_COMPLETED, completed) }
