/*
 * Defines the Room table of journal records: one row per entry, holding its type, date, title, and
 * optional participants and weather location as strings.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on journalUid rejects a second row with the same uid, apart from the generated
 * numeric id. Date and type are indexed for filtering.
 */
@Entity(tableName = "journal_records", indices = [Index(value = ["journalUid"], unique = true), Index("journalDate"), Index("journalType")])
data class JournalRecordEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val journalUid: String,
    val journalType: String,
    val journalDate: Long,
    val title: String,
    val participants: String = "",
    val weatherLocation: String = "",
    val createdAt: Long,
    val updatedAt: Long,
)
