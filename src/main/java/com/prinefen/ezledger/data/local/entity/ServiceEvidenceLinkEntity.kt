/*
 * Room row linking one media item to a service record and date; its review fields start as
 * NOT_REVIEWED, unconfirmed and zero confidence.
 */
package com.prinefen.ezledger.data.local.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Separate indices on record, media and date let queries filter by any one of these columns
 * without a full scan.
 */
@Entity(
    tableName = "service_evidence_links",
    indices = [Index("serviceRecordId"), Index("mediaId"), Index("serviceDate")]
)
data class ServiceEvidenceLinkEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val mediaId: Long,
    val isServicePhoto: Boolean = false,
    val servicePersonId: Long,
    val serviceRecordId: Long,
    val serviceSegmentId: Long? = null,
    val serviceDate: Long,
    val serviceLocation: String = "",
    val serviceRelationType: String = "EVIDENCE",
    val aiConfidence: Int = 0,
    val aiDecision: String = "NOT_REVIEWED",
    val userConfirmed: Boolean = false,
    val sourceType: String = "LOCAL",
    val linkedAt: Long,
    val updatedAt: Long
)
