package com.prinefen.ezledger.ui.screens.account

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.screens.more.logoutCurrentUser
import com.prinefen.ezledger.ui.theme.darkBrown

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The account pages reached from the signed-in account screen. */
enum class AccountSettingsPage(val titleKey: String) {
    SMART_RECOGNITION("account.smart_recognition"),
    IMPORT_TYPES("account.import_types"),
    AUTO_ROTATE("account.auto_rotate")
}

/** Signed out: password or e-mail code login and registration. Signed in: profile, password, settings and logout. */
@Composable
fun AccountScreen(repository: EzLedgerRepository, onOpenSettings: (AccountSettingsPage) -> Unit) {
    val context = LocalContext.current
    // Toasts and Toast-showing saves need the main thread, whatever dispatcher the composition runs effects on.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val session = repository.authSession.collectAsState()
    val busy = remember { mutableStateOf(false) }
    // A refused request shows the server's message; the fields stay filled for another try.
    fun launchLogin(action: suspend () -> Unit) {
        busy.value = true
        scope.launch {
            runCatching { runAppLoginAction(action) }.onFailure {
                Toast.makeText(context, it.message ?: I18n.t("error.update_failed"), Toast.LENGTH_LONG).show()
            }
            busy.value = false
        }
    }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(15.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(I18n.t("account.title"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        if (!session.value.isLoggedIn) {
            val mode = remember { mutableStateOf(AccountMode.PASSWORD) }
            val identity = remember { mutableStateOf("") }
            val password = remember { mutableStateOf("") }
            val code = remember { mutableStateOf("") }
            val codeSent = remember { mutableStateOf(false) }
            val firstName = remember { mutableStateOf("") }
            val lastName = remember { mutableStateOf("") }
            val phone = remember { mutableStateOf("") }
            val email = remember { mutableStateOf("") }
            val onLoggedIn = { password.value = ""; code.value = "" }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                AccountMode.entries.forEach { entry ->
                    FilterChip(mode.value == entry, { mode.value = entry }, { Text(I18n.t("account.mode.${entry.name.lowercase()}")) })
                }
            }
            Field(if (mode.value == AccountMode.REGISTER) "account.username" else "account.identity", identity)
            when (mode.value) {
                AccountMode.PASSWORD -> {
                    Field("account.password", password, secret = true)
                    Button({ launchLogin { submitAppLogin(repository, onLoggedIn, mode, identity, password, code) } }, enabled = !busy.value) {
                        Text(I18n.t("account.login"))
                    }
                }
                AccountMode.CODE -> {
                    OutlinedButton({ launchLogin { requestAppLoginCode(repository, identity, codeSent) } }, enabled = !busy.value) {
                        Text(I18n.t(if (codeSent.value) "account.code_sent" else "account.request_code"))
                    }
                    Field("account.code", code)
                    Button({ launchLogin { submitAppLogin(repository, onLoggedIn, mode, identity, password, code) } }, enabled = !busy.value) {
                        Text(I18n.t("account.login"))
                    }
                }
                AccountMode.REGISTER -> {
                    Field("account.password", password, secret = true)
                    Field("account.first_name", firstName)
                    Field("account.last_name", lastName)
                    Field("account.phone", phone)
                    Field("account.email", email)
                    Button(
                        { launchLogin { registerAppUser(repository, onLoggedIn, identity, password, firstName, lastName, phone, email) } },
                        enabled = !busy.value
                    ) { Text(I18n.t("account.register")) }
                }
            }
            return@Column
        }
        val user = session.value.user
        val username = remember(user) { mutableStateOf(user.username) }
        val firstName = remember(user) { mutableStateOf(user.firstName) }
        val lastName = remember(user) { mutableStateOf(user.lastName) }
        val phone = remember(user) { mutableStateOf(user.phone) }
        val email = remember(user) { mutableStateOf(user.email) }
        val currentPassword = remember { mutableStateOf("") }
        val newPassword = remember { mutableStateOf("") }
        Field("account.username", username)
        Field("account.first_name", firstName)
        Field("account.last_name", lastName)
        Field("account.phone", phone)
        Field("account.email", email)
        Button({ scope.launch { saveAppProfile(repository, busy, session, username, firstName, lastName, phone, email, context) } }, enabled = !busy.value) {
            Text(I18n.t("account.save_profile"))
        }
        Field("account.current_password", currentPassword, secret = true)
        Field("account.new_password", newPassword, secret = true)
        Button(
            { scope.launch { savePasswordChange(context, repository, busy, session, currentPassword, newPassword) {} } },
            enabled = !busy.value
        ) { Text(I18n.t("account.change_password")) }
        AccountSettingsPage.entries.forEach { page ->
            TextButton({ onOpenSettings(page) }) { Text(I18n.t(page.titleKey)) }
        }
        OutlinedButton({ scope.launch { logoutCurrentUser(repository, session) } }) { Text(I18n.t("more.logout")) }
    }
}

@Composable
private fun Field(labelKey: String, state: MutableState<String>, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(I18n.t(labelKey)) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None
    )
}
