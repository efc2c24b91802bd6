/*
 * Resolved currency code with its confidence score, evidence tag and document-explicit flag;
 * isStrong is derived from these.
 */
package com.prinefen.ezledger.core.i18n

data class CurrencyResolution(
    val code: String,
    val confidence: Int,
    val evidence: String,
    val explicitFromDocument: Boolean = false,
) {
    val isStrong: Boolean get() = explicitFromDocument || confidence >= 75
}
