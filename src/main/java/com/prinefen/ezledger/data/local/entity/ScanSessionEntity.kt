package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.ScanStatus

/**
 * A null finishedAt marks a session that is still running; sessionType is SCAN or IMPORT.
 */
data class ScanSessionEntity(
    val id: Long = 0,
    val startedAt: Long,
    val finishedAt: Long? = null,
    val sessionType: String = "SCAN",
    val discoveredCount: Int = 0,
    val insertedCount: Int = 0,
    val importedCount: Int = 0,
    val status: ScanStatus = ScanStatus.RUNNING,
    val error: String = "",
)
