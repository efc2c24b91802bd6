/*
 * Overlays positional remote counts onto a local task summary and keeps all other fields of local.
 */
package com.prinefen.ezledger.data.repository

private class DashboardSourceMerge {
    suspend operator fun invoke(
        local: DashboardTaskSummary,
        remote: Triple<Int, Int, Int>
    ): DashboardTaskSummary {
        // For example, Triple(3, 1, 0) sets associate to 3, cloud to 1 and historical to 0.
        return local.copy(
            associate = remote.first,
            cloud = remote.second,
            historical = remote.third
        )
    }
}
