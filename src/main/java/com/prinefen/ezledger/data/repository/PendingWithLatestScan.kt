/*
 * Bundles a pending count with the latest scan session, possibly null.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.entity.ScanSessionEntity

internal fun pendingWithLatestScan(pending: Int, scan: ScanSessionEntity?): Pair<Int, ScanSessionEntity?> {
    return pending to scan
}
