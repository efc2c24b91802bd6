/*
 * Room row for a named service object of some type, optionally tied to customer and contact option
 * ids and active by default.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "service_objects",
    indices = [Index("objectType"), Index("customerOptionId"), Index("contactOptionId")]
)
/**
 * Both option ids are nullable, so Room keeps them as nullable columns.
 */
data class ServiceObjectEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val objectType: String,
    val displayName: String,
    val customerOptionId: Long? = null,
    val contactOptionId: Long? = null,
    val externalRef: String = "",
    val active: Boolean = true,
    val createdAt: Long,
    val updatedAt: Long
)
