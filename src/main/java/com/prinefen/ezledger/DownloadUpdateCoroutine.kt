/*
 * Downloads an update file, asks to install it, and shows toasts for problems. The download and
 * the install request each run in their own runCatching. An exception from the install request
 * counts as not requested, the same as a false result.
 */
package com.prinefen.ezledger

import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.update.AppUpdateInfo
import com.prinefen.ezledger.data.update.AppUpdateManager

internal suspend fun downloadUpdateCoroutine(
    activity: MainActivity,
    info: AppUpdateInfo,
    availableUpdateState: MutableState<AppUpdateInfo?>,
    updateBusyState: MutableState<Boolean>
) {
    runCatching { AppUpdateManager.download(activity, info) }
        .onSuccess { file ->
            val installRequested = runCatching { AppUpdateManager.requestInstall(activity, file) }
                .getOrDefault(false)
            if (!installRequested) {
                activity.showCenteredToast(
                    I18n.t("update.install_permission"),
                    Toast.LENGTH_LONG
                )
            }
            // Runs after any successful download, even when installing was not requested, so the
            // offered update is cleared.
            availableUpdateState.value = null
        }
        .onFailure { exception ->
            activity.showCenteredToast(
                I18n.t("update.download_failed", "message" to (exception.message ?: "")),
                Toast.LENGTH_LONG
            )
        }
    // Runs on both the success and failure paths, so the busy flag is always released.
    updateBusyState.value = false
}
