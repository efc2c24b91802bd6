/*
 * Builds an edit that records a local data reset as handled for a version code, install time and
 * policy version.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Negative values are stored as 0, and the pending copies written by markLocalDataResetPendingEdit
 * are removed.
 */
internal fun markLocalDataResetHandledEdit(
    versionCode: Int,
    installTime: Long,
    policyVersion: Long
): suspend MutablePreferences.() -> Unit = {
    this[AppPreferences.Keys.LOCAL_RESET_VERSION_CODE] = versionCode.coerceAtLeast(0)
    this[AppPreferences.Keys.LOCAL_RESET_INSTALL_TIME] = installTime.coerceAtLeast(0L)
    this[AppPreferences.Keys.LOCAL_RESET_POLICY_VERSION] = policyVersion.coerceAtLeast(0L)
    remove(AppPreferences.Keys.LOCAL_RESET_PENDING_VERSION_CODE)
    remove(AppPreferences.Keys.LOCAL_RESET_PENDING_INSTALL_TIME)
    remove(AppPreferences.Keys.LOCAL_RESET_PENDING_POLICY_VERSION)
}
