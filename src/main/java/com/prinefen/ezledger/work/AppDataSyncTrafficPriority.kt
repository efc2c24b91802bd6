/*
 * Defers the guest mirror only during a pre-login upload, with local AI on and at least one cloud
 * task pending or running.
 */
package com.prinefen.ezledger.work

object AppDataSyncTrafficPriority {
    fun shouldDeferGuestMirror(
        preLoginUpload: Boolean,
        localAiEnabled: Boolean,
        pendingOrRunningCloudTasks: Int
    ): Boolean {
        return preLoginUpload && localAiEnabled && pendingOrRunningCloudTasks > 0
    }
}
