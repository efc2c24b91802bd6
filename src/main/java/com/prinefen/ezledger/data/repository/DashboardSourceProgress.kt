/*
 * Pairs a total with its per-kind progress rows and leaves the list as given.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.MediaKindProgress

private class DashboardSourceProgress {
    suspend operator fun invoke(
        total: Int,
        progress: List<MediaKindProgress>
    ): Pair<Int, List<MediaKindProgress>> = total to progress
}
