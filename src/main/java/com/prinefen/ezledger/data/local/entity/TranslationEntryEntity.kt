/*
 * Maps a namespace and business code to a display name and description in one language.
 */
package com.prinefen.ezledger.data.local.entity

data class TranslationEntryEntity(
    val id: Long = 0,
    val namespace: String,
    val businessCode: String,
    val languageCode: String,
    val displayName: String,
    val description: String = "",
    val updatedAt: Long
)
