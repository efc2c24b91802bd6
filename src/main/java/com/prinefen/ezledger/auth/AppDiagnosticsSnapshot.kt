/*
 * An immutable record of counts for one diagnostics event: scanning, import, receipts, duplicates,
 * pending tasks, private stored files and bytes, and legacy backup migration results. It is
 * stamped with its creation time unless given one.
 */
package com.prinefen.ezledger.auth

data class AppDiagnosticsSnapshot(
    val eventType: String,
    val physicalScanCount: Long,
    val localIndexCount: Long,
    val importedCount: Long,
    val receiptCount: Long,
    val duplicateCount: Long,
    val pendingTaskCount: Long,
    val generatedSourceRows: Long,
    val privateMaterializedCount: Long,
    val privateMaterializedBytes: Long,
    val legacyPublicBackupPresent: Boolean,
    val legacyDeletedEntries: Long,
    val legacyRowsMigratedLastRun: Int,
    val legacyRowsPurgedLastRun: Int,
    val recordedAt: Long = System.currentTimeMillis()
)
