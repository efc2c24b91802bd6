/*
 * Carries a classification as strings, and its defaults make an empty constructor yield an
 * other-expense plan.
 */
package com.prinefen.ezledger.auth

data class CloudClassificationPlan(
    val documentType: String = "OTHER",
    val userCategory: String = "OTHER",
    val businessCategoryCode: String = "",
    val canonicalAccount: String = "OTHER_EXPENSE",
    val quickBooksAccount: String = "Other Business Expenses"
)
