package com.prinefen.ezledger.auth

data class HistoricalReviewRuntimeConfig(
    val enabled: Boolean = false,
    val generation: Long = 0L,
    val aiReady: Boolean = false,
    val scope: String = "",
    val pipelineVersion: Int = 1
)
