package com.prinefen.ezledger.auth

data class AppDataSyncRuntimeConfig(
    val enabled: Boolean,
    val selectedTypes: Set<String>,
    val uploadEndpoint: String,
    val maxFileBytes: Long,
    val maxStorageBytes: Long,
    val silentBackground: Boolean,
    val generation: Long,
    val authMode: String,
    val uploadRequiresAppSession: Boolean,
    val preLoginRawUploadSupported: Boolean
)
