/*
 * Picks a currency code for document text plus an optional merchant address, and returns a
 * CurrencyResolution whose confidence and evidence tag record which rule decided. resolve tries
 * rules in a fixed order. First come explicit codes or names, then the euro, pound and won signs,
 * then the yen sign, then the dollar sign. After those come a country inferred from addresses and
 * place names, then a stored code, and last the user's region default. inferCountryCurrency
 * supplies the document country that the symbol rules use to break ties. resolveWithProviderHint
 * wraps resolve and lets a provider or stored code change only the weakest outcomes, or overturn a
 * lone sign that disagrees with the region.
 */
package com.prinefen.ezledger.core.i18n

import java.util.Locale

object CurrencyResolver {
    /**
     * Insertion-ordered set of accepted codes; isSupported is the only check against it.
     */
    private val supportedCodes: LinkedHashSet<String> = linkedSetOf(
        "USD", "CAD", "AUD", "HKD", "TWD", "SGD", "CNY", "JPY", "EUR", "GBP", "KRW",
    )

    /**
     * Scanned in insertion order, and the first currency with any matching pattern wins, so text
     * containing both USD and CAD resolves to USD. The (?<![A-Z]) lookbehind stops a short prefix
     * from matching inside a longer one: in CA$ 5 the A$ pattern fails because C precedes it.
     * Symbol-prefix forms also require a digit after them.
     */
    private val explicitPatterns: LinkedHashMap<String, List<Regex>> = linkedMapOf(
        "USD" to listOf(
            Regex("""(?i)(?<![A-Z])US\$(?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])USD(?![A-Z])"""),
            Regex("""(?i)\bU\.?S\.?\s+DOLLARS?\b"""),
        ),
        "CAD" to listOf(
            Regex("""(?i)(?<![A-Z])CA\$(?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])CAD(?![A-Z])"""),
            Regex("""(?i)\bCANADIAN\s+DOLLARS?\b"""),
        ),
        "AUD" to listOf(
            Regex("""(?i)(?<![A-Z])A\$(?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])AUD(?![A-Z])"""),
            Regex("""(?i)\bAUSTRALIAN\s+DOLLARS?\b"""),
        ),
        "HKD" to listOf(
            Regex("""(?i)(?<![A-Z])HK\$(?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])HKD(?![A-Z])"""),
            Regex("""(?i)\bHONG\s+KONG\s+DOLLARS?\b"""),
        ),
        "TWD" to listOf(
            Regex("""(?i)(?<![A-Z])NT\$(?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])(?:TWD|NTD)(?![A-Z])"""),
            Regex("""(?i)\bNEW\s+TAIWAN\s+DOLLARS?\b"""),
        ),
        "SGD" to listOf(
            Regex("""(?i)(?<![A-Z])S\$(?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])SGD(?![A-Z])"""),
            Regex("""(?i)\bSINGAPORE\s+DOLLARS?\b"""),
        ),
        "CNY" to listOf(
            Regex("""(?i)(?<![A-Z])CN[¥￥](?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])(?:CNY|RMB)(?![A-Z])"""),
            Regex("""人民币|人民幣"""),
        ),
        "JPY" to listOf(
            Regex("""(?i)(?<![A-Z])JP[¥￥](?=\s*\d)"""),
            Regex("""(?i)(?<![A-Z])JPY(?![A-Z])"""),
            Regex("""日元|円"""),
        ),
        "EUR" to listOf(
            Regex("""(?i)(?<![A-Z])EUR(?![A-Z])"""),
            Regex("""(?i)\bEUROS?\b"""),
        ),
        "GBP" to listOf(
            Regex("""(?i)(?<![A-Z])GBP(?![A-Z])"""),
            Regex("""(?i)\bPOUNDS?\s+STERLING\b"""),
        ),
        "KRW" to listOf(
            Regex("""(?i)(?<![A-Z])KRW(?![A-Z])"""),
            Regex("""韩元|韓元|원"""),
        ),
    )

    /**
     * Case-sensitive, unlike its neighbours: a state abbreviation followed by a five-digit ZIP or
     * ZIP+4, such as CA 94103.
     */
    private val usStateZip = Regex("""\b(?:AL|AK|AZ|AR|CA|CO|CT|DE|FL|GA|HI|ID|IL|IN|IA|KS|KY|LA|ME|MD|MA|MI|MN|MS|MO|MT|NE|NV|NH|NJ|NM|NY|NC|ND|OH|OK|OR|PA|RI|SC|SD|TN|TX|UT|VT|VA|WA|WV|WI|WY|DC)\s+\d{5}(?:-\d{4})?\b""")
    private val usStateName = Regex("""(?i)\b(?:ALABAMA|ALASKA|ARIZONA|ARKANSAS|CALIFORNIA|COLORADO|CONNECTICUT|DELAWARE|FLORIDA|GEORGIA|HAWAII|IDAHO|ILLINOIS|INDIANA|IOWA|KANSAS|KENTUCKY|LOUISIANA|MAINE|MARYLAND|MASSACHUSETTS|MICHIGAN|MINNESOTA|MISSISSIPPI|MISSOURI|MONTANA|NEBRASKA|NEVADA|NEW HAMPSHIRE|NEW JERSEY|NEW MEXICO|NEW YORK|NORTH CAROLINA|NORTH DAKOTA|OHIO|OKLAHOMA|OREGON|PENNSYLVANIA|RHODE ISLAND|SOUTH CAROLINA|SOUTH DAKOTA|TENNESSEE|TEXAS|UTAH|VERMONT|VIRGINIA|WASHINGTON|WEST VIRGINIA|WISCONSIN|WYOMING)\b""")
    /**
     * Letter-digit-letter, an optional space or hyphen, then digit-letter-digit, such as M5V 2T6.
     */
    private val canadaPostal = Regex("""(?i)\b[A-Z]\d[A-Z][ -]?\d[A-Z]\d\b""")
    private val ukPostal = Regex("""(?i)\b(?:GIR\s?0AA|[A-Z]{1,2}\d[A-Z\d]?\s?\d[A-Z]{2})\b""")
    /**
     * State abbreviation plus a four-digit postcode, such as NSW 2000.
     */
    private val australiaPostcode = Regex("""(?i)\b(?:NSW|VIC|QLD|SA|WA|TAS|NT|ACT)\s+\d{4}\b""")
    private val japaneseText = Regex("""[\u3041-\u309F\u30A0-\u30FF\u4E00-\u9FAF]""")
    private val koreanText = Regex("""[\uAC00-\uD7A3]""")

    /**
     * Trims and uppercases with Locale.US before the lookup, so " cad " passes and null yields
     * false.
     */
    fun isSupported(code: String?): Boolean = code?.trim()?.uppercase(Locale.US) in supportedCodes

    fun regionCurrency(regionCode: String): String = AppLocales.region(regionCode).defaultCurrency

    fun resolve(
        text: String,
        merchantAddress: String = "",
        regionCode: String = I18n.localeSettings().regionCode,
        currentCode: String = "",
    ): CurrencyResolution {
        // Blank parts are dropped before joining, so two blank inputs give an empty document that
        // falls through to the stored-code or region fallback.
        val document = listOf(text, merchantAddress).filter(String::isNotBlank).joinToString("\n")
        explicitPatterns.forEach { (code, patterns) ->
            if (patterns.any { it.containsMatchIn(document) }) {
                // This is the only path reporting 100, and it ignores both the document country
                // and the region.
                return CurrencyResolution(code, 100, "EXPLICIT_DOCUMENT", explicitFromDocument = true)
            }
        }

        // Computed once because every symbol branch and the later country rule depend on it.
        val countryCurrency = inferCountryCurrency(document)
        val regional = regionCurrency(regionCode)

        // Each of these signs names one currency, but resolveSymbolOrDocumentCountry lets a
        // document country that also equals the region default win.
        if (document.contains('€')) return resolveSymbolOrDocumentCountry(countryCurrency, regional, "EUR")
        if (document.contains('£')) return resolveSymbolOrDocumentCountry(countryCurrency, regional, "GBP")
        if (document.contains('₩')) return resolveSymbolOrDocumentCountry(countryCurrency, regional, "KRW")
        // The yen sign is shared by JPY and CNY, so the script and country of the document decide.
        if (document.contains('¥') || document.contains('￥')) {
            // Uses a subset of japaneseText's ranges, so text that matches only the omitted range
            // does not count as Japanese here.
            val hasJapanese = Regex("""[\u3041-\u309F\u30A0-\u30FF]""").containsMatchIn(document)
            val hasYen = document.contains('円')
            if (hasJapanese || hasYen || countryCurrency == "JPY") {
                return CurrencyResolution("JPY", 88, "YEN_JAPANESE_CONTEXT")
            }
            if (countryCurrency == "CNY") return CurrencyResolution("CNY", 85, "YEN_DOCUMENT_COUNTRY")
            // Membership in this set means countryCurrency is non-null, which the !! relies on; a
            // dollar-country document overrides the yen sign.
            if (countryCurrency in setOf("USD", "CAD", "AUD", "HKD", "TWD", "SGD")) {
                return CurrencyResolution(countryCurrency!!, 80, "AMBIGUOUS_YEN_OCR_DOCUMENT_COUNTRY")
            }
            // With no document clue, the normalized region is matched against CN, TW, HK and US,
            // and any other region gets its default currency at 62.
            return when (AppLocales.normalizeRegion(regionCode)) {
                "CN" -> CurrencyResolution("CNY", 68, "YEN_SYMBOL_REGION_CONTEXT")
                "TW" -> CurrencyResolution("TWD", 68, "YEN_SYMBOL_REGION_CONTEXT")
                "HK" -> CurrencyResolution("HKD", 68, "YEN_SYMBOL_REGION_CONTEXT")
                "US" -> CurrencyResolution("USD", 66, "AMBIGUOUS_YEN_OCR_US_CONTEXT")
                else -> CurrencyResolution(regionCurrency(regionCode), 62, "AMBIGUOUS_YEN_REGION_FALLBACK")
            }
        }

        if (document.contains('$')) {
            val candidates = setOf("USD", "CAD", "AUD", "HKD", "TWD", "SGD")
            // With text Total $12.50 and address Toronto ON M5V 2T6, nothing explicit matches and
            // canadaPostal sets countryCurrency to CAD, giving CAD at 85. With no address and a
            // region whose default is not a dollar currency, USD at 68 is chosen.
            val code = when {
                countryCurrency != null && countryCurrency in candidates -> countryCurrency
                regional in candidates -> regional
                else -> "USD"
            }
            // Confidence follows the document country, not the chosen code: a region-derived
            // dollar code still scores 68, which isStrong treats as weak.
            val confidence = if (countryCurrency in candidates) 85 else 68
            val evidence = if (countryCurrency in candidates) "DOLLAR_DOCUMENT_COUNTRY" else "DOLLAR_SYMBOL_REGION_CONTEXT"
            return CurrencyResolution(code, confidence, evidence)
        }

        // Reached only when no currency sign or explicit mention is present.
        if (countryCurrency != null) return CurrencyResolution(countryCurrency, 85, "DOCUMENT_COUNTRY")

        // A stored value counts only after all document evidence fails, and only if it is a
        // supported code.
        currentCode.trim().uppercase(Locale.US).takeIf(::isSupported)?.let { currency ->
            return CurrencyResolution(currency, 55, "SUPPORTED_STORED_VALUE")
        }
        return CurrencyResolution(regionCurrency(regionCode), 40, "USER_REGION_FALLBACK")
    }

    /**
     * Prefers the document country over the sign only when the address country and the region
     * default agree on a different currency. A € document with a US ZIP, from a user whose region
     * default is USD, returns USD at 90. For a user whose region default is EUR, it keeps EUR at
     * 95.
     */
    private fun resolveSymbolOrDocumentCountry(
        documentCountry: String?,
        regionDefault: String,
        symbolCode: String,
    ): CurrencyResolution {
        return if (documentCountry != null && documentCountry == regionDefault && documentCountry != symbolCode) {
            CurrencyResolution(documentCountry, 90, "SYMBOL_CONFLICT_DOCUMENT_COUNTRY")
        } else {
            CurrencyResolution(symbolCode, 95, "UNAMBIGUOUS_SYMBOL", explicitFromDocument = true)
        }
    }

    fun resolveWithProviderHint(
        text: String,
        merchantAddress: String = "",
        regionCode: String = I18n.localeSettings().regionCode,
        currentCode: String = "",
        providerCode: String = "",
    ): CurrencyResolution {
        // currentCode is blanked so that resolve cannot return SUPPORTED_STORED_VALUE; the stored
        // code is weighed below, and only when it matches the region.
        val documentResolution = resolve(text, merchantAddress, regionCode, "")
        val regional = regionCurrency(regionCode)
        val provider = providerCode.trim().uppercase(Locale.US)
        // A lone sign that disagrees with the region is overturned when the provider names the
        // region currency. For example, EUR by sign with region USD and provider usd gives USD at
        // 82. Explicit document codes are never overridden this way.
        if (documentResolution.evidence == "UNAMBIGUOUS_SYMBOL" && documentResolution.code != regional && isSupported(provider) && provider == regional) {
            return CurrencyResolution(regional, 82, "AI_REGION_CORRECTS_OCR_SYMBOL")
        }
        // Every result except the bare region fallback is returned unchanged.
        if (documentResolution.evidence != "USER_REGION_FALLBACK") return documentResolution
        val current = currentCode.trim().uppercase(Locale.US)
        // The fallback code already equals the region currency, so these checks change only
        // confidence and evidence, never the code.
        if (isSupported(current) && current == regional) return CurrencyResolution(regional, 52, "STORED_VALUE_MATCHES_REGION")
        if (isSupported(provider) && provider == regional) return CurrencyResolution(regional, 50, "PROVIDER_HINT_MATCHES_REGION")
        return documentResolution
    }

    /**
     * Countries are checked in a fixed order and the first hit wins, so a document naming both a
     * US state and Canada yields USD.
     */
    private fun inferCountryCurrency(document: String): String? = when {
        usStateZip.containsMatchIn(document) ||
            usStateName.containsMatchIn(document) ||
            Regex("""(?i)\bUNITED\s+STATES(?:\s+OF\s+AMERICA)?\b""").containsMatchIn(document) -> "USD"
        canadaPostal.containsMatchIn(document) || Regex("""(?i)\bCANADA\b""").containsMatchIn(document) -> "CAD"
        ukPostal.containsMatchIn(document) || Regex("""(?i)\bUNITED\s+KINGDOM\b""").containsMatchIn(document) -> "GBP"
        australiaPostcode.containsMatchIn(document) || Regex("""(?i)\bAUSTRALIA\b""").containsMatchIn(document) -> "AUD"
        Regex("""(?i)\bSINGAPORE\b""").containsMatchIn(document) -> "SGD"
        Regex("""(?i)\bHONG\s+KONG\b|香港""").containsMatchIn(document) -> "HKD"
        Regex("""(?i)\bTAIWAN\b|臺灣|台湾""").containsMatchIn(document) -> "TWD"
        // Any Hangul syllable counts, so one Korean character anywhere in the document marks it as
        // Korean.
        Regex("""(?i)\bSOUTH\s+KOREA\b|대한민국|한국""").containsMatchIn(document) || koreanText.containsMatchIn(document) -> "KRW"
        Regex("""(?i)\bJAPAN\b|日本""").containsMatchIn(document) || japaneseText.containsMatchIn(document) && Regex("[\u3041-\u309F\u30A0-\u30FF]").containsMatchIn(document) -> "JPY"
        Regex("""(?i)\bCHINA\b|中国|中國""").containsMatchIn(document) -> "CNY"
        else -> null
    }
}
