/*
 * Sorts office documents into three kinds: WORD, EXCEL or GENERIC.
 */
package com.prinefen.ezledger.ui.components

internal enum class OfficeType { WORD, EXCEL, GENERIC }
