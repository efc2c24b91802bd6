/*
 * Holds seven task counters for the dashboard, each defaulting to zero so callers can set only
 * some.
 */
package com.prinefen.ezledger.data.repository

internal data class DashboardTaskSummary(
    val classify: Int = 0,
    val ocr: Int = 0,
    val documentParse: Int = 0,
    val semanticAudit: Int = 0,
    val associate: Int = 0,
    val cloudAi: Int = 0,
    val historicalCloudAi: Int = 0
)
