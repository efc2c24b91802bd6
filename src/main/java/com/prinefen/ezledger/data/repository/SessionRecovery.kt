/*
 * Restores a recovered login session's locale, local data, account preferences and background
 * work, in that order. The locale step either refreshes resources for a resolved locale or sends
 * local settings to the server and saves the session with the returned user. Most calls are
 * wrapped in runCatching so one failure does not stop the rest, but the import-type and AI
 * preference restores, the task counts and the cache clear are not.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.AppAuthApi
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.auth.WpRuntimeConfigApi
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.work.WorkScheduler

internal suspend fun EzLedgerRepository.recoverSession(
    session: AppAuthSession,
    resolvedLocale: AppLocaleSettings?,
    existingAiEnabled: Boolean?,
    rememberedAiEnabled: Boolean?,
    previousLocalOwner: Long,
    rememberedImportTypes: String?,
    remoteImportTypes: String?,
    remoteAiEnabled: Boolean?,
    localeSettings: AppLocaleSettings
) {
    // The session can be replaced by the locale sync, so later steps use the updated copy.
    var recoveredSession = session
    runCatching { prepareStartupDataPolicy() }
    val accountLocaleSettings = resolvedLocale
    if (accountLocaleSettings != null) {
        runCatching { refreshLocaleResources(accountLocaleSettings) }
    } else if (recoveredSession.token.isNotBlank()) {
        // Without a resolved locale, local settings are sent with the language mode forced to auto; a
        // blank token skips this.
        val localeUpdate = localeSettings.copy(ocrLanguageMode = "auto")
        val syncedLocale = runCatching { AppAuthApi.updateLocale(recoveredSession.token, localeUpdate) }.getOrNull()
        if (syncedLocale != null) {
            recoveredSession = recoveredSession.copy(user = syncedLocale).also { this.preferences.saveAuthSession(it) }
        }
    }
    // A failure here counts as no backup restored (false).
    val restoredLocalBackup = runCatching {
        activateLocalDataForSession(recoveredSession, createBackup = false)
    }.getOrDefault(false)
    // Without an explicit or remembered choice, AI defaults to on for a new owner with no restored backup
    val aiEnabledFallback = existingAiEnabled ?: if (rememberedAiEnabled == null && previousLocalOwner != recoveredSession.user.id && !restoredLocalBackup) {
        true
    } else {
        null
    }
    this.restoreAccountImportTypes(recoveredSession, rememberedImportTypes, remoteImportTypes)
    // The returned flag gates the cloud AI steps below.
    val effectiveAiEnabled = this.restoreAccountAiPreference(recoveredSession, aiEnabledFallback, remoteAiEnabled)
    runCatching { WorkScheduler.enqueueStorageSafety(context) }
    if (effectiveAiEnabled) {
        runCatching { this.enqueuePendingCloudAi() }
        // Cloud AI work is scheduled only if either task type still has active entries after the
        // pending ones are queued.
        if (taskDao.activeCount(TaskType.CLOUD_AI) > 0 || taskDao.activeCount(TaskType.HISTORICAL_CLOUD_AI) > 0) {
            runCatching { WorkScheduler.enqueueCloudAi(context) }
        }
    }
    WpRuntimeConfigApi.clearCache()
    runCatching { WorkScheduler.enqueueAppDataSync(context) }
    runCatching { WorkScheduler.enqueuePeriodicAppDataSync(context) }
    runCatching { this.reportLocalDiagnostics(reason = "login_recovery", force = true) }
}
