/*
 * Holds duplicate detection settings; the 48-hour time window starts disabled.
 */
package com.prinefen.ezledger.data.preferences

data class DuplicateDetectionPolicy(
    val timeWindowEnabled: Boolean = false,
    val timeWindowHours: Int = 48
)
