/*
 * LIKELY_RECEIPT is the only state that ManualReviewPolicy counts as a strong ledger candidate.
 */
package com.prinefen.ezledger.core.model

enum class CandidateState { NOT_APPLICABLE, PENDING, RUNNING, LIKELY_RECEIPT, UNCERTAIN, LIKELY_NON_RECEIPT, FAILED }
