package com.prinefen.ezledger.core.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ManualReviewPolicyTest {
    @Test
    fun ledgerReasonsCountOnlyForReceiptLikeItemsAndHardReasonsAlways() {
        val mask = ManualReason.DUPLICATE_CONFLICT or ManualReason.OCR_FAILED or ManualReason.CORRUPT
        assertEquals(ManualReason.OCR_FAILED or ManualReason.CORRUPT, ManualReviewPolicy.normalize(MediaKind.RECEIPT, rawReasonMask = mask))
        assertEquals(ManualReason.CORRUPT, ManualReviewPolicy.normalize(MediaKind.IMAGE, rawReasonMask = mask))
        assertTrue(ManualReviewPolicy.shouldBeManual(MediaKind.IMAGE, documentType = DocumentType.INVOICE, rawReasonMask = ManualReason.OCR_FAILED))
        assertFalse(ManualReviewPolicy.shouldBeManual(MediaKind.IMAGE, rawReasonMask = ManualReason.OCR_FAILED or ManualReason.AI_FAILED))
        assertFalse(ManualReviewPolicy.shouldBeManual(MediaKind.RECEIPT, rawReasonMask = ManualReason.CORRUPT, resolvedBy = "user"))
    }
}
