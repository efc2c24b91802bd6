/*
 * Groups image dashboard figures: per-category counts, per-duplicate-state counts and a single
 * confirmed total.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.data.local.DuplicateStateCount
import com.prinefen.ezledger.data.local.ImageCategoryCount

internal data class DashboardImageSummary(
    val categories: List<ImageCategoryCount>,
    val duplicates: List<DuplicateStateCount>,
    val confirmed: Int
)
