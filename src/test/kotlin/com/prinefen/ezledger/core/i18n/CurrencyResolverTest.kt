package com.prinefen.ezledger.core.i18n

import org.junit.Assert.assertEquals
import org.junit.Test

class CurrencyResolverTest {
    private fun code(text: String, region: String = "US", address: String = "", current: String = "") =
        CurrencyResolver.resolve(text, address, region, current).let { "${it.code}:${it.evidence}" }

    @Test
    fun symbolsAreReadInTheirOrderOfPrecedence() {
        assertEquals("CNY:EXPLICIT_DOCUMENT", code("RMB 12 €"))
        assertEquals("EUR:UNAMBIGUOUS_SYMBOL", code("Total €12.00 and \$3", region = "CN"))
        assertEquals("USD:SYMBOL_CONFLICT_DOCUMENT_COUNTRY", code("£4.00", address = "Austin, TX 78701"))
        assertEquals("JPY:YEN_JAPANESE_CONTEXT", code("ラーメン ¥980"))
        assertEquals("CNY:YEN_SYMBOL_REGION_CONTEXT", code("合计 ¥58.00", region = "CN"))
        assertEquals("USD:AMBIGUOUS_YEN_OCR_US_CONTEXT", code("Total ¥5.00"))
        assertEquals("CAD:DOLLAR_SYMBOL_REGION_CONTEXT", code("Total \$5.00", region = "CA"))
    }

    @Test
    fun withoutDocumentEvidenceAStoredSupportedCodeBeatsTheRegion() {
        assertEquals("GBP:SUPPORTED_STORED_VALUE", code("Total 5.00", current = " gbp "))
        assertEquals("KRW:USER_REGION_FALLBACK", code("Total 5.00", region = "KR", current = "XYZ"))
    }
}
