/*
 * Groups one cloud decision result; every parameter has a default, so CloudJevDecisionLayer()
 * yields one with used false.
 */
package com.prinefen.ezledger.auth

data class CloudJevDecisionLayer(
    val used: Boolean = false,
    val model: String = "",
    val latencyMs: Int = 0,
    val documentType: String = "",
    val documentConfidence: Int = 0,
    val eventType: String = "",
    val eventConfidence: Int = 0,
    val watermarkLabels: List<CloudJevWatermarkLabel> = emptyList()
)
