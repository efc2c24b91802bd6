/*
 * Bundles category counts, duplicate-state counts and the confirmed total into one
 * DashboardImageSummary, passing both lists through unchanged.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateStateCount
import com.prinefen.ezledger.data.local.ImageCategoryCount

private class DashboardSourceImages {
    suspend operator fun invoke(
        categories: List<ImageCategoryCount>,
        duplicates: List<DuplicateStateCount>,
        confirmed: Int
    ): DashboardImageSummary {
        // Arguments are positional, so their order must follow DashboardImageSummary's constructor
        // parameters.
        return DashboardImageSummary(categories, duplicates, confirmed)
    }
}
