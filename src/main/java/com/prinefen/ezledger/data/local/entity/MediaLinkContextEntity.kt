/*
 * Holds how one media item links to an optional receipt, project, customer, event or journal; only
 * mediaId and updatedAt have no default.
 */
package com.prinefen.ezledger.data.local.entity

data class MediaLinkContextEntity(
    val mediaId: Long,
    val sourceReceiptId: Long? = null,
    val projectId: Long? = null,
    val customerId: Long? = null,
    val eventId: Long? = null,
    val journalId: Long? = null,
    val activityContent: String = "",
    val journalType: String = "FAMILY",
    val confirmedDate: Long = 0,
    val relationType: String = "JOURNAL_ATTACHMENT",
    val source: String = "AUTO",
    val updatedAt: Long,
)
