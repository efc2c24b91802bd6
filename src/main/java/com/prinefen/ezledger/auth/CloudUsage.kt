/*
 * Carries token counts and an estimated cost, all zero by default, with the cost currency
 * defaulting to USD.
 */
package com.prinefen.ezledger.auth

data class CloudUsage(
    val inputTokens: Int = 0,
    val cachedInputTokens: Int = 0,
    val outputTokens: Int = 0,
    val totalTokens: Int = 0,
    val estimatedCost: Double = 0.0,
    val currency: String = "USD"
)
