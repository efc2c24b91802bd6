/*
 * Holds one flat row linking an evidence item and its media to a service record, person and
 * object, plus optional segment, compensation, billing, payment-request and snapshot details.
 */
package com.prinefen.ezledger.data.local

/**
 * As a data class, equals, hashCode and copy cover every field. Segment, compensation, billing,
 * payment-request and snapshot columns are nullable and need null handling; record, person and
 * object columns are not.
 */
data class ServiceEvidenceChainRow(
    val evidenceId: Long,
    val mediaId: Long,
    val isServicePhoto: Boolean,
    val serviceRelationType: String,
    val aiConfidence: Int,
    val aiDecision: String,
    val userConfirmed: Boolean,
    val sourceType: String,
    val linkedAt: Long,
    val serviceSegmentId: Long?,
    val segmentStartedAt: Long?,
    val segmentEndedAt: Long?,
    val serviceLocation: String,
    val segmentDurationMinutes: Long?,
    val serviceRecordId: Long,
    val serviceDate: Long,
    val recordDurationMinutes: Long,
    val recordAmountMinor: Long,
    val recordCurrency: String,
    val recordStatus: String,
    val servicePersonId: Long,
    val servicePersonName: String,
    val serviceObjectId: Long,
    val serviceObjectType: String,
    val serviceObjectName: String,
    val compensationRuleId: Long?,
    val compensationRuleType: String?,
    val compensationAmountMinor: Long?,
    val billingPaymentId: Long?,
    val receiptId: Long?,
    val billMediaId: Long?,
    val billedAmountMinor: Long?,
    val paidAmountMinor: Long?,
    val paymentStatus: String?,
    val paymentRequestId: Long?,
    val paymentRequestStatus: String?,
    val monthlySnapshotId: Long?,
    val monthlySnapshotStatus: String?
)
