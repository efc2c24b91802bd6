/*
 * Turns a per-item key function into a per-index one via items[index].
 */
package com.prinefen.ezledger.ui.components

class ItemKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
