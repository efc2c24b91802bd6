package com.prinefen.ezledger.auth

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection

/**
 * Describes the calling device and app package on an outgoing request; carries no account data.
 */
object AppDeviceHeaders {
    fun apply(context: Context, connection: HttpURLConnection) {
        connection.setRequestProperty("X-Device-Model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        connection.setRequestProperty("X-Device-Os", "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        connection.setRequestProperty("X-App-Package", context.packageName)
    }
}
