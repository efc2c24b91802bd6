/*
 * Result of AccountingEngine.resolve: the category code plus its canonical and per-platform
 * account names.
 */
package com.prinefen.ezledger.domain.document

data class AccountingResolution(
    val userCategoryCode: String,
    val canonicalAccountCode: String,
    val quickBooksAccount: String,
    val xeroAccount: String,
    val zohoBooksAccount: String,
)
