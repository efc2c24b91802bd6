/*
 * Records which local data reset was handled and which one is still pending, each marked by
 * version code, install time and policy version.
 */
package com.prinefen.ezledger.data.preferences

data class LocalDataResetState(
    val handledVersionCode: Int = 0,
    val handledInstallTime: Long = 0L,
    val handledPolicyVersion: Long = 0L,
    val pendingVersionCode: Int = 0,
    val pendingInstallTime: Long = 0L,
    val pendingPolicyVersion: Long = 0L,
    val scanCutoffTime: Long = 0L,
    val activationResetPending: Boolean = false
) {
    /**
     * Any one positive pending field is enough to count as pending.
     */
    val hasPendingReset: Boolean
        get() = pendingVersionCode > 0 || pendingInstallTime > 0L || pendingPolicyVersion > 0L
}
