/*
 * Bundles classify, ocr, parse and audit counts into the DashboardTaskSummary that
 * DashboardSourceMerge later updates.
 */
package com.prinefen.ezledger.data.repository

private class DashboardSourceTaskSummary {
    suspend operator fun invoke(
        classify: Int,
        ocr: Int,
        parse: Int,
        audit: Int
    ): DashboardTaskSummary {
        return DashboardTaskSummary(classify, ocr, parse, audit)
    }
}
