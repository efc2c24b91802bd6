/*
 * Holds one base64-encoded image with its dimensions, byte count, hash and detail setting, and
 * formats it as a data URL.
 */
package com.prinefen.ezledger.domain.ai

data class CloudVisionImagePayload(
    val mimeType: String = "image/jpeg",
    val base64: String,
    val width: Int,
    val height: Int,
    val byteCount: Int,
    val sha256: String,
    val detail: String = "high",
) {
    fun dataUrl(): String {
        return "data:$mimeType;base64,$base64"
    }
}
