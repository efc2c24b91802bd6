package com.prinefen.ezledger.auth

data class AppAuthSession(
    val token: String = "",
    val user: AppUserProfile = AppUserProfile()
) {
    // A signed-out session keeps an empty token.
    val isLoggedIn: Boolean get() = token.isNotBlank()
}
