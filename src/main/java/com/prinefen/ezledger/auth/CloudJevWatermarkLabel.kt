/*
 * One watermark label value with its classification and integer confidence.
 */
package com.prinefen.ezledger.auth

data class CloudJevWatermarkLabel(
    val value: String,
    val classification: String,
    val confidence: Int
)
