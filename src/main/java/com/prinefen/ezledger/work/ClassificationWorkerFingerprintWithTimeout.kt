package com.prinefen.ezledger.work

import com.prinefen.ezledger.domain.ai.ImageFingerprintEngine

/**
 * Passes name and size through unchanged; any failure reaches the caller.
 */
private suspend fun fingerprintWithTimeout(
    engine: ImageFingerprintEngine,
    mediaUri: String,
    displayName: String,
    fileSizeBytes: Long,
): ImageFingerprintEngine.Fingerprint = engine.fingerprint(
    mediaUri,
    displayName,
    fileSizeBytes,
)
