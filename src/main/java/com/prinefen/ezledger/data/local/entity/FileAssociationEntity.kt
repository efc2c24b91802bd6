/*
 * Records a scored link between one receipt and one media item, with a status, a reason and
 * creation and update times.
 */
package com.prinefen.ezledger.data.local.entity

import com.prinefen.ezledger.core.model.AssociationStatus

/**
 * An omitted id becomes 0, and the four string tags take their listed defaults.
 */
data class FileAssociationEntity(
    val id: Long = 0,
    val receiptId: Long,
    val mediaId: Long,
    val status: AssociationStatus,
    val score: Int,
    val reason: String,
    val createdAt: Long,
    val updatedAt: Long,
    val relationType: String = "OTHER",
    val confirmedBy: String = "NONE",
    val createdBy: String = "LOCAL_RULE",
    val aiReviewStatus: String = "NOT_REVIEWED"
)
