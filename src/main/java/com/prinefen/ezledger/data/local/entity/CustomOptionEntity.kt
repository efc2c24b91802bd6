/*
 * Room entity storing a value string under an option type, with its creation time.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "custom_options")
data class CustomOptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val optionType: String,
    val value: String,
    val createdAt: Long,
)
