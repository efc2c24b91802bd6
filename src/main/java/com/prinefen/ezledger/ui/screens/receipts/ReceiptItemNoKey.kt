package com.prinefen.ezledger.ui.screens.receipts

// Default content type: every item gets null
private object ReceiptItemNoKey : (Any?) -> Any? {
    /**
     * Null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
