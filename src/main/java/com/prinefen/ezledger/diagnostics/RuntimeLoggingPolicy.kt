/*
 * Stores whether runtime logging is on in private shared preferences, and turning it off also
 * wipes stored crash and log data.
 */
package com.prinefen.ezledger.diagnostics

import android.content.Context

object RuntimeLoggingPolicy {
    private const val PREFS = "ezledger_runtime_logging_policy"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_UPDATED_AT = "updated_at"

    /**
     * Reads as enabled until update has stored a value.
     */
    fun isEnabled(context: Context): Boolean =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)

    fun update(context: Context, enabled: Boolean) {
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
        // Disabling wipes what was already collected as well as stopping new collection.
        if (!enabled) {
            RuntimeCrashRecorder.clear(context)
            RuntimeLogOutbox.clear(context)
        }
    }
}
