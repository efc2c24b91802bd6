/*
 * Enumerates material kinds, each tied to a label key and to the ImportTab it is imported under;
 * fromTab maps a tab back to its type.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.I18n

enum class MaterialType(val labelKey: String, val tab: ImportTab) {
    RECEIPT("business.media.receipt", ImportTab.RECEIPT),
    BILL("business.media.bill", ImportTab.BILL),
    ORDER("business.media.order", ImportTab.ORDER),
    QUOTE("business.media.quote", ImportTab.QUOTE),
    PHOTO("business.media.image", ImportTab.IMAGE),
    SCREENSHOT("business.media.screenshot", ImportTab.SCREENSHOT),
    VIDEO("business.media.video", ImportTab.VIDEO),
    PDF("business.media.pdf", ImportTab.PDF),
    WORD("business.media.word", ImportTab.WORD),
    EXCEL("business.media.excel", ImportTab.EXCEL),
    WATERMARK("business.media.watermark", ImportTab.WATERMARK),
    OTHER("business.media.other_material", ImportTab.OTHER);

    /**
     * Computed through I18n.t on every read, never stored on the constant.
     */
    val label: String get() = I18n.t(labelKey)

    companion object {
        // Inverse of tab for all twelve constants, e.g. ImportTab.IMAGE gives PHOTO; any tab
        // without a branch of its own falls to OTHER.
        fun fromTab(tab: ImportTab): MaterialType = when (tab) {
            ImportTab.RECEIPT -> RECEIPT
            ImportTab.BILL -> BILL
            ImportTab.ORDER -> ORDER
            ImportTab.QUOTE -> QUOTE
            ImportTab.IMAGE -> PHOTO
            ImportTab.SCREENSHOT -> SCREENSHOT
            ImportTab.VIDEO -> VIDEO
            ImportTab.PDF -> PDF
            ImportTab.WORD -> WORD
            ImportTab.EXCEL -> EXCEL
            ImportTab.WATERMARK -> WATERMARK
            else -> OTHER
        }
    }
}
