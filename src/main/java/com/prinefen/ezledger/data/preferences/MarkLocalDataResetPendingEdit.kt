/*
 * Builds an edit that queues a local data reset for a version code, install time and policy
 * version.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Negative inputs are stored as 0. The edit removes any old scan cutoff and sets the activation
 * flag that finishLocalDataActivationResetEdit later clears.
 */
internal fun markLocalDataResetPendingEdit(
    versionCode: Int,
    installTime: Long,
    policyVersion: Long
): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.LOCAL_RESET_PENDING_VERSION_CODE] = versionCode.coerceAtLeast(0)
    this[AppPreferences.Keys.LOCAL_RESET_PENDING_INSTALL_TIME] = installTime.coerceAtLeast(0L)
    this[AppPreferences.Keys.LOCAL_RESET_PENDING_POLICY_VERSION] = policyVersion.coerceAtLeast(0L)
    remove(AppPreferences.Keys.LOCAL_RESET_SCAN_CUTOFF)
    this[AppPreferences.Keys.LOCAL_RESET_ACTIVATION_PENDING] = true
}
