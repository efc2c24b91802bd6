/*
 * Pairs a document type with an integer count; holds no logic.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.DocumentType

data class DocumentTypeCount(
    val documentType: DocumentType,
    val count: Int,
)
