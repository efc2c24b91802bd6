/*
 * Room row for a queued AI apply request. It stores the endpoint and JSON body with a delivery
 * state, attempt count, next attempt time and lease fields. The state and nextAttemptAt index
 * supports finding rows by state and due time.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index

/**
 * AI apply outbox 实体，持久化待发送的 apply payload。
 */
@Entity(
    tableName = "ai_apply_outbox",
    indices = [
        Index(value = ["receiptKey"], unique = true),
        Index(value = ["state", "nextAttemptAt"])
    ]
)
/**
 * receiptKey has a unique index, so a second row with the same key conflicts on insert.
 */
data class AiApplyOutboxEntity(
    val receiptKey: String,
    val ownerUserId: Long,
    val requestUid: String,
    val endpoint: String,
    /** 补发所需的 JSON body */
    val payload: String,
    val state: String = "PENDING",
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0L,
    val leaseToken: String = "",
    val leaseUntil: Long = 0L,
    val lastHttpStatus: Int = 0,
    val lastError: String = "",
    val createdAt: Long,
    val updatedAt: Long
)
