/*
 * Emails a PDF through EmailPdfSender using the current auth session, and turns the returned
 * Result into dialog state and user feedback.
 */
package com.prinefen.ezledger.ui.screens.receipts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.export.EmailPdfSender
import java.io.File

internal suspend fun sendPdfEmail(
    recipient: String,
    pdf: File,
    authSession: State<AppAuthSession>,
    context: Context,
    emailSending: MutableState<Boolean>,
    showEmailAddressDialog: MutableState<Boolean>,
    emailSendError: MutableState<String?>,
) {
    // Both branches clear the sending flag; only success closes the address dialog, so on failure
    // the dialog stays open with emailSendError set.
    EmailPdfSender.send(recipient, pdf, authSession.value)
        .onSuccess {
            emailSending.value = false
            showEmailAddressDialog.value = false
            Toast.makeText(
                context,
                I18n.t("receipt.pdf_sent_to", "recipient" to recipient),
                Toast.LENGTH_LONG,
            ).show()
        }
        .onFailure {
            emailSending.value = false
            // Falls back to a localized generic message when the exception carries no message.
            emailSendError.value = it.message ?: I18n.t("receipt.email_send_failed")
        }
}
