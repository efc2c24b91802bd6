/*
 * Picks a document type, confidence, accounting category and review flags for a document from its
 * recognized text and file name. classify lowercases both into one haystack and seeds a candidate
 * from the configured transport receipt terms. Each keyword rule may then replace that candidate
 * only with a strictly higher score, and the evidence analyzer can override the type. Confidence
 * adds bonuses for money-like and date-like matches. The category comes from a separate ordered
 * keyword cascade, with the winning candidate's category as fallback.
 */
package com.prinefen.ezledger.domain.document

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.util.Locale

object DocumentTypeClassifier {
    /**
     * sourceDate is compared with System.currentTimeMillis, so it must be in epoch milliseconds.
     */
    fun classify(
        text: String,
        fileName: String,
        sourceDate: Long,
    ): DocumentClassificationResult {
        // Locale.US keeps lowercasing of English keywords independent of the device locale.
        // Appending the file name lets keywords in the file name count as well.
        val haystack = (text + "\n" + fileName).lowercase(Locale.US)
        var bestType = DocumentType.OTHER
        var bestCategory = "OTHER"
        var bestScore = 0
        // Each configured term counts once however often it appears, so two distinct terms give 16
        // + (2 - 1) * 8 = 24.
        val semanticReceiptCount = EzLedgerRuleConfig.current().classification.transportReceiptTerms
            .count { term -> haystack.contains(term) }
        if (semanticReceiptCount > 0) {
            bestType = DocumentType.RECEIPT
            bestCategory = "TRANSPORTATION"
            bestScore = 16 + (semanticReceiptCount - 1) * 8
        }
        // Rules run in list order and only a strictly greater score replaces the candidate, so on
        // a tie the earlier candidate, including the transport seed, is kept.
        for (rule in rules) {
            val score = rule.keywords.count { haystack.contains(it) }
            if (score <= 0) continue
            // Example: "invoice number 42" hits both "invoice" and "invoice number", giving 15 + 8
            // = 23, which beats a single receipt hit at 12.
            val ruleScore = rule.weight + (score - 1) * 8
            if (ruleScore > bestScore) {
                bestType = rule.type
                bestCategory = rule.category
                bestScore = ruleScore
            }
        }
        // Whenever the analyzer reports a type other than UNKNOWN, that type wins even over a
        // higher keyword score. The category resets to OTHER, and the score keeps the larger of
        // the keyword score and half the analyzer's confidence.
        val evidence = AccountingDocumentEvidenceAnalyzer.analyze(text)
        if (evidence.semanticType != DocumentType.UNKNOWN) {
            bestType = evidence.semanticType
            bestCategory = "OTHER"
            bestScore = maxOf(bestScore, evidence.confidence / 2)
        }
        // This matches amounts with an optional currency code or symbol and exactly two decimals,
        // such as "$1,234.56" or "12,50". It searches the haystack, so the file name can supply
        // the match.
        val hasMoney = Regex(
            """(?i)(?:(?:USD|US\$|CAD|CA\$|AUD|A\$|HKD|HK\$|TWD|NT\$|SGD|S\$|CNY|RMB|CN[¥￥]|JPY|JP[¥￥]|EUR|GBP|KRW)|[$¥￥€£₩])?\s*\d{1,7}(?:[, ]\d{3})*[.,]\d{2}""",
        ).containsMatchIn(haystack)
        // This accepts year-first or year-last dates with a 20xx year and / or - separators, such
        // as "2024-3-5" or "05/03/2024".
        val hasDate = Regex("""(?:20\d{2}[/-]\d{1,2}[/-]\d{1,2}|\d{1,2}[/-]\d{1,2}[/-]20\d{2})""").containsMatchIn(haystack)
        // Example: a score of 23 with money and a date gives 46 + 12 + 8 = 66. A lone receipt hit
        // with money gives 24 + 12 = 36, which falls below 60 and sets the low-confidence bit.
        val confidence = (bestScore * 2 + (if (hasMoney) 12 else 0) + (if (hasDate) 8 else 0)).coerceIn(0, 99)
        val now = System.currentTimeMillis()
        // The bits are set independently and OR-ed together, so several conditions can be reported
        // at once.
        var flags = 0L
        // Source date more than one day in the future
        if (sourceDate > now + 86400000L) flags = flags or 1L
        // No recognized text
        if (text.isBlank()) flags = flags or 0x2000L
        // Low classification confidence
        if (confidence < 60) flags = flags or 8L
        // A keyword found by inferCategory overrides the candidate's category, and the winning
        // rule's category is used only when no branch matches.
        return DocumentClassificationResult(
            bestType,
            confidence,
            BusinessText.primaryAccountingCategoryCode(inferCategory(haystack, bestCategory)),
            flags,
        )
    }

    /**
     * The first matching branch wins, so a receipt mentioning both "coffee" and "parking" becomes
     * MEALS. Matching is by substring, and because RIDE precedes TAXES, "taxi" text lands in RIDE
     * even though it contains "tax".
     */
    private fun inferCategory(lowerText: String, fallback: String): String = when {
        lowerText.containsAny("restaurant", "cafe", "coffee", "meal", "food", "gratuity", "餐厅", "餐饮", "咖啡", "小费") -> "MEALS"
        lowerText.containsAny("grocery", "supermarket", "costco", "walmart", "超市", "杂货") -> "GROCERY"
        lowerText.containsAny("uber", "lyft", "taxi", "出租车", "网约车") -> "RIDE"
        lowerText.containsAny("parking", "parking garage", "parking ticket", "parking fee", "停车", "停车场", "停车票", "停车费", "停車票", "停車費") -> "PARKING"
        lowerText.containsAny("hotel", "lodging", "motel", "酒店", "住宿", "旅馆") -> "HOTEL"
        lowerText.containsAny("toll", "airfare", "airline", "train ticket", "rail ticket", "metro ticket", "subway ticket", "bus ticket", "transit fare", "transportation", "过路费", "過路費", "机票", "火车票", "火車票", "地铁票", "地鐵票", "公交票", "交通") -> "TRANSPORTATION"
        lowerText.containsAny("gasoline", "fuel", "service station", "加油", "汽油", "加油站") -> "FUEL"
        lowerText.containsAny("microsoft 365", "google workspace", "chatgpt", "dropbox", "adobe", "software subscription", "软件订阅") -> "SOFTWARE"
        lowerText.containsAny("facebook ads", "google ads", "advertising", "marketing", "广告", "营销", "推广") -> "MARKETING"
        lowerText.containsAny("phone", "internet", "mobile service", "telecom", "电话", "网络", "手机服务", "通讯") -> "PHONE_INTERNET"
        lowerText.containsAny("rent", "lease payment", "房租", "租金") -> "RENT"
        lowerText.containsAny("electricity", "water", "natural gas", "utility", "电费", "水费", "燃气费", "水电煤") -> "UTILITIES"
        lowerText.containsAny("payroll", "salary", "employee benefit", "工资", "薪资", "员工福利") -> "PAYROLL"
        lowerText.containsAny("attorney", "cpa", "consulting", "professional fee", "律师", "会计师", "咨询", "专业服务") -> "PROFESSIONAL_FEES"
        lowerText.containsAny("insurance", "premium", "保险", "保费") -> "INSURANCE"
        lowerText.containsAny("tax", "permit", "business license", "税费", "许可证", "营业执照") -> "TAXES"
        lowerText.containsAny("hospital", "medical", "pharmacy", "doctor", "医院", "医疗", "药房", "医生") -> "MEDICAL"
        lowerText.containsAny("education", "training", "tuition", "course", "教育", "培训", "学费", "课程") -> "EDUCATION"
        else -> fallback
    }

    /**
     * contains is case-sensitive here, so callers pass already-lowercased text and every keyword
     * must be lowercase.
     */
    private fun String.containsAny(vararg values: String): Boolean = values.any { contains(it) }

    /**
     * weight is the score for one keyword hit, and each further distinct keyword found adds 8.
     */
    private data class Rule(
        val type: DocumentType,
        val category: String,
        val weight: Int,
        val keywords: List<String>,
    )

    /**
     * Keywords are lowercase to match the lowercased haystack. Nested keywords such as "purchase
     * order" and "purchase order #" both count when the longer one appears, which adds 8 to the
     * score.
     */
    private val rules = listOf(
        Rule(DocumentType.RECEIPT, "OTHER", 22, listOf("paid in full", "payment received", "payment successful", "payment complete", "payment sent", "transaction completed", "已付款", "支付成功", "付款成功", "交易成功", "已支付")),
        Rule(DocumentType.QUOTE, "OTHER", 18, listOf("quotation", "quote number", "estimate", "estimated cost", "proposal", "valid until", "报价", "报价单", "估价", "估算", "方案报价", "报价有效期")),
        Rule(DocumentType.BILL, "OTHER", 17, listOf("amount due", "balance due", "payment due", "due date", "please remit", "pay this amount", "应付金额", "应付余额", "付款到期", "到期日", "请付款")),
        Rule(DocumentType.BILL, "OTHER", 16, listOf("credit card statement", "minimum payment", "payment due date", "credit limit", "信用卡账单", "最低还款", "还款到期日", "信用额度")),
        Rule(DocumentType.BANK_STATEMENT, "OTHER", 15, listOf("bank statement", "account summary", "beginning balance", "ending balance", "deposits and withdrawals", "银行账单", "银行对账单", "账户摘要", "期初余额", "期末余额")),
        Rule(DocumentType.BILL, "UTILITIES", 14, listOf("utility bill", "electric service", "water service", "natural gas", "meter reading", "水电煤账单", "电费", "水费", "燃气费", "抄表")),
        Rule(DocumentType.PURCHASE_ORDER, "OFFICE_SUPPLIES", 18, listOf("purchase order", "purchase order #", "po number", "po #", "ship to", "采购订单", "采购单号", "收货地址")),
        Rule(DocumentType.INVOICE, "OFFICE_SUPPLIES", 15, listOf("invoice", "invoice number", "invoice #", "bill to", "remit to", "发票", "发票号码", "购买方")),
        Rule(DocumentType.RECEIPT, "OTHER", 12, listOf("receipt", "subtotal", "sales tax", "grand total", "cashier", "order number", "terminal id", "approved", "customer copy", "merchant copy", "收据", "小票", "小计", "销售税", "合计", "收银员")),
        Rule(DocumentType.LEASE, "RENT", 15, listOf("lease agreement", "landlord", "tenant", "security deposit", "monthly rent", "租赁合同", "房东", "租客", "押金", "月租")),
        Rule(DocumentType.CONTRACT, "PROFESSIONAL_FEES", 12, listOf("agreement", "whereas", "terms and conditions", "party", "termination", "合同", "协议", "甲方", "乙方", "条款", "终止")),
        Rule(DocumentType.MEDICAL, "MEDICAL", 15, listOf("patient", "medical record", "diagnosis", "provider", "health care", "患者", "医疗记录", "诊断", "医疗机构", "就诊")),
        Rule(DocumentType.INSURANCE, "INSURANCE", 15, listOf("insurance policy", "policy number", "premium", "coverage", "deductible", "保险单", "保单号", "保费", "保险范围", "免赔额")),
        Rule(DocumentType.PAYROLL, "PAYROLL", 15, listOf("payroll", "pay stub", "gross pay", "net pay", "withholding", "工资", "工资单", "税前工资", "实发工资", "代扣")),
        Rule(DocumentType.TAX, "TAXES", 15, listOf("internal revenue service", "irs", "tax return", "form 1040", "w-2", "1099", "税务", "报税", "纳税申报", "税表")),
        Rule(DocumentType.INVENTORY, "OTHER", 13, listOf("inventory", "stock on hand", "sku", "quantity available", "库存", "现有库存", "商品编码", "可用数量")),
        Rule(DocumentType.ASSET, "OTHER", 12, listOf("fixed asset", "serial number", "depreciation", "equipment", "固定资产", "序列号", "折旧", "设备")),
        Rule(DocumentType.WARRANTY, "OTHER", 13, listOf("warranty", "limited warranty", "warranty period", "proof of purchase", "保修", "有限保修", "保修期", "购买凭证")),
        Rule(DocumentType.ID_DOCUMENT, "OTHER", 15, listOf("passport", "driver license", "identification card", "date of birth", "护照", "驾驶证", "驾照", "身份证", "出生日期")),
        Rule(DocumentType.LEGAL_DOCUMENT, "PROFESSIONAL_FEES", 14, listOf("court", "plaintiff", "defendant", "legal notice", "case number", "法院", "原告", "被告", "法律通知", "案号")),
    )
}
