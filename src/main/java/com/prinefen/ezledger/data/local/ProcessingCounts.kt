package com.prinefen.ezledger.data.local

/** Counts of items still waiting for classification, OCR and association. */
data class ProcessingCounts(
    val pendingClassify: Int = 0,
    val pendingOcr: Int = 0,
    val pendingAssociate: Int = 0
)
