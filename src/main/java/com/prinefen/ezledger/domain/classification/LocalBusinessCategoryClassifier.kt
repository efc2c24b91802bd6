/*
 * Assigns a category code and a fixed confidence score to a photo or document by running ordered
 * keyword checks over its lowercased extracted text and, for photos, over a normalized set of
 * image labels. The photo path tries screenshot rules first, then a long chain in which the first
 * match returns, so the order of the checks decides between categories when several keywords are
 * present. The document path picks a rule table by media kind, and for PDF and Word some document
 * types win over any text. Both paths use two private helpers that do substring matching, and no
 * state is kept between calls, so calls can come in any order.
 */
package com.prinefen.ezledger.domain.classification

import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.MediaKind

/**
 * Holds no fields, so every call depends only on its arguments.
 */
object LocalBusinessCategoryClassifier {
    /**
     * Each code is paired with a hard-coded confidence chosen by the branch that produced it, so
     * the same code always comes with the same number.
     */
    data class Decision(val code: String, val confidence: Int)

    /**
     * Returns on the first rule that matches, and falls back to a watermark code or an
     * uncategorized code when no rule matches.
     */
    fun photo(
        labels: Collection<String>,
        extractedText: String,
        isScreenshot: Boolean,
        watermarkLikely: Boolean,
    ): Decision {
        /**
         * Trimming, lowercasing and dropping blanks lets label needles be written in lowercase,
         * and the set removes duplicate labels before the matching below.
         */
        val normalizedLabels = labels.map { it.trim().lowercase() }.filter { it.isNotBlank() }.toSet()
        /**
         * Lowercasing once here keeps the English needles case-insensitive, while Chinese needles
         * pass through unchanged.
         */
        val text = extractedText.lowercase()

        /**
         * A screenshot never reaches the label or content rules below, so a screenshot whose text
         * mentions "warranty" still gets a PHOTO_ code from this block.
         */
        if (isScreenshot) {
            return when {
                // Payment wording is tested before confirmation and chat wording, so a screenshot
                // reading "paid, order confirmed" becomes PHOTO_PROOF_PAYMENT at 88.
                text.containsAny("zelle", "paypal", "venmo", "payment", "paid", "付款", "转账", "支付成功") ->
                    Decision("PHOTO_PROOF_PAYMENT", 88)

                text.containsAny("order confirmed", "confirmation", "预约", "确认", "订单") ->
                    Decision("PHOTO_CONFIRMATION", 82)

                text.containsAny("wechat", "微信", "message", "sms", "conversation", "chat", "短信") ->
                    Decision("PHOTO_CONVERSATION", 82)

                else -> Decision("PHOTO_SCREENSHOT", 76)
            }
        }

        /**
         * Matching is by substring, so text such as "S/N: 123" qualifies after lowercasing, and
         * identifier labels are checked before every other photo category.
         */
        if (text.containsAny("serial number", "serial no", "imei", "s/n", "序列号", "设备编号")) {
            return Decision("PHOTO_SERIAL_NUMBER", 92)
        }
        /**
         * Because this is a plain substring test, any text containing "model" anywhere, even
         * inside a longer word, lands here.
         */
        if (text.containsAny("model", "model no", "型号", "制造商", "manufacturer")) {
            return Decision("PHOTO_MODEL_LABEL", 86)
        }
        if (text.containsAny("warranty", "保修", "保修卡")) {
            return Decision("PHOTO_WARRANTY", 90)
        }
        if (text.containsAny("installation complete", "installed", "安装完成", "已安装")) {
            return Decision("PHOTO_INSTALLATION", 86)
        }
        /**
         * Text and labels are combined with an OR, so either a delivery word or a label containing
         * "parcel" is enough.
         */
        if (text.containsAny("delivered", "delivery", "package delivered", "签收", "送达", "快递") ||
            normalizedLabels.matches("parcel")
        ) {
            return Decision("PHOTO_DELIVERY", 82)
        }
        if (text.containsAny("inventory", "stock item", "库存")) {
            return Decision("PHOTO_INVENTORY_ITEM", 82)
        }
        /**
         * The bare "return" needle also matches words like "returned" or "returns" anywhere in the
         * text.
         */
        if (text.containsAny("return", "refund return", "退货")) {
            return Decision("PHOTO_RETURN_ITEM", 82)
        }
        if (text.containsAny("damaged", "broken", "defect", "破损", "损坏", "缺陷")) {
            return Decision("PHOTO_DAMAGED_ITEM", 86)
        }
        /**
         * Labels match by containment, so a label "cardboard box" matches "box" and yields
         * PHOTO_PRODUCT_PACKAGE at 76.
         */
        if (normalizedLabels.matches("package", "box", "packaging")) {
            return Decision("PHOTO_PRODUCT_PACKAGE", 76)
        }
        if (normalizedLabels.matches("barcode", "product", "electronic device", "computer", "laptop", "appliance")) {
            return Decision("PHOTO_PURCHASED_ITEM", 72)
        }
        /**
         * The before, during and after checks run ahead of the generic repair rule, so "维修前"
         * (which contains "维修") becomes PHOTO_BEFORE_SERVICE at 88 and not PHOTO_REPAIR.
         */
        if (text.containsAny("before service", "before repair", "维修前", "施工前")) {
            return Decision("PHOTO_BEFORE_SERVICE", 88)
        }
        if (text.containsAny("during service", "in progress", "施工中", "维修中")) {
            return Decision("PHOTO_DURING_SERVICE", 84)
        }
        if (text.containsAny("after service", "after repair", "完工", "施工后", "维修后")) {
            return Decision("PHOTO_AFTER_SERVICE", 88)
        }
        if (text.containsAny("inspection", "验收", "检查")) {
            return Decision("PHOTO_INSPECTION", 82)
        }
        if (text.containsAny("maintenance", "保养", "维护")) {
            return Decision("PHOTO_MAINTENANCE", 82)
        }
        if (text.containsAny("accident", "loss", "leak", "fire damage", "事故", "损失", "漏水", "火灾")) {
            return Decision("PHOTO_ACCIDENT", 86)
        }
        /**
         * Only text with repair words that none of the service-stage phrases above caught reaches
         * this generic repair code.
         */
        if (text.containsAny("repair", "维修", "故障")) {
            return Decision("PHOTO_REPAIR", 82)
        }
        /**
         * The construction rule checks text and labels, and it sits after the repair rules, so
         * "repair at worksite" stays PHOTO_REPAIR.
         */
        if (text.containsAny("construction", "worksite", "施工", "工地", "项目现场") ||
            normalizedLabels.matches("construction", "worksite")
        ) {
            return Decision("PHOTO_WORKSITE", 74)
        }
        if (text.containsAny("delivered", "proof of delivery", "delivery proof", "配送证明", "签收证明")) {
            return Decision("PHOTO_DELIVERY_PROOF", 86)
        }
        if (text.containsAny("condition", "condition report", "状态证明", "现状证明")) {
            return Decision("PHOTO_CONDITION_PROOF", 82)
        }
        if (text.containsAny("legal", "claim", "case number", "lawsuit", "法律", "索赔", "案件")) {
            return Decision("PHOTO_LEGAL_EVIDENCE", 86)
        }
        if (text.containsAny("passport", "driver license", "identity card", "身份证", "护照", "驾照")) {
            return Decision("PHOTO_ID_RECORD", 90)
        }
        /**
         * This general evidence rule comes after the more specific legal and ID rules, so "proof
         * of identity card" returns PHOTO_ID_RECORD.
         */
        if (text.containsAny("evidence", "proof", "证据", "证明")) {
            return Decision("PHOTO_OTHER_EVIDENCE", 72)
        }
        if (text.containsAny("meeting", "会议", "签约") ||
            normalizedLabels.matches("conference room", "meeting")
        ) {
            return Decision("PHOTO_MEETING", 78)
        }
        if (text.containsAny("event", "expo", "training event", "活动", "展会", "培训活动")) {
            return Decision("PHOTO_EVENT", 76)
        }
        if (text.containsAny("team", "staff", "employee", "团队", "员工")) {
            return Decision("PHOTO_TEAM", 74)
        }
        if (text.containsAny("client", "customer", "客户")) {
            return Decision("PHOTO_CLIENT", 76)
        }
        if (text.containsAny("project", "项目")) {
            return Decision("PHOTO_PROJECT", 76)
        }
        if (text.containsAny("marketing", "advertising", "宣传", "广告")) {
            return Decision("PHOTO_MARKETING", 78)
        }
        if (normalizedLabels.matches("office", "desk", "workspace")) {
            return Decision("PHOTO_OFFICE", 72)
        }
        if (normalizedLabels.matches("document", "paper", "text", "computer screen")) {
            return Decision("PHOTO_DOCUMENT_EVIDENCE", 68)
        }
        if (text.containsAny("friend", "friends", "聚会", "朋友")) {
            return Decision("PHOTO_FRIENDS", 72)
        }
        /**
         * Cooking accepts either a food-like label or Chinese kitchen words in the text, which
         * lets an unlabeled recipe photo still match.
         */
        if (normalizedLabels.matches("food", "dish", "meal", "cuisine", "vegetable", "fruit", "cooking") ||
            text.containsAny("厨房", "烹饪", "做饭", "菜谱")
        ) {
            return Decision("PHOTO_COOKING", 80)
        }
        if (normalizedLabels.matches("child", "baby", "kid") || text.containsAny("孩子", "儿童")) {
            return Decision("PHOTO_CHILDREN", 78)
        }
        if (normalizedLabels.matches("pet", "dog", "cat")) {
            return Decision("PHOTO_PET", 84)
        }
        if (normalizedLabels.matches("portrait", "selfie")) {
            return Decision("PHOTO_PORTRAIT", 76)
        }
        /**
         * Any label containing "person" matches, so "person" ranks below the children, pet and
         * portrait rules above it.
         */
        if (normalizedLabels.matches("person", "people", "family") || text.containsAny("家庭", "家人")) {
            return Decision("PHOTO_FAMILY", 68)
        }
        if (normalizedLabels.matches("room", "interior", "living room", "kitchen", "bedroom")) {
            return Decision("PHOTO_HOME", 70)
        }
        if (text.containsAny("parking", "parking spot", "停车位", "停车场")) {
            return Decision("PHOTO_PARKING_LOCATION", 84)
        }
        if (normalizedLabels.matches("car", "vehicle", "truck", "bus", "train", "airplane")) {
            return Decision("PHOTO_VEHICLE", 78)
        }
        if (normalizedLabels.matches("road", "street", "traffic")) {
            return Decision("PHOTO_ROUTE", 74)
        }
        /**
         * Hotel and restaurant accept either the label or the word in the text, and hotel is tried
         * first when both appear.
         */
        if (normalizedLabels.matches("hotel") || text.containsAny("hotel", "酒店")) {
            return Decision("PHOTO_HOTEL", 82)
        }
        if (normalizedLabels.matches("restaurant") || text.containsAny("restaurant", "餐厅")) {
            return Decision("PHOTO_RESTAURANT", 80)
        }
        if (normalizedLabels.matches("landmark", "tourism", "travel")) {
            return Decision("PHOTO_TRAVEL", 76)
        }
        if (normalizedLabels.matches("nature", "park", "mountain", "lake", "beach", "forest", "garden")) {
            return Decision("PHOTO_OUTDOOR", 74)
        }
        if (text.containsAny("renovation", "remodel", "装修", "翻新")) {
            return Decision("PHOTO_RENOVATION", 82)
        }
        /**
         * "reading" is a broad substring, so any text containing it is classed as a meter photo at
         * 86 unless an earlier rule matched.
         */
        if (text.containsAny("meter", "reading", "水表", "电表", "燃气表")) {
            return Decision("PHOTO_METER", 86)
        }
        if (text.containsAny("asset", "fixed asset", "资产", "固定资产")) {
            return Decision("PHOTO_ASSET_RECORD", 78)
        }
        if (normalizedLabels.matches("room")) {
            return Decision("PHOTO_ROOM", 74)
        }
        if (normalizedLabels.matches("house", "property", "building")) {
            return Decision("PHOTO_PROPERTY", 70)
        }
        if (normalizedLabels.matches("furniture")) {
            return Decision("PHOTO_FURNITURE", 78)
        }
        if (normalizedLabels.matches("machine", "equipment", "tool")) {
            return Decision("PHOTO_EQUIPMENT", 74)
        }
        if (text.containsAny("address", "location", "地点", "地址")) {
            return Decision("PHOTO_LOCATION", 66)
        }
        /**
         * The watermark flag is consulted only after every content rule has failed, so it never
         * overrides a content category.
         */
        if (watermarkLikely) {
            return Decision("PHOTO_WATERMARKED", 64)
        }
        /**
         * The lowest photo confidence, returned when neither text, labels nor the watermark flag
         * gave a signal, including when labels and text are both empty.
         */
        return Decision("PHOTO_UNCATEGORIZED", 35)
    }

    /**
     * Unlike the photo method, this one never looks at labels.
     */
    fun document(kind: MediaKind, documentType: DocumentType, extractedText: String): Decision {
        val text = extractedText.lowercase()
        // Each supported kind has its own ordered rule table, and its codes carry that kind's
        // prefix.
        return when (kind) {
            MediaKind.PDF -> when {
                // A declared CONTRACT or LEASE type wins before the text is read, so a lease whose
                // text only says "report" is still PDF_CONTRACT at 88.
                documentType == DocumentType.CONTRACT || documentType == DocumentType.LEASE ||
                    text.containsAny("agreement", "contract", "lease", "合同", "协议", "租约") ->
                    Decision("PDF_CONTRACT", 88)

                documentType == DocumentType.WARRANTY ||
                    text.containsAny("warranty", "manual", "user guide", "保修", "手册", "说明书") ->
                    Decision("PDF_WARRANTY_MANUAL", 86)

                // "预算" also appears here, so a PDF that mentions a budget counts as a project and
                // not a report.
                text.containsAny("project", "proposal", "scope of work", "项目", "工程", "预算") ->
                    Decision("PDF_PROJECT", 78)

                text.containsAny("report", "statement", "summary", "报告", "说明", "通知") ->
                    Decision("PDF_REPORT", 72)

                else -> Decision("PDF_UNCATEGORIZED", 35)
            }

            MediaKind.WORD -> when {
                documentType == DocumentType.CONTRACT || documentType == DocumentType.LEASE ||
                    text.containsAny("agreement", "contract", "lease", "合同", "协议", "租约") ->
                    Decision("WORD_CONTRACT", 88)

                text.containsAny("project", "proposal", "scope of work", "项目", "工程") ->
                    Decision("WORD_PROJECT", 76)

                text.containsAny("report", "summary", "memo", "instruction", "报告", "说明", "通知") ->
                    Decision("WORD_REPORT", 70)

                else -> Decision("WORD_UNCATEGORIZED", 35)
            }

            MediaKind.EXCEL -> when {
                // Reimbursement is tested before expense, so "expense reimbursement" yields
                // EXCEL_REIMBURSEMENT at 88 and not EXCEL_EXPENSE_LIST at 76.
                text.containsAny("reimbursement", "expense reimbursement", "报销") ->
                    Decision("EXCEL_REIMBURSEMENT", 88)

                text.containsAny("budget", "项目预算", "预算") ->
                    Decision("EXCEL_PROJECT_BUDGET", 84)

                text.containsAny("purchase", "procurement", "采购", "进货") ->
                    Decision("EXCEL_PURCHASE_DETAIL", 82)

                text.containsAny("transaction", "交易", "流水") ->
                    Decision("EXCEL_TRANSACTION", 80)

                text.containsAny("expense", "费用", "cost", "支出") ->
                    Decision("EXCEL_EXPENSE_LIST", 76)

                else -> Decision("EXCEL_UNCATEGORIZED", 35)
            }

            // Video gets a fixed code at 30 whatever its text or document type.
            MediaKind.VIDEO -> Decision("VIDEO_UNCATEGORIZED", 30)
            else -> Decision("DOCUMENT_UNCATEGORIZED", 30)
        }
    }

    /**
     * The needle is lowercased here, but the receiver is not, so callers pass text that is already
     * lowercased, as both public methods do.
     */
    private fun String.containsAny(vararg needles: String): Boolean =
        needles.any { contains(it.lowercase()) }

    // A label matches when it equals a needle or contains it as a substring.
    private fun Set<String>.matches(vararg needles: String): Boolean =
        needles.any { needle -> any { label -> label == needle || label.contains(needle) } }
}
