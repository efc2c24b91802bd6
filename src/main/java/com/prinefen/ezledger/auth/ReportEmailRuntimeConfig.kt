/*
 * Immutable report email settings with an enabled flag, an endpoint and an authMode that defaults
 * to app_session.
 */
package com.prinefen.ezledger.auth

data class ReportEmailRuntimeConfig(
    val enabled: Boolean,
    val endpoint: String,
    val authMode: String = "app_session"
)
