/*
 * Packs three source counts into a Triple whose order DashboardSourceMerge reads back by position.
 */
package com.prinefen.ezledger.data.repository

private class DashboardSourceCounts {
    suspend operator fun invoke(
        associate: Int,
        cloud: Int,
        historical: Int
    ): Triple<Int, Int, Int> = Triple(associate, cloud, historical)
}
