/*
 * Room table row that maps a user category code to a canonical account code for one software.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity

/**
 * 分类到会计科目的映射实体。
 */
@Entity(
    tableName = "accounting_mapping",
    primaryKeys = ["userCategoryCode", "canonicalAccountCode", "software"]
)
/**
 * The composite key allows one row per category, account and software triple, so inserting the
 * same triple again conflicts.
 */
data class AccountingMappingEntity(
    val userCategoryCode: String,
    val canonicalAccountCode: String,
    val software: String,
    val externalAccountId: String = "",
    val externalAccountName: String,
    val isCustom: Boolean = false,
    val updatedAt: Long
)
