/*
 * Wraps a per-item content-type function so it can be looked up by index over a fixed item list.
 */
package com.prinefen.ezledger.ui.screens.receipts

private class ReceiptItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = contentType(items[index])
}
