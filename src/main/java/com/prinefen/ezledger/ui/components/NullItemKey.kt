/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.prinefen.ezledger.ui.components

object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
