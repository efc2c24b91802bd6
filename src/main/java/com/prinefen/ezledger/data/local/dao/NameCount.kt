package com.prinefen.ezledger.data.local.dao

/**
 * One GROUP BY row: the grouped value and how many rows carry it.
 */
data class NameCount(
    val name: String,
    val count: Long,
)
