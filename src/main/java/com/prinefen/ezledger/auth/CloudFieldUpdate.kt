/*
 * Records a field's old and new value and whether to apply it.
 */
package com.prinefen.ezledger.auth

data class CloudFieldUpdate(
    val field: String,
    val before: String,
    val after: String,
    val apply: Boolean
)
