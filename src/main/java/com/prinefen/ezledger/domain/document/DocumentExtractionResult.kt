/*
 * Carries extracted text with its parse state, while page count, MIME type, reason and message
 * default to zero or empty.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.model.TextParseState

data class DocumentExtractionResult(
	val state: TextParseState,
	val text: String,
	val pageCount: Int = 0,
	val mimeType: String = "",
	val reason: Long = 0L,
	val message: String = "",
)
