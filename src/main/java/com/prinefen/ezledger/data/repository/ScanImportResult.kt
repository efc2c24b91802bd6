/*
 * Integer counts from a scan import, where queuedDocuments defaults to zero when omitted.
 */
package com.prinefen.ezledger.data.repository

data class ScanImportResult(
    val discovered: Int,
    val inserted: Int,
    val autoImported: Int,
    val queuedImages: Int,
    val queuedDocuments: Int = 0,
)
