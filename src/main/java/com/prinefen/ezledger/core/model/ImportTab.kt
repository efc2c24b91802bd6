/*
 * Defines import tabs, each with an I18n label key and, where one fits, the MediaKind it maps to.
 */
package com.prinefen.ezledger.core.model

import com.prinefen.ezledger.core.i18n.I18n

/**
 * kind is null for tabs with no matching MediaKind, such as IMPORT_QUEUE, BILL, WATERMARK,
 * DUPLICATE and OTHER, so callers reading kind must handle null.
 */
enum class ImportTab(val labelKey: String, val kind: MediaKind?) {
    IMPORT_QUEUE("import.queue", null),
    RECEIPT("business.media.receipt", MediaKind.RECEIPT),
    BILL("business.media.bill", null),
    ORDER("business.media.order", null),
    QUOTE("business.media.quote", null),
    IMAGE("business.media.image", MediaKind.IMAGE),
    SCREENSHOT("business.media.screenshot", null),
    VIDEO("business.media.video", MediaKind.VIDEO),
    PDF("business.media.pdf", MediaKind.PDF),
    WORD("business.media.word", MediaKind.WORD),
    EXCEL("business.media.excel", MediaKind.EXCEL),
    WATERMARK("import.tab_watermark", null),
    /**
     * Uses the same key as ImageListMode.DUPLICATE, so both show the same text.
     */
    DUPLICATE("import.base_duplicate", null),
    POWERPOINT("business.media.powerpoint", MediaKind.POWERPOINT),
    DOCUMENT("business.media.document", MediaKind.DOCUMENT),
    EMAIL("business.media.email", MediaKind.EMAIL),
    ARCHIVE("business.media.archive", MediaKind.ARCHIVE),
    INTEGRATION("features.integrations", null),
    ONE_RECEIPT_ONE_ITEM("feature.one_receipt_one_item", null),
    OTHER("business.media.other_material", null);

    /**
     * Resolved through I18n on each read rather than stored in the constant.
     */
    val label: String get() = I18n.t(labelKey)
}
