/*
 * Room entity storing a compensation rule for a service person, with an amount in minor units,
 * currency, shift minutes, an effective period and an active flag.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "compensation_rules",
    indices = [Index("servicePersonId"), Index("serviceObjectId"), Index("active")],
)
/**
 * serviceObjectId may be null, which leaves the rule unbound to any object.
 */
data class CompensationRuleEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val servicePersonId: Long,
    val serviceObjectId: Long? = null,
    val ruleType: String,
    val amountMinor: Long,
    val currency: String = "",
    val shiftMinutes: Long = 0,
    val effectiveFrom: Long = 0,
    val effectiveTo: Long = 0,
    val active: Boolean = true,
    val createdAt: Long,
    val updatedAt: Long,
)
