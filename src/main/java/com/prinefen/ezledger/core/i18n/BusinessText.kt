/*
 * BusinessText turns free-form category, payment and document-type text into canonical codes, and
 * turns codes into display labels. The text may be multilingual or hold several values joined by
 * separators. Category input is split by splitBusinessValues, then each part's aliasKey is looked
 * up in accountCategoryAliases, passed through V55Categories.normalizeLegacyCode and checked
 * against accountingCategoryCodeSet. Display methods then pick a zh or en label from the matching
 * definition, or look up an I18n key. Where they fall back, I18n.t returning its own key is
 * treated as a missing translation. All lookup tables are read-only and built once when the object
 * is first used.
 */
package com.prinefen.ezledger.core.i18n

import com.prinefen.ezledger.core.model.V55Categories
import java.util.Locale

object BusinessText {
    /**
     * Only these codes are accepted as document types; normalizedDocumentTypeCode turns any other
     * input into OTHER.
     */
    val documentTypeCodes: List<String> = listOf(
        "RECEIPT",
        "INVOICE",
        "BANK_STATEMENT",
        "CREDIT_CARD_STATEMENT",
        "MEDICAL",
        "INSURANCE",
        "CONTRACT",
        "LEASE",
        "PAYROLL",
        "TAX",
        "INVENTORY",
        "ASSET",
        "WARRANTY",
        "PERSONAL_PHOTO",
        "BUSINESS_PHOTO",
        "ID_DOCUMENT",
        "LEGAL_DOCUMENT",
        "OTHER"
    )
    private val documentTypeCodeSet = documentTypeCodes.toSet()
    /**
     * Membership in this list is what makes a category "standard" for isStandardAccountCategory,
     * primaryAccountingCategoryCode and accountCategory.
     */
    val accountingCategoryCodes: List<String> = V55Categories.accounting.map { it.code }
    private val accountingCategoryCodeSet = accountingCategoryCodes.toSet()

    // Maps normalized labels (see aliasKey) in several languages to category codes.
    private val accountCategoryAliases: Map<String, String> = buildMap {
        // The code and each label are stored under their aliasKey. buildMap's put overwrites, so
        // when two calls share a key, the later call decides the code.
        fun putAliases(code: String, vararg labels: String) {
            put(code.aliasKey(), code)
            labels.forEach { label -> put(label.aliasKey(), code) }
        }

        putAliases("MEALS", "MEAL", "Meals", "Meal", "餐饮", "餐飲", "食事", "Comidas", "식비", "식사")
        putAliases("GROCERY", "Groceries", "Grocery", "Supermarket", "超市", "杂货", "雜貨", "Supermercado", "식료품")
        putAliases("TRANSPORTATION", "TRANSPORT", "Transportation", "Transport", "交通", "Transporte", "교통")
        putAliases("RIDE", "UBER_TAXI", "UBER / TAXI", "UBER / TAXI RIDE", "Uber / Taxi", "Uber / Taxi Ride", "网约车", "網約車", "出租车", "計程車", "Uber / 택시")
        putAliases("FUEL", "Gas", "Gasoline", "Fuel", "加油", "汽油", "Combustible", "연료")
        putAliases("PARKING", "Parking", "停车", "停車", "Estacionamiento", "주차")
        putAliases("HOTEL", "LODGING", "Hotel", "Lodging", "住宿", "酒店", "Alojamiento", "숙박")
        putAliases("OFFICE_SUPPLIES", "OFFICE", "Office Supplies", "Office", "办公用品", "辦公用品", "办公", "辦公", "Suministros de oficina", "Oficina", "사무용품", "사무실")
        putAliases("SOFTWARE", "SOFTWARE_SUBSCRIPTION", "Software", "Software Subscription", "软件订阅", "軟體訂閱", "Suscripción de software", "소프트웨어 구독")
        putAliases("MARKETING", "Advertising", "Advertising Marketing", "Marketing", "广告营销", "廣告行銷", "市场", "市場", "Publicidad y marketing", "광고 및 마케팅", "마케팅")
        putAliases("PHONE_INTERNET", "Phone and Internet", "Phone & Internet", "Telecom", "通讯", "通訊", "电话网络", "電話網路", "Teléfono e Internet", "전화 및 인터넷")
        putAliases("RENT", "Rent", "房租", "租金", "Alquiler", "임대료")
        putAliases("UTILITIES", "Utilities", "Utility", "水电煤", "水電瓦斯", "水电燃气", "Servicios públicos", "공과금")
        putAliases("PAYROLL", "Salary", "Payroll", "工资", "工資", "薪资", "薪資", "Nómina", "급여")
        putAliases("PROFESSIONAL_FEES", "LEGAL", "Legal", "Professional Fees", "Professional Service", "专业服务", "專業服務", "法律", "Honorarios profesionales", "Asuntos legales", "전문 서비스", "법무")
        putAliases("INSURANCE", "Insurance", "保险", "保險", "Seguro", "보험")
        putAliases("TAXES", "TAX", "Taxes", "Tax", "税费", "稅費", "税务", "稅務", "Impuestos", "세금")
        putAliases("MEDICAL", "Medical", "医疗", "醫療", "Médico", "의료")
        putAliases("EDUCATION", "Education", "Education and training", "教育培训", "教育培訓", "Educación y capacitación", "교육 및 훈련")
        // This runs after the hand-written aliases, so each definition's zh, en and bilingual
        // labels take over any earlier entry with the same key.
        V55Categories.accounting.forEach { definition ->
            putAliases(definition.code, definition.zh, definition.en, definition.bilingualLabel)
        }
        // Legacy department and workflow labels all collapse to OTHER. This block comes last, so
        // its keys win over any earlier mapping, for example "INVENTORY".
        putAliases(
            "OTHER",
            "PENDING_CONFIRMATION",
            "PENDING_INPUT",
            "SHOPPING",
            "ADMINISTRATION",
            "SALES",
            "FIELD_WORK",
            "FINANCE",
            "EXPENSE_RECEIPT",
            "INVENTORY",
            "FIXED_ASSETS",
            "BANK_CHARGES",
            "REPAIRS_MAINTENANCE",
            "Other",
            "Shopping",
            "Pending confirmation",
            "Administration",
            "Sales",
            "Field work",
            "Finance",
            "Expense receipt",
            "其他",
            "购物",
            "購物",
            "待确认",
            "待確認",
            "行政",
            "销售",
            "銷售",
            "外勤",
            "财务",
            "財務",
            "费用票据",
            "費用票據",
            "Otro",
            "Compras",
            "Pendiente de confirmación",
            "Administración",
            "Ventas",
            "Trabajo de campo",
            "Finanzas",
            "Recibo de gastos",
            "기타",
            "쇼핑",
            "확인 대기",
            "행정",
            "영업",
            "현장 업무",
            "재무",
            "비용 영수증"
        )
    }

    /**
     * These keys are matched exactly after trimming, with no aliasKey folding, so a variant
     * spelling falls through to plain uppercasing.
     */
    private val paymentAliases = mapOf(
        "银行卡" to "CARD",
        "銀行卡" to "CARD",
        "商业信用卡" to "BUSINESS_CREDIT_CARD",
        "商業信用卡" to "BUSINESS_CREDIT_CARD",
        "个人信用卡" to "PERSONAL_CREDIT_CARD",
        "個人信用卡" to "PERSONAL_CREDIT_CARD",
        "银行转账" to "BANK_TRANSFER",
        "銀行轉帳" to "BANK_TRANSFER",
        "现金" to "CASH",
        "現金" to "CASH",
        "支票" to "CHECK",
        "Zelle" to "ZELLE"
    )

    /**
     * For example, " receipt " becomes RECEIPT, while "memo" becomes OTHER.
     */
    fun normalizedDocumentTypeCode(code: String): String {
        val normalized = code.trim().uppercase(Locale.US)
        return if (normalized in documentTypeCodeSet) normalized else "OTHER"
    }

    /**
     * Blank input gives EXP_UNCATEGORIZED. If the legacy-normalized code is not standard, the
     * alias result is returned instead. An unknown label such as "Coffee" therefore comes back as
     * typed, only trimmed.
     */
    fun accountCategoryCode(value: String): String {
        val clean = value.trim()
        if (clean.isBlank()) return "EXP_UNCATEGORIZED"
        val normalized = accountCategoryAliases[clean.aliasKey()] ?: clean
        val v55 = V55Categories.normalizeLegacyCode(normalized)
        return if (v55 in accountingCategoryCodeSet) v55 else normalized
    }

    /**
     * The result is uppercased because accountCategoryCode can return the caller's text in its
     * original case.
     */
    fun isStandardAccountCategory(value: String): Boolean {
        return accountCategoryCode(value).uppercase(Locale.US) in accountingCategoryCodeSet
    }

    /**
     * Each part becomes a code, and repeats are dropped case-insensitively, keeping the first. For
     * example, "Meal, Meals" gives one MEALS entry. Empty input gives EXP_UNCATEGORIZED.
     */
    fun subjectCode(value: String): String {
        return value
            .splitBusinessValues()
            .map { accountCategoryCode(it) }
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString("、")
            .ifBlank { "EXP_UNCATEGORIZED" }
    }

    /**
     * The sequence stops at the first part whose code is standard. Input with no standard part
     * gives EXP_UNCATEGORIZED.
     */
    fun primaryAccountingCategoryCode(value: String): String {
        return value
            .splitBusinessValues()
            .asSequence()
            .map { accountCategoryCode(it).uppercase(Locale.US) }
            .firstOrNull { it in accountingCategoryCodeSet }
            ?: "EXP_UNCATEGORIZED"
    }

    /**
     * Empty input is shown as the EXP_UNCATEGORIZED label. The separator comes from
     * business.value_separator, but falls back to "、" if the key is untranslated or blank.
     */
    fun accountCategory(value: String): String {
        return value
            .splitBusinessValues()
            .ifEmpty { listOf("EXP_UNCATEGORIZED") }
            .map { category ->
                val code = accountCategoryCode(category).uppercase(Locale.US)
                // Non-standard parts are shown as the trimmed text the user entered, not as their
                // code.
                if (code in accountingCategoryCodeSet) businessCategory(code) else category
            }
            .joinToString(I18n.t("business.value_separator").takeIf { it != "business.value_separator" }.orEmpty().ifBlank { "、" })
    }

    /**
     * Lists are searched in order: accounting, photos, videos, pdf, word, excel. The first code
     * match is used. With no match, the argument is returned unchanged, without normalizing.
     */
    fun businessCategory(code: String): String {
        val normalized = V55Categories.normalizeLegacyCode(code).uppercase(Locale.US)
        val def = V55Categories.accounting.firstOrNull { it.code == normalized }
            ?: V55Categories.photos.firstOrNull { it.code == normalized }
            ?: V55Categories.videos.firstOrNull { it.code == normalized }
            ?: V55Categories.pdf.firstOrNull { it.code == normalized }
            ?: V55Categories.word.firstOrNull { it.code == normalized }
            ?: V55Categories.excel.firstOrNull { it.code == normalized }
            ?: return code
        // Any language starting with "zh" gets the zh label; every other language gets en.
        return if (I18n.localeSettings().locale.language.startsWith("zh")) def.zh else def.en
    }

    fun subject(value: String): String {
        return accountCategory(value)
    }

    /**
     * For example, "现金" gives CASH via the alias table, and "venmo" gives VENMO by uppercasing.
     */
    fun paymentCode(value: String): String {
        val trimmed = value.trim()
        return paymentAliases[trimmed] ?: trimmed.uppercase(Locale.US)
    }

    /**
     * A blank code gives an empty string. A missing translation returns the caller's original,
     * untrimmed value, not the code.
     */
    fun payment(value: String): String {
        val code = paymentCode(value)
        if (code.isBlank()) return ""
        val key = "business.payment." + code.lowercase(Locale.US)
        return I18n.t(key).let { translated -> if (translated == key) value else translated }
    }

    /**
     * These four lookups have no fallback, so they return whatever I18n.t gives for an
     * untranslated key.
     */
    fun review(code: String): String = I18n.t("business.review." + code.lowercase(Locale.US))

    fun media(code: String): String = I18n.t("business.media." + code.lowercase(Locale.US))

    fun imageCategory(code: String): String = I18n.t("business.image_category." + code.lowercase(Locale.US))

    fun duplicateState(code: String): String = I18n.t("business.duplicate." + code.lowercase(Locale.US))

    /**
     * Without a translation, underscores become spaces, so BANK_STATEMENT shows as "BANK
     * STATEMENT".
     */
    fun documentType(code: String): String {
        val normalized = normalizedDocumentTypeCode(code)
        val key = "business.document_type." + normalized.lowercase(Locale.US)
        return I18n.t(key).let { translated ->
            if (translated == key) normalized.replace('_', ' ') else translated
        }
    }

    /**
     * Both ASCII and full-width separators split values, and empty pieces are dropped. For
     * example, "餐饮、交通|" gives ["餐饮", "交通"].
     */
    private fun String.splitBusinessValues(): List<String> {
        return split('、', ',', '，', ';', '；', '|')
            .map { it.trim() }
            .filter { it.isNotBlank() }
    }

    // Lowercases and strips separators and punctuation so label variants share one key.
    private fun String.aliasKey(): String {
        // For example, "Phone & Internet" becomes "phoneandinternet", and "Uber / Taxi Ride"
        // becomes "ubertaxiride".
        return trim()
            .lowercase(Locale.ROOT)
            .replace("&", "and")
            .replace(Regex("[\\s_\\-/／]+"), "")
            .replace(Regex("[()（）.:：]"), "")
    }
}
