/*
 * Holds one classification outcome: the detected type, an integer confidence, a user category code
 * and a mask that defaults to 0L.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.model.DocumentType

data class DocumentClassificationResult(
	val documentType: DocumentType,
	val confidence: Int,
	val userCategoryCode: String,
	val manualReasonMask: Long = 0L,
)
