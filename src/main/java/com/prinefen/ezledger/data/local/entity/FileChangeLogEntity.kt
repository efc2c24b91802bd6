/*
 * Holds one logged change to a media file, storing old and new field values as strings; the actor
 * defaults to SYSTEM.
 */
package com.prinefen.ezledger.data.local.entity

data class FileChangeLogEntity(
    val id: Long = 0,
    val mediaId: Long,
    val fileUid: String,
    val changeType: String,
    val fieldName: String = "",
    val oldValue: String = "",
    val newValue: String = "",
    val actor: String = "SYSTEM",
    val reason: String = "",
    val receiptId: Long? = null,
    val createdAt: Long,
)
