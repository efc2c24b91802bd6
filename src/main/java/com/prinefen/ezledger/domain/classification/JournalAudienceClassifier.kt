/*
 * Classifies a document's journal audience as BUSINESS or FAMILY. resolve returns BUSINESS only
 * when hasExplicitBusinessEvidence finds one of these: a project or customer, a listed or
 * INCOME_/COGS_ category code, an INVENTORY or PURCHASE_ORDER document type, or a business term in
 * the text or labels. Otherwise resolve returns FAMILY. acceptExistingAiType re-checks a type
 * assigned earlier: FAMILY is kept, BUSINESS is kept only with that same evidence, and anything
 * else yields null. Both evidence checks match their terms against the text and labels after
 * normalizeEvidence has joined and lowercased them.
 */
package com.prinefen.ezledger.domain.classification

import com.prinefen.ezledger.core.model.DocumentType
import java.util.Locale

/**
 * 将票据归为经营（BUSINESS）或家庭（FAMILY）用途。
 * 分类目录中的业务分类本身并不等于经营用途，必须有明确证据才判为经营。
 */
object JournalAudienceClassifier {
    const val FAMILY = "FAMILY"
    const val BUSINESS = "BUSINESS"

    /**
     * Codes are compared after trimming and US uppercasing; the INCOME_ and COGS_ entries are also
     * covered by the prefix check, so the other codes are what this set adds.
     */
    private val explicitBusinessCodes = setOf(
        "INCOME_SALES", "INCOME_SERVICE", "INCOME_RENTAL", "INCOME_INTEREST", "INCOME_REFUND", "INCOME_OTHER",
        "COGS_INVENTORY", "COGS_MATERIALS", "COGS_SUBCONTRACTOR", "COGS_SHIPPING", "COGS_OTHER",
        "EXP_PAYROLL", "EXP_CONTRACTOR", "EXP_PAYROLL_TAX", "EXP_BENEFITS", "EXP_PAYROLL_SERVICE",
        "EXP_ADVERTISING", "EXP_MARKETING", "EXP_WEBSITE", "EXP_CLIENT_GIFT", "EXP_ACCOUNTING",
        "EXP_CONSULTING", "EXP_IT_SERVICE", "EXP_REIMBURSABLE",
        "PHOTO_MEETING", "PHOTO_CLIENT", "PHOTO_PROJECT", "PHOTO_OFFICE", "PHOTO_MARKETING", "PHOTO_TEAM",
        "VIDEO_BUSINESS_PROJECT", "PDF_PROJECT", "WORD_PROJECT", "EXCEL_PROJECT_BUDGET", "EXCEL_REIMBURSEMENT"
    )

    /**
     * Only hasExplicitFamilyEvidence reads these, and resolve consults it only after business
     * evidence has failed.
     */
    private val explicitFamilyCodes = setOf(
        "EXP_GROCERY", "EXP_COFFEE_SNACK", "EXP_PERSONAL", "EXP_MEDICAL", "EXP_CHILDCARE",
        "EXP_DONATION", "EXP_EDUCATION", "EXP_BOOKS",
        "PHOTO_FAMILY", "PHOTO_CHILDREN", "PHOTO_FRIENDS", "PHOTO_PORTRAIT", "PHOTO_HOME",
        "PHOTO_COOKING", "PHOTO_PET", "PHOTO_DAILY_LIFE", "PHOTO_TRAVEL", "PHOTO_HOTEL",
        "PHOTO_RESTAURANT", "PHOTO_TRANSPORTATION", "PHOTO_PARKING_LOCATION", "PHOTO_OUTDOOR", "PHOTO_ROUTE",
        "VIDEO_FAMILY_LIFE", "VIDEO_TRAVEL_LOCATION"
    )

    /**
     * Terms are lowercase and matched as plain substrings of the normalized evidence, so
     * "employee" also matches "employees".
     */
    private val businessEvidenceTerms = listOf(
        "business purpose", "business meal", "client meeting", "client project", "customer project",
        "company expense", "company purchase", "corporate expense", "business account", "project #",
        "project no", "job #", "work order", "scope of work", "purchase order", "po #", "invoice to",
        "employee", "payroll", "contractor", "reimbursement", "expense report", "advertising", "marketing",
        "consulting", "professional services", "business license",
        "商务用途", "商务餐饮", "客户会议", "客户项目", "公司费用", "公司采购", "企业费用", "企业采购",
        "项目编号", "工作单", "采购订单", "员工", "工资", "承包商", "报销", "广告", "营销", "咨询",
        "工作现场", "项目现场"
    )

    private val familyEvidenceTerms = listOf(
        "personal expense", "personal purchase", "household", "family", "home use", "grocery", "groceries",
        "childcare", "children", "pet", "personal trip", "vacation", "daily life",
        "个人消费", "个人购买", "家庭", "家用", "家庭生活", "日常生活", "食品杂货", "儿童", "宠物", "家庭旅行"
    )

    /**
     * 企业用途证据来自项目/客户、明确的企业分类代码（含收入/成本类），或库存/采购订单单据类型；
     * 文本和图像标签只有包含受控证据词才成立。
     */
    fun hasExplicitBusinessEvidence(
        businessCategoryCode: String,
        extractedText: String,
        localVisualLabels: String = "",
        hasProject: Boolean = false,
        hasCustomer: Boolean = false,
        documentType: DocumentType? = null
    ): Boolean {
        // Checks run in order and the first hit wins, so a project or customer link is enough
        // regardless of code, type or text.
        if (hasProject || hasCustomer) return true
        val code = businessCategoryCode.trim().uppercase(Locale.US)
        // Example: " income_sales " becomes INCOME_SALES and is listed; an unlisted "COGS_FREIGHT"
        // still passes by its prefix.
        if (code in explicitBusinessCodes || code.startsWith("INCOME_") || code.startsWith("COGS_")) return true
        if (documentType == DocumentType.INVENTORY || documentType == DocumentType.PURCHASE_ORDER) return true
        val evidence = normalizeEvidence(extractedText, localVisualLabels)
        return businessEvidenceTerms.any { evidence.contains(it) }
    }

    fun hasExplicitFamilyEvidence(
        businessCategoryCode: String,
        extractedText: String,
        localVisualLabels: String = ""
    ): Boolean {
        if (businessCategoryCode.trim().uppercase(Locale.US) in explicitFamilyCodes) return true
        val evidence = normalizeEvidence(extractedText, localVisualLabels)
        return familyEvidenceTerms.any { evidence.contains(it) }
    }

    /** 未知必须降级为家庭，不能倒推出企业用途。 */
    fun resolve(
        documentType: DocumentType?,
        businessCategoryCode: String,
        extractedText: String = "",
        localVisualLabels: String = "",
        hasProject: Boolean = false,
        hasCustomer: Boolean = false
    ): String = when {
        hasExplicitBusinessEvidence(businessCategoryCode, extractedText, localVisualLabels, hasProject, hasCustomer, documentType) -> BUSINESS
        // This branch and the else branch both give FAMILY, so unknown input also resolves to
        // FAMILY.
        hasExplicitFamilyEvidence(businessCategoryCode, extractedText, localVisualLabels) -> FAMILY
        else -> FAMILY
    }

    fun acceptExistingAiType(
        aiType: String?,
        documentType: DocumentType?,
        businessCategoryCode: String,
        extractedText: String,
        localVisualLabels: String = "",
        hasProject: Boolean = false,
        hasCustomer: Boolean = false
    ): String? = when (aiType?.uppercase(Locale.US)) {
        // A null or unrecognized aiType gives null; "business" matches case-insensitively but
        // yields null, not FAMILY, when there is no business evidence.
        FAMILY -> FAMILY
        BUSINESS -> BUSINESS.takeIf {
            hasExplicitBusinessEvidence(
                businessCategoryCode,
                extractedText,
                localVisualLabels,
                hasProject,
                hasCustomer,
                documentType
            )
        }
        else -> null
    }

    /**
     * Runs of whitespace, including newlines, collapse to one space so that multi-word terms such
     * as "purchase order" match across line breaks; the result is capped at 40,000 characters, so
     * terms beyond that are not seen.
     */
    private fun normalizeEvidence(vararg parts: String): String = parts.joinToString(" ")
        .lowercase(Locale.ROOT)
        .replace(Regex("\\s+"), " ")
        .take(40_000)
}
