package com.prinefen.ezledger.auth

/**
 * 运行时日志开关。
 */
data class AppRuntimeLoggingConfig(
    val enabled: Boolean = true,
)
