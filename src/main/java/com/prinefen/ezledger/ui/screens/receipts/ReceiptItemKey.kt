/*
 * Wraps a per-item key function so it can be looked up by index; an out-of-range index throws.
 */
package com.prinefen.ezledger.ui.screens.receipts

private class ReceiptItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any = key(items[index])
}
