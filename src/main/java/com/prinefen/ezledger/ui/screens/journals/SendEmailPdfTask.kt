/*
 * Emails an exported PDF to one recipient using the auth session and updates dialog state from the
 * returned outcome: success closes the address dialog and shows a localized toast naming the
 * recipient.
 */
package com.prinefen.ezledger.ui.screens.journals

import android.content.Context
import android.widget.Toast
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.export.EmailPdfSender
import java.io.File

internal suspend fun sendEmailPdfTask(
    recipient: String,
    exportFile: File,
    authSession: AppAuthSession,
    context: Context,
    setEmailSending: (Boolean) -> Unit,
    setShowEmailAddressDialog: (Boolean) -> Unit,
    setEmailSendError: (String?) -> Unit,
) {
    // Failures come back through onFailure on the returned value, not as exceptions thrown from
    // this call.
    EmailPdfSender.send(
        recipient,
        exportFile,
        authSession,
    ).onSuccess {
        setEmailSending(false)
        setShowEmailAddressDialog(false)
        Toast.makeText(
            context,
            I18n.t("receipt.pdf_sent_to", "recipient" to recipient),
            Toast.LENGTH_LONG,
        ).show()
    }.onFailure { error ->
        // The dialog stays open so the error can be shown in it.
        setEmailSending(false)
        // Falls back to the generic localized message when the error has no message of its own.
        setEmailSendError(error.message ?: I18n.t("receipt.email_send_failed"))
    }
}
