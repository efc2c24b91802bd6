package com.prinefen.ezledger.data.local.entity

/**
 * 目录扩展属性。
 */
data class DirectoryMetadataEntity(
    val optionId: Long,
    val optionType: String,
    val recordUid: String,
    val startDate: Long = 0L,
    val endDate: Long = 0L,
    val advisor: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
