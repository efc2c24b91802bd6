package com.prinefen.ezledger.auth

data class RegistrationRequest(
    val username: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val phone: String,
    val email: String
)
