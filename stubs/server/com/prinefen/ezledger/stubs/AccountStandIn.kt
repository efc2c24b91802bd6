// Stands in for the account (sign-in) server at ledger-api.example/wp-json/app/v1/app-users (auth/AppAuthApi): keeps
// the users registered with it, signs them in by password or by an e-mail/phone code it issues (issuedCodes), and
// keeps their profile and locale. Tokens live until logout.
package com.prinefen.ezledger.stubs

import java.time.Instant
import java.util.UUID
import org.json.JSONObject

class AccountStandIn {
    class User(val profile: JSONObject, var password: String)

    private val users = mutableListOf<User>()
    private val sessions = mutableMapOf<String, User>()

    /** The last sign-in code issued for each target (e-mail or phone). */
    val issuedCodes = mutableMapOf<String, String>()

    @Synchronized
    fun userFor(token: String): User? = sessions[token]

    @Synchronized
    fun handle(call: Call) {
        val body = call.json()
        when ("${call.method} ${call.path}") {
            "POST /register" -> register(call, body)
            "POST /login" -> {
                val user = find(body.optString("identity"))
                    ?: return call.reply(404, errorBody(404, "unknown_user", "No account for this name"))
                if (user.password != body.optString("password")) {
                    return call.reply(403, errorBody(403, "incorrect_password", "Wrong password"))
                }
                signIn(call, user)
            }
            "POST /request-code" -> {
                val target = body.optString("target")
                find(target) ?: return call.reply(404, errorBody(404, "unknown_user", "No account for this name"))
                issuedCodes[target] = (100000..999999).random().toString()
                call.reply(200, JSONObject().put("success", true))
            }
            "POST /code-login" -> {
                val target = body.optString("target")
                val user = find(target)
                if (user == null || issuedCodes[target] != body.optString("code")) {
                    return call.reply(403, errorBody(403, "invalid_code", "Wrong or expired code"))
                }
                issuedCodes.remove(target)
                signIn(call, user)
            }
            "GET " -> withUser(call) { call.reply(200, JSONObject().put("user", it.profile)) }
            "POST " -> withUser(call) { user ->
                val newPassword = body.optString("new_password")
                if (newPassword.isNotEmpty() && body.optString("current_password") != user.password) {
                    return@withUser call.reply(403, errorBody(403, "incorrect_password", "Wrong password"))
                }
                if (newPassword.isNotEmpty()) user.password = newPassword
                copy(body, user.profile, "username", "first_name", "last_name", "phone", "email")
                call.reply(200, JSONObject().put("user", user.profile))
            }
            "POST /me/locale" -> withUser(call) { user ->
                copy(body, user.profile, *LOCALE_FIELDS, "ai_smart_recognition_enabled", "auto_import_types")
                call.reply(200, JSONObject().put("user", user.profile))
            }
            "POST /logout" -> withUser(call) {
                sessions.remove(call.bearer())
                call.reply(200, JSONObject().put("success", true))
            }
            else -> call.reply(404, errorBody(404, "rest_no_route", "No route"))
        }
    }

    private fun register(call: Call, body: JSONObject) {
        val username = body.optString("username").trim()
        if (username.isEmpty() || body.optString("password").isEmpty()) {
            return call.reply(400, errorBody(400, "missing_fields", "Username and password are required"))
        }
        if (find(username) != null || find(body.optString("email")) != null) {
            return call.reply(409, errorBody(409, "existing_user", "This account already exists"))
        }
        val profile = JSONObject()
            .put("id", users.size + 1L)
            .put("uid", UUID.randomUUID().toString())
            .put("status", "enabled")
            .put("certifications", org.json.JSONArray())
        copy(body, profile, "username", "first_name", "last_name", "phone", "email", *LOCALE_FIELDS)
        val user = User(profile, body.optString("password"))
        users += user
        signIn(call, user)
    }

    private fun signIn(call: Call, user: User) {
        user.profile.put("last_login_at", Instant.now().toString()).put("last_login_location", call.remoteAddress)
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        call.reply(200, JSONObject().put("token", token).put("user", user.profile))
    }

    private fun find(identity: String): User? = identity.trim().takeIf { it.isNotEmpty() }?.let { id ->
        users.firstOrNull { user -> listOf("username", "email", "phone").any { user.profile.optString(it) == id } }
    }

    private inline fun withUser(call: Call, block: (User) -> Unit) {
        val user = sessions[call.bearer()] ?: return call.reply(401, errorBody(401, "not_logged_in", "Sign in first"))
        block(user)
    }

    private fun copy(from: JSONObject, to: JSONObject, vararg keys: String) {
        keys.filter { from.has(it) }.forEach { to.put(it, from.get(it)) }
    }

    private companion object {
        val LOCALE_FIELDS = arrayOf("preferred_language", "region_code", "time_zone_id", "ocr_language_mode")
    }
}
