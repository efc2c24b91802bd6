/*
 * Holds one receipt's optional project, customer, event and journal links, tied to it by
 * receiptId, with source defaulting to "AUTO".
 */
package com.prinefen.ezledger.data.local.entity

data class ReceiptLinkContextEntity(
    val receiptId: Long,
    val projectId: Long? = null,
    val customerId: Long? = null,
    val eventId: Long? = null,
    val journalId: Long? = null,
    val activityContent: String = "",
    val journalType: String = "FAMILY",
    val confirmedDate: Long = 0L,
    val source: String = "AUTO",
    val updatedAt: Long
)
