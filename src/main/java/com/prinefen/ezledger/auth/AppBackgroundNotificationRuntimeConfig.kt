package com.prinefen.ezledger.auth

/**
 * Blank texts make the notification fall back to the caller's own title and text.
 */
data class AppBackgroundNotificationRuntimeConfig(
    val title: String = "",
    val localMessage: String = "",
    val serverAiMessage: String = ""
)
