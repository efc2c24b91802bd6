package com.prinefen.ezledger.work

import com.prinefen.ezledger.domain.ai.QuickReceiptClassifier
import com.prinefen.ezledger.domain.model.ClassificationResult

/**
 * Delegates straight to the classifier; any exception or cancellation reaches the caller.
 */
private suspend fun classifyWithTimeout(
    classifier: QuickReceiptClassifier,
    mediaUri: String
): ClassificationResult = classifier.classify(mediaUri)
