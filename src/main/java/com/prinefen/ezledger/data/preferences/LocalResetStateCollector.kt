/*
 * Adapts a collector of LocalDataResetState so that it accepts Preferences: each snapshot passed
 * to emit is mapped field by field and forwarded. Absent keys become 0, 0L or false, so a store
 * with no reset data yields every number as 0 and no activation reset pending.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LocalResetStateCollector(
    private val collector: FlowCollector<LocalDataResetState>
) : FlowCollector<Preferences> {
    /**
     * Runs in the caller's coroutine, and the wrapped collector's emit must finish before this
     * call returns.
     */
    override suspend fun emit(value: Preferences) {
        collector.emit(
            LocalDataResetState(
                handledVersionCode = value[AppPreferences.Keys.LOCAL_RESET_VERSION_CODE] ?: 0,
                handledInstallTime = value[AppPreferences.Keys.LOCAL_RESET_INSTALL_TIME] ?: 0L,
                handledPolicyVersion = value[AppPreferences.Keys.LOCAL_RESET_POLICY_VERSION] ?: 0L,
                pendingVersionCode = value[AppPreferences.Keys.LOCAL_RESET_PENDING_VERSION_CODE] ?: 0,
                pendingInstallTime = value[AppPreferences.Keys.LOCAL_RESET_PENDING_INSTALL_TIME] ?: 0L,
                pendingPolicyVersion = value[AppPreferences.Keys.LOCAL_RESET_PENDING_POLICY_VERSION] ?: 0L,
                scanCutoffTime = value[AppPreferences.Keys.LOCAL_RESET_SCAN_CUTOFF] ?: 0L,
                activationResetPending = value[AppPreferences.Keys.LOCAL_RESET_ACTIVATION_PENDING] ?: false
            )
        )
    }
}
