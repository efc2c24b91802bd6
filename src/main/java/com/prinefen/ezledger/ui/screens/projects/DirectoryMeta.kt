/*
 * Groups a directory entry's start and end dates, advisor and update time.
 */
package com.prinefen.ezledger.ui.screens.projects

data class DirectoryMeta(
    val startDate: Long = 0L,
    val endDate: Long = 0L,
    val advisor: String = "",
    val updatedAt: Long = 0L
)
