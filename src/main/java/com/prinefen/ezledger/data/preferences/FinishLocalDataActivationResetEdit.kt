/*
 * Ends a pending local reset activation by removing the scan cutoff and setting the pending flag
 * to false.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal val finishLocalDataActivationResetEdit: suspend MutablePreferences.() -> Unit = {
    remove(AppPreferences.Keys.LOCAL_RESET_SCAN_CUTOFF)
    this[AppPreferences.Keys.LOCAL_RESET_ACTIVATION_PENDING] = false
}
