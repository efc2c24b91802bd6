package com.prinefen.ezledger.auth

/**
 * 运行时本地数据策略。
 */
data class AppLocalDataRuntimePolicy(
    val clearOnVersionInstall: Boolean = false,
    val clearOnlyNewVersion: Boolean = true,
    val duplicateTimeWindowEnabled: Boolean = false,
    val duplicateTimeWindowHours: Int = 48,
    val policyVersion: Long = 1L,
    val preserveUserInfo: Boolean = true,
    val preserveLocaleAndScanRoots: Boolean = true,
    val deletePhysicalFiles: Boolean = false,
    val clearRoomBusinessData: Boolean = true,
    val clearRestoreBackupMetadata: Boolean = true,
)
