/*
 * Carries one journal id with its document type, similarity, counterparty and score.
 */
package com.prinefen.ezledger.work

private data class RankedAssociationCandidate(
    val journalId: Long,
    val documentType: String,
    val similarity: Double,
    val counterparty: String,
    val score: Double,
)
