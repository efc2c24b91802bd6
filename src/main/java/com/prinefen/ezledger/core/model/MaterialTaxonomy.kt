/*
 * Holds fixed, ordered category lists for each kind of material, and resolves stored codes back to
 * labels. Each entry pairs a code with a label key. categories picks a list by MaterialType, and
 * categoryLabel searches that list after folding the code through receiptUiCode. receiptUiCode
 * collapses detailed expense codes onto the twelve receipt codes. The object keeps no mutable
 * state, and the lists are built once when it is first used.
 */
package com.prinefen.ezledger.core.model

object MaterialTaxonomy {
    /**
     * Every value receiptUiCode can return appears here exactly once, so for RECEIPT categoryLabel
     * always finds an entry; keep these twelve codes in step with the when branches below.
     */
    val receipt = listOf(
        MaterialCategoryDefinition(code = "EXP_MEALS_BUSINESS", labelKey = "material.category.receipt.meals"),
        MaterialCategoryDefinition(code = "EXP_RIDESHARE", labelKey = "material.category.receipt.transport"),
        MaterialCategoryDefinition(code = "EXP_OFFICE_SUPPLIES", labelKey = "material.category.receipt.office"),
        MaterialCategoryDefinition(code = "EXP_SOFTWARE", labelKey = "material.category.receipt.software"),
        MaterialCategoryDefinition(code = "EXP_RENT", labelKey = "material.category.receipt.rent_utilities"),
        MaterialCategoryDefinition(code = "EXP_CONSULTING", labelKey = "material.category.receipt.professional"),
        MaterialCategoryDefinition(code = "EXP_PAYROLL", labelKey = "material.category.receipt.payroll_people"),
        MaterialCategoryDefinition(code = "EXP_MARKETING", labelKey = "material.category.receipt.marketing"),
        MaterialCategoryDefinition(code = "EXP_INSURANCE", labelKey = "material.category.receipt.insurance_tax"),
        MaterialCategoryDefinition(code = "EXP_EDUCATION", labelKey = "material.category.receipt.education_medical"),
        MaterialCategoryDefinition(code = "EXP_PERSONAL", labelKey = "material.category.receipt.personal"),
        MaterialCategoryDefinition(code = "EXP_OTHER", labelKey = "material.category.receipt.other"),
    )
    /**
     * Bill categories; like every list except receipt, none of its codes starts with EXP_, so
     * categoryLabel can match them only by the raw code.
     */
    val bill = listOf(
        MaterialCategoryDefinition(code = "BILL_PENDING", labelKey = "material.category.bill.pending"),
        MaterialCategoryDefinition(code = "BILL_SERVICE", labelKey = "material.category.bill.service"),
        MaterialCategoryDefinition(code = "BILL_PURCHASE", labelKey = "material.category.bill.purchase"),
        MaterialCategoryDefinition(code = "BILL_UTILITY", labelKey = "material.category.bill.utility"),
        MaterialCategoryDefinition(code = "BILL_CREDIT_CARD", labelKey = "material.category.bill.credit_card"),
        MaterialCategoryDefinition(code = "BILL_TELECOM", labelKey = "material.category.bill.telecom"),
        MaterialCategoryDefinition(code = "BILL_LEASE", labelKey = "material.category.bill.lease"),
        MaterialCategoryDefinition(code = "BILL_OTHER", labelKey = "material.category.bill.other"),
    )
    /**
     * Quote categories, returned only for MaterialType.QUOTE.
     */
    val quote = listOf(
        MaterialCategoryDefinition(code = "QUOTE_PURCHASE", labelKey = "material.category.quote.purchase"),
        MaterialCategoryDefinition(code = "QUOTE_SERVICE", labelKey = "material.category.quote.service"),
        MaterialCategoryDefinition(code = "QUOTE_ENGINEERING", labelKey = "material.category.quote.engineering"),
        MaterialCategoryDefinition(code = "QUOTE_INSURANCE", labelKey = "material.category.quote.insurance"),
        MaterialCategoryDefinition(code = "QUOTE_OTHER", labelKey = "material.category.quote.other"),
    )
    /**
     * Photo categories, returned both for PHOTO and for WATERMARK material.
     */
    val photo = listOf(
        MaterialCategoryDefinition(code = "PHOTO_PURCHASED_ITEM", labelKey = "material.category.photo.purchase_item"),
        MaterialCategoryDefinition(code = "PHOTO_HOME_LIFE", labelKey = "material.category.photo.home_life"),
        MaterialCategoryDefinition(code = "PHOTO_BUSINESS_PROJECT", labelKey = "material.category.photo.business_project"),
        MaterialCategoryDefinition(code = "PHOTO_TRAVEL_LOCATION", labelKey = "material.category.photo.travel_location"),
        MaterialCategoryDefinition(code = "PHOTO_PROPERTY_ASSET", labelKey = "material.category.photo.property_asset"),
        MaterialCategoryDefinition(code = "PHOTO_EVIDENCE_RECORD", labelKey = "material.category.photo.evidence_record"),
        MaterialCategoryDefinition(code = "PHOTO_OTHER", labelKey = "material.category.photo.other"),
    )
    /**
     * Screenshot categories, returned only for SCREENSHOT.
     */
    val screenshot = listOf(
        MaterialCategoryDefinition(code = "SCREENSHOT_RECEIPT", labelKey = "material.category.screenshot.receipt"),
        MaterialCategoryDefinition(code = "SCREENSHOT_BILL", labelKey = "material.category.screenshot.bill"),
        MaterialCategoryDefinition(code = "SCREENSHOT_QUOTE", labelKey = "material.category.screenshot.quote"),
        MaterialCategoryDefinition(code = "SCREENSHOT_TRANSACTION", labelKey = "material.category.screenshot.transaction"),
        MaterialCategoryDefinition(code = "SCREENSHOT_CHAT", labelKey = "material.category.screenshot.chat"),
        MaterialCategoryDefinition(code = "SCREENSHOT_WEB", labelKey = "material.category.screenshot.web"),
        MaterialCategoryDefinition(code = "SCREENSHOT_OTHER", labelKey = "material.category.screenshot.other"),
    )
    /**
     * Several codes here differ from their label key names, e.g. VIDEO_FAMILY pairs with
     * video.home_life, so lookups must go by code and never by key.
     */
    val video = listOf(
        MaterialCategoryDefinition(code = "VIDEO_SERVICE", labelKey = "material.category.video.service"),
        MaterialCategoryDefinition(code = "VIDEO_BUSINESS", labelKey = "material.category.video.business_project"),
        MaterialCategoryDefinition(code = "VIDEO_FAMILY", labelKey = "material.category.video.home_life"),
        MaterialCategoryDefinition(code = "VIDEO_TRAVEL_PROPERTY", labelKey = "material.category.video.travel_property"),
        MaterialCategoryDefinition(code = "VIDEO_ASSET", labelKey = "material.category.video.property_asset"),
        MaterialCategoryDefinition(code = "VIDEO_EVIDENCE", labelKey = "material.category.video.evidence_record"),
        MaterialCategoryDefinition(code = "VIDEO_OTHER", labelKey = "material.category.video.other"),
    )
    /**
     * PDF categories, returned only for PDF.
     */
    val pdf = listOf(
        MaterialCategoryDefinition(code = "PDF_RECEIPT_INVOICE", labelKey = "material.category.pdf.receipt_invoice"),
        MaterialCategoryDefinition(code = "PDF_CONTRACT", labelKey = "material.category.pdf.contract"),
        MaterialCategoryDefinition(code = "PDF_REPORT", labelKey = "material.category.pdf.report"),
        MaterialCategoryDefinition(code = "PDF_WARRANTY_MANUAL", labelKey = "material.category.pdf.warranty_manual"),
        MaterialCategoryDefinition(code = "PDF_PROJECT", labelKey = "material.category.pdf.project"),
        MaterialCategoryDefinition(code = "PDF_OTHER", labelKey = "material.category.pdf.other"),
    )
    /**
     * Matches the PDF list position by position, with WORD_RECEIPT standing where
     * PDF_RECEIPT_INVOICE does.
     */
    val word = listOf(
        MaterialCategoryDefinition(code = "WORD_RECEIPT", labelKey = "material.category.word.receipt"),
        MaterialCategoryDefinition(code = "WORD_CONTRACT", labelKey = "material.category.word.contract"),
        MaterialCategoryDefinition(code = "WORD_REPORT", labelKey = "material.category.word.report"),
        MaterialCategoryDefinition(code = "WORD_WARRANTY_MANUAL", labelKey = "material.category.word.warranty_manual"),
        MaterialCategoryDefinition(code = "WORD_PROJECT", labelKey = "material.category.word.project"),
        MaterialCategoryDefinition(code = "WORD_OTHER", labelKey = "material.category.word.other"),
    )
    /**
     * As in every list in this object, the last entry is a catch-all ending in _OTHER.
     */
    val excel = listOf(
        MaterialCategoryDefinition(code = "EXCEL_EXPENSE", labelKey = "material.category.excel.expense"),
        MaterialCategoryDefinition(code = "EXCEL_PURCHASE", labelKey = "material.category.excel.purchase"),
        MaterialCategoryDefinition(code = "EXCEL_REIMBURSEMENT", labelKey = "material.category.excel.reimbursement"),
        MaterialCategoryDefinition(code = "EXCEL_TRANSACTION", labelKey = "material.category.excel.transaction"),
        MaterialCategoryDefinition(code = "EXCEL_PROJECT_BUDGET", labelKey = "material.category.excel.project_budget"),
        MaterialCategoryDefinition(code = "EXCEL_OTHER", labelKey = "material.category.excel.other"),
    )
    /**
     * Fallback list, returned for both ORDER and OTHER, so an ORDER has no categories of its own.
     */
    val other = listOf(
        MaterialCategoryDefinition(code = "OTHER_EVIDENCE", labelKey = "material.category.other.evidence"),
        MaterialCategoryDefinition(code = "OTHER_PROJECT", labelKey = "material.category.other.project"),
        MaterialCategoryDefinition(code = "OTHER_CUSTOMER", labelKey = "material.category.other.customer"),
        MaterialCategoryDefinition(code = "OTHER_FINANCIAL", labelKey = "material.category.other.financial"),
        MaterialCategoryDefinition(code = "OTHER_PERSONAL", labelKey = "material.category.other.personal"),
        MaterialCategoryDefinition(code = "OTHER_OTHER", labelKey = "material.category.other.other"),
    )

    /**
     * The when has no else branch, so adding a MaterialType constant fails to compile until it is
     * mapped here; callers receive the list instance held by this object.
     */
    fun categories(type: MaterialType): List<MaterialCategoryDefinition> = when (type) {
        MaterialType.RECEIPT -> receipt
        MaterialType.BILL -> bill
        MaterialType.QUOTE -> quote
        MaterialType.ORDER -> other
        MaterialType.PHOTO -> photo
        MaterialType.SCREENSHOT -> screenshot
        MaterialType.VIDEO -> video
        MaterialType.PDF -> pdf
        MaterialType.WORD -> word
        MaterialType.EXCEL -> excel
        MaterialType.WATERMARK -> photo
        MaterialType.OTHER -> other
    }

    /**
     * Scans the type's list in order for an entry equal to either the folded receipt code or the
     * raw code, returning the raw code when neither matches. For RECEIPT, receiptUiCode always
     * yields a listed code, so the fallback is never reached: "exp_fuel" folds to EXP_RIDESHARE,
     * and "ABC" folds to EXP_OTHER. For other types the folded value starts with EXP_ and never
     * matches, so categoryLabel(BILL, "BILL_LEASE") succeeds only through raw equality, and an
     * unknown code comes back unchanged.
     */
    fun categoryLabel(type: MaterialType, code: String): String =
        categories(type).firstOrNull { it.code == receiptUiCode(code) || it.code == code }?.label ?: code

    // Maps a detailed expense code (text before the first '、') onto one of the receipt UI categories.
    fun receiptUiCode(code: String): String {
        // substringBefore returns the whole string when no '、' is present; trimming and
        // uppercasing make " exp_fuel、note" compare as EXP_FUEL, while blank input becomes an
        // empty string and lands in EXP_OTHER.
        val normalized = code.substringBefore('、').trim().uppercase()
        // Branches are tried top to bottom and the first set containing the code wins; anything
        // unlisted, including codes of other material types such as BILL_LEASE, maps to EXP_OTHER.
        return when (normalized) {
            in setOf("EXP_MEALS_BUSINESS", "EXP_GROCERY", "EXP_CATERING", "EXP_COFFEE_SNACK", "EXP_TRAVEL_MEALS") -> "EXP_MEALS_BUSINESS"
            in setOf("EXP_RIDESHARE", "EXP_FUEL", "EXP_PARKING", "EXP_TOLL", "EXP_VEHICLE_REPAIR", "EXP_CAR_RENTAL", "EXP_PUBLIC_TRANSIT", "EXP_MILEAGE", "EXP_AIRFARE", "EXP_HOTEL", "EXP_TRAVEL_OTHER") -> "EXP_RIDESHARE"
            in setOf("EXP_OFFICE_SUPPLIES", "EXP_COMPUTER", "EXP_FURNITURE", "EXP_PRINTING", "EXP_POSTAGE") -> "EXP_OFFICE_SUPPLIES"
            in setOf("EXP_SOFTWARE", "EXP_PHONE", "EXP_INTERNET", "EXP_CLOUD", "EXP_WEBSITE") -> "EXP_SOFTWARE"
            in setOf("EXP_RENT", "EXP_ELECTRICITY", "EXP_WATER", "EXP_GAS", "EXP_CLEANING", "EXP_REPAIR", "EXP_SECURITY", "EXP_LANDSCAPING") -> "EXP_RENT"
            in setOf("EXP_LEGAL", "EXP_ACCOUNTING", "EXP_CONSULTING", "EXP_PAYROLL_SERVICE", "EXP_IT_SERVICE") -> "EXP_CONSULTING"
            in setOf("EXP_PAYROLL", "EXP_CONTRACTOR", "EXP_PAYROLL_TAX", "EXP_BENEFITS", "EXP_TRAINING") -> "EXP_PAYROLL"
            in setOf("EXP_ADVERTISING", "EXP_MARKETING", "EXP_EVENT", "EXP_CLIENT_GIFT") -> "EXP_MARKETING"
            in setOf("EXP_INSURANCE", "EXP_BANK_FEE", "EXP_CARD_FEE", "EXP_INTEREST", "EXP_LICENSE", "EXP_PROPERTY_TAX", "EXP_SALES_TAX", "EXP_OTHER_TAX") -> "EXP_INSURANCE"
            in setOf("EXP_EDUCATION", "EXP_BOOKS", "EXP_MEDICAL", "EXP_CHILDCARE", "EXP_DONATION") -> "EXP_EDUCATION"
            in setOf("EXP_PERSONAL", "EXP_REIMBURSABLE") -> "EXP_PERSONAL"
            else -> "EXP_OTHER"
        }
    }
}
