/*
 * An exception carrying an HTTP status code and a retry-after delay in seconds, which defaults to
 * zero.
 */
package com.prinefen.ezledger.auth

class CloudAiHttpException(
    val status: Int,
    val retryAfterSeconds: Long = 0L,
    message: String
) : IllegalStateException(message)
