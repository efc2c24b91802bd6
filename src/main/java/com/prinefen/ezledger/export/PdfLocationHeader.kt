/*
 * Header text: a required primary value and an optional secondary value.
 */
package com.prinefen.ezledger.export

data class PdfLocationHeader(
    val primary: String,
    val secondary: String = "",
)
