/*
 * Reports one backfill batch: items processed, items changed, whether it finished, and whether
 * permission blocked it.
 */
package com.prinefen.ezledger.data.repository

data class ExifBackfillBatchResult(
    val processed: Int,
    val changed: Int,
    val complete: Boolean,
    val blockedByPermission: Boolean
)
