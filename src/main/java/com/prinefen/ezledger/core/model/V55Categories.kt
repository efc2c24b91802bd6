/*
 * Holds the app's fixed category catalogue: accounting categories, media categories for photos,
 * videos, PDF, Word and Excel files, and a list of relation types, each entry carrying a code plus
 * Chinese and English labels. The media and accounting lists are concatenated into one code-keyed
 * map, so definition and label resolve any of those codes after passing them through
 * normalizeLegacyCode, which trims, upper-cases and rewrites old short codes such as MEALS or RIDE
 * to their EXP_ successors. broadAccountingCode runs the same normalisation and then collapses the
 * detailed expense codes into a small set of group codes, sending everything it does not list to
 * OTHER. relationTypes sits outside the lookup map and is read only as a list.
 */
package com.prinefen.ezledger.core.model

/**
 * A Kotlin object, so every list and the lookup map are built once, on first access, and are then
 * shared read-only by all callers. Properties initialise in declaration order, which is why all
 * and byCode must stay below the lists they read; moved above them, they would read lists that are
 * not yet set.
 */
object V55Categories {
    /**
     * Income (INCOME_), direct-cost (COGS_) and expense (EXP_) categories; these codes are the
     * targets of normalizeLegacyCode and the inputs of broadAccountingCode. That grouping covers
     * most EXP_ codes, but every INCOME_ code, every COGS_ code except COGS_INVENTORY, and
     * EXP_DONATION, EXP_PERSONAL, EXP_REIMBURSABLE, EXP_UNCATEGORIZED and EXP_OTHER fall to its
     * else branch and become OTHER. Groupings are not always by name: EXP_AIRFARE and
     * EXP_TRAVEL_OTHER map to HOTEL, EXP_CHILDCARE to MEDICAL. Adding a code here makes it
     * resolvable through definition, but it groups as OTHER until broadAccountingCode lists it.
     */
    val accounting = listOf(
        BusinessCategoryDefinition("INCOME_SALES", "销售收入", "Sales Income"), BusinessCategoryDefinition("INCOME_SERVICE", "服务收入", "Service Income"), BusinessCategoryDefinition("INCOME_RENTAL", "租金收入", "Rental Income"), BusinessCategoryDefinition("INCOME_INTEREST", "利息收入", "Interest Income"), BusinessCategoryDefinition("INCOME_REFUND", "退款与返还", "Refunds Received"), BusinessCategoryDefinition("INCOME_OTHER", "其他收入", "Other Income"),
        BusinessCategoryDefinition("COGS_INVENTORY", "库存采购", "Inventory Purchases"), BusinessCategoryDefinition("COGS_MATERIALS", "原材料", "Materials"), BusinessCategoryDefinition("COGS_SUBCONTRACTOR", "项目分包", "Subcontractor Cost"), BusinessCategoryDefinition("COGS_SHIPPING", "进货运费", "Freight In"), BusinessCategoryDefinition("COGS_OTHER", "其他直接成本", "Other Direct Costs"),
        BusinessCategoryDefinition("EXP_MEALS_BUSINESS", "商务餐饮", "Business Meals"), BusinessCategoryDefinition("EXP_GROCERY", "食品与日用品", "Grocery"), BusinessCategoryDefinition("EXP_CATERING", "活动餐饮", "Catering"), BusinessCategoryDefinition("EXP_COFFEE_SNACK", "咖啡与茶点", "Coffee & Snacks"),
        BusinessCategoryDefinition("EXP_RIDESHARE", "Uber、Lyft与出租车", "Rideshare & Taxi"), BusinessCategoryDefinition("EXP_FUEL", "汽油与充电", "Fuel & Charging"), BusinessCategoryDefinition("EXP_PARKING", "停车费", "Parking"), BusinessCategoryDefinition("EXP_TOLL", "过路费", "Tolls"), BusinessCategoryDefinition("EXP_VEHICLE_REPAIR", "车辆维修", "Vehicle Repairs"), BusinessCategoryDefinition("EXP_CAR_RENTAL", "租车费", "Car Rental"), BusinessCategoryDefinition("EXP_PUBLIC_TRANSIT", "公共交通", "Public Transportation"), BusinessCategoryDefinition("EXP_MILEAGE", "行驶里程", "Mileage"),
        BusinessCategoryDefinition("EXP_AIRFARE", "机票", "Airfare"), BusinessCategoryDefinition("EXP_HOTEL", "酒店住宿", "Lodging"), BusinessCategoryDefinition("EXP_TRAVEL_MEALS", "差旅餐饮", "Travel Meals"), BusinessCategoryDefinition("EXP_TRAVEL_OTHER", "其他差旅费用", "Other Travel"),
        BusinessCategoryDefinition("EXP_OFFICE_SUPPLIES", "办公用品", "Office Supplies"), BusinessCategoryDefinition("EXP_COMPUTER", "电脑与电子设备", "Computer Equipment"), BusinessCategoryDefinition("EXP_FURNITURE", "家具与办公设备", "Furniture & Equipment"), BusinessCategoryDefinition("EXP_PRINTING", "打印与复印", "Printing"), BusinessCategoryDefinition("EXP_POSTAGE", "邮寄与快递", "Postage & Shipping"), BusinessCategoryDefinition("EXP_SOFTWARE", "软件订阅", "Software Subscriptions"), BusinessCategoryDefinition("EXP_PHONE", "电话费", "Telephone"), BusinessCategoryDefinition("EXP_INTERNET", "网络费", "Internet"), BusinessCategoryDefinition("EXP_CLOUD", "云存储与数据服务", "Cloud Services"),
        BusinessCategoryDefinition("EXP_RENT", "房租", "Rent"), BusinessCategoryDefinition("EXP_ELECTRICITY", "电费", "Electricity"), BusinessCategoryDefinition("EXP_WATER", "水费", "Water"), BusinessCategoryDefinition("EXP_GAS", "燃气费", "Gas"), BusinessCategoryDefinition("EXP_CLEANING", "清洁费", "Cleaning"), BusinessCategoryDefinition("EXP_REPAIR", "维修与维护", "Repairs & Maintenance"), BusinessCategoryDefinition("EXP_SECURITY", "保安与监控", "Security"), BusinessCategoryDefinition("EXP_LANDSCAPING", "园林与户外维护", "Landscaping"),
        BusinessCategoryDefinition("EXP_LEGAL", "律师费", "Legal Fees"), BusinessCategoryDefinition("EXP_ACCOUNTING", "会计与报税费", "Accounting Fees"), BusinessCategoryDefinition("EXP_CONSULTING", "咨询费", "Consulting Fees"), BusinessCategoryDefinition("EXP_PAYROLL_SERVICE", "工资处理服务", "Payroll Services"), BusinessCategoryDefinition("EXP_IT_SERVICE", "IT与技术服务", "IT Services"),
        BusinessCategoryDefinition("EXP_PAYROLL", "工资", "Payroll"), BusinessCategoryDefinition("EXP_CONTRACTOR", "独立承包人", "Contractor Expense"), BusinessCategoryDefinition("EXP_PAYROLL_TAX", "工资税", "Payroll Taxes"), BusinessCategoryDefinition("EXP_BENEFITS", "员工福利", "Employee Benefits"), BusinessCategoryDefinition("EXP_TRAINING", "员工培训", "Training"),
        BusinessCategoryDefinition("EXP_ADVERTISING", "广告", "Advertising"), BusinessCategoryDefinition("EXP_MARKETING", "市场推广", "Marketing"), BusinessCategoryDefinition("EXP_WEBSITE", "网站与域名", "Website & Domain"), BusinessCategoryDefinition("EXP_EVENT", "活动费用", "Events"), BusinessCategoryDefinition("EXP_CLIENT_GIFT", "客户礼品", "Client Gifts"),
        BusinessCategoryDefinition("EXP_INSURANCE", "保险", "Insurance"), BusinessCategoryDefinition("EXP_BANK_FEE", "银行手续费", "Bank Fees"), BusinessCategoryDefinition("EXP_CARD_FEE", "信用卡与支付平台费用", "Merchant Fees"), BusinessCategoryDefinition("EXP_INTEREST", "利息支出", "Interest Expense"),
        BusinessCategoryDefinition("EXP_LICENSE", "执照与许可费", "Licenses & Permits"), BusinessCategoryDefinition("EXP_PROPERTY_TAX", "房产税", "Property Tax"), BusinessCategoryDefinition("EXP_SALES_TAX", "销售税", "Sales Tax"), BusinessCategoryDefinition("EXP_OTHER_TAX", "其他税费", "Other Taxes"),
        BusinessCategoryDefinition("EXP_EDUCATION", "教育与培训", "Education"), BusinessCategoryDefinition("EXP_BOOKS", "图书与教材", "Books & Materials"), BusinessCategoryDefinition("EXP_MEDICAL", "医疗费用", "Medical"), BusinessCategoryDefinition("EXP_CHILDCARE", "儿童照护", "Childcare"), BusinessCategoryDefinition("EXP_DONATION", "捐赠", "Charitable Contributions"), BusinessCategoryDefinition("EXP_PERSONAL", "个人消费", "Personal Expense"), BusinessCategoryDefinition("EXP_REIMBURSABLE", "待报销费用", "Reimbursable Expense"),
        BusinessCategoryDefinition("EXP_UNCATEGORIZED", "待分类费用", "Uncategorized Expense"), BusinessCategoryDefinition("EXP_OTHER", "其他费用", "Other Expense")
    )
    /**
     * Photo categories, grouped roughly by purchases, service work, business scenes, personal
     * life, travel, property and assets, evidence screenshots, and housekeeping states such as
     * duplicate or watermarked. Like every list merged into all, it ends with an uncategorized
     * entry followed by an other entry. No legacy rewrite produces a PHOTO_ code, so these resolve
     * only when the caller passes the full code, in any letter case and with surrounding spaces
     * allowed.
     */
    val photos = listOf(
        BusinessCategoryDefinition("PHOTO_PURCHASED_ITEM", "采购实物照片", "Purchased Item"), BusinessCategoryDefinition("PHOTO_PRODUCT_PACKAGE", "商品包装照片", "Product Package"), BusinessCategoryDefinition("PHOTO_SERIAL_NUMBER", "序列号照片", "Serial Number"), BusinessCategoryDefinition("PHOTO_MODEL_LABEL", "型号铭牌照片", "Model Label"), BusinessCategoryDefinition("PHOTO_WARRANTY", "保修资料照片", "Warranty Material"), BusinessCategoryDefinition("PHOTO_INSTALLATION", "安装完成照片", "Installation"), BusinessCategoryDefinition("PHOTO_DELIVERY", "送货与收货照片", "Delivery"), BusinessCategoryDefinition("PHOTO_RETURN_ITEM", "退货商品照片", "Returned Item"), BusinessCategoryDefinition("PHOTO_DAMAGED_ITEM", "损坏商品照片", "Damaged Item"), BusinessCategoryDefinition("PHOTO_INVENTORY_ITEM", "库存实物照片", "Inventory Item"),
        BusinessCategoryDefinition("PHOTO_BEFORE_SERVICE", "服务前照片", "Before Service"), BusinessCategoryDefinition("PHOTO_DURING_SERVICE", "服务过程照片", "During Service"), BusinessCategoryDefinition("PHOTO_AFTER_SERVICE", "服务后照片", "After Service"), BusinessCategoryDefinition("PHOTO_REPAIR", "维修记录照片", "Repair Record"), BusinessCategoryDefinition("PHOTO_MAINTENANCE", "维护保养照片", "Maintenance"), BusinessCategoryDefinition("PHOTO_INSPECTION", "检查验收照片", "Inspection"), BusinessCategoryDefinition("PHOTO_WORKSITE", "工作现场照片", "Worksite"), BusinessCategoryDefinition("PHOTO_ACCIDENT", "事故或损失照片", "Accident or Loss"),
        BusinessCategoryDefinition("PHOTO_MEETING", "会议照片", "Meeting"), BusinessCategoryDefinition("PHOTO_EVENT", "活动照片", "Event"), BusinessCategoryDefinition("PHOTO_CLIENT", "客户相关照片", "Client"), BusinessCategoryDefinition("PHOTO_PROJECT", "项目照片", "Project"), BusinessCategoryDefinition("PHOTO_OFFICE", "办公环境照片", "Office"), BusinessCategoryDefinition("PHOTO_DOCUMENT_EVIDENCE", "文件证据照片", "Document Evidence"), BusinessCategoryDefinition("PHOTO_MARKETING", "宣传素材照片", "Marketing Material"), BusinessCategoryDefinition("PHOTO_TEAM", "员工与团队照片", "Team"),
        BusinessCategoryDefinition("PHOTO_FAMILY", "家庭照片", "Family"), BusinessCategoryDefinition("PHOTO_CHILDREN", "儿童照片", "Children"), BusinessCategoryDefinition("PHOTO_FRIENDS", "朋友聚会", "Friends"), BusinessCategoryDefinition("PHOTO_PORTRAIT", "人物照片", "Portrait"), BusinessCategoryDefinition("PHOTO_HOME", "家居生活", "Home Life"), BusinessCategoryDefinition("PHOTO_COOKING", "饮食与烹饪", "Cooking"), BusinessCategoryDefinition("PHOTO_PET", "宠物照片", "Pet"), BusinessCategoryDefinition("PHOTO_DAILY_LIFE", "日常生活", "Daily Life"),
        BusinessCategoryDefinition("PHOTO_TRAVEL", "旅行照片", "Travel"), BusinessCategoryDefinition("PHOTO_LOCATION", "地点记录", "Location"), BusinessCategoryDefinition("PHOTO_HOTEL", "酒店住宿照片", "Hotel"), BusinessCategoryDefinition("PHOTO_RESTAURANT", "餐厅与餐饮照片", "Restaurant"), BusinessCategoryDefinition("PHOTO_TRANSPORTATION", "交通工具照片", "Transportation"), BusinessCategoryDefinition("PHOTO_PARKING_LOCATION", "停车位置照片", "Parking Location"), BusinessCategoryDefinition("PHOTO_OUTDOOR", "户外与自然", "Outdoor & Nature"), BusinessCategoryDefinition("PHOTO_ROUTE", "路线与路况照片", "Route & Traffic"),
        BusinessCategoryDefinition("PHOTO_PROPERTY", "房产照片", "Property"), BusinessCategoryDefinition("PHOTO_ROOM", "房间照片", "Room"), BusinessCategoryDefinition("PHOTO_RENOVATION", "装修照片", "Renovation"), BusinessCategoryDefinition("PHOTO_FURNITURE", "家具照片", "Furniture"), BusinessCategoryDefinition("PHOTO_VEHICLE", "车辆照片", "Vehicle"), BusinessCategoryDefinition("PHOTO_EQUIPMENT", "设备照片", "Equipment"), BusinessCategoryDefinition("PHOTO_ASSET_RECORD", "资产存档照片", "Asset Record"), BusinessCategoryDefinition("PHOTO_METER", "仪表读数照片", "Meter Reading"),
        BusinessCategoryDefinition("PHOTO_PROOF_PAYMENT", "付款证明截图", "Proof of Payment"), BusinessCategoryDefinition("PHOTO_CONVERSATION", "对话截图", "Conversation Screenshot"), BusinessCategoryDefinition("PHOTO_CONFIRMATION", "预约或确认截图", "Confirmation Screenshot"), BusinessCategoryDefinition("PHOTO_DELIVERY_PROOF", "配送证明", "Delivery Proof"), BusinessCategoryDefinition("PHOTO_CONDITION_PROOF", "状态证明", "Condition Proof"), BusinessCategoryDefinition("PHOTO_LEGAL_EVIDENCE", "法律证据照片", "Legal Evidence"), BusinessCategoryDefinition("PHOTO_ID_RECORD", "证件记录", "ID Record"), BusinessCategoryDefinition("PHOTO_OTHER_EVIDENCE", "其他证据照片", "Other Evidence"),
        BusinessCategoryDefinition("PHOTO_SCREENSHOT", "普通截图", "Screenshot"), BusinessCategoryDefinition("PHOTO_DUPLICATE", "重复照片", "Duplicate Photo"), BusinessCategoryDefinition("PHOTO_WATERMARKED", "水印照片", "Watermarked Photo"), BusinessCategoryDefinition("PHOTO_ORIGINAL", "原始无水印照片", "Original Photo"), BusinessCategoryDefinition("PHOTO_UNCATEGORIZED", "待分类照片", "Uncategorized Photo"), BusinessCategoryDefinition("PHOTO_OTHER", "其他照片", "Other Photo")
    )
    /**
     * Video categories are broader than the photo ones, one entry per theme, and end with the same
     * uncategorized and other pair. broadAccountingCode returns OTHER for all of them, as it does
     * for every non-EXP code apart from COGS_INVENTORY.
     */
    val videos = listOf(
        BusinessCategoryDefinition("VIDEO_SERVICE", "服务与施工", "Service & Construction"), BusinessCategoryDefinition("VIDEO_BUSINESS_PROJECT", "商务与项目", "Business & Project"), BusinessCategoryDefinition("VIDEO_FAMILY_LIFE", "家庭与生活", "Family & Life"), BusinessCategoryDefinition("VIDEO_TRAVEL_LOCATION", "旅行与地点", "Travel & Location"), BusinessCategoryDefinition("VIDEO_PROPERTY_ASSET", "房屋与资产", "Property & Asset"), BusinessCategoryDefinition("VIDEO_EVIDENCE", "证据与记录", "Evidence & Record"), BusinessCategoryDefinition("VIDEO_UNCATEGORIZED", "待分类", "Uncategorized"), BusinessCategoryDefinition("VIDEO_OTHER", "其他", "Other")
    )
    /**
     * PDF categories; their labels repeat in the Word and Excel lists, but the PDF_ prefix keeps
     * the codes distinct, so each still gets its own key in byCode.
     */
    val pdf = listOf(BusinessCategoryDefinition("PDF_CONTRACT", "合同与协议", "Contracts & Agreements"), BusinessCategoryDefinition("PDF_REPORT", "报告与说明", "Reports & Instructions"), BusinessCategoryDefinition("PDF_WARRANTY_MANUAL", "保修与手册", "Warranty & Manuals"), BusinessCategoryDefinition("PDF_PROJECT", "项目资料", "Project Documents"), BusinessCategoryDefinition("PDF_UNCATEGORIZED", "待分类", "Uncategorized"), BusinessCategoryDefinition("PDF_OTHER", "其他", "Other"))
    /**
     * Word categories reuse the PDF labels for contract, report and project documents, without a
     * warranty entry; WORD_CONTRACT and PDF_CONTRACT show the same text yet are separate map keys.
     */
    val word = listOf(BusinessCategoryDefinition("WORD_CONTRACT", "合同与协议", "Contracts & Agreements"), BusinessCategoryDefinition("WORD_REPORT", "报告与说明", "Reports & Instructions"), BusinessCategoryDefinition("WORD_PROJECT", "项目资料", "Project Documents"), BusinessCategoryDefinition("WORD_UNCATEGORIZED", "待分类", "Uncategorized"), BusinessCategoryDefinition("WORD_OTHER", "其他", "Other"))
    /**
     * Spreadsheet categories lean toward accounting data such as expense lists, purchase details,
     * reimbursement forms and transactions, but they are still media categories, and
     * broadAccountingCode maps each of them to OTHER.
     */
    val excel = listOf(BusinessCategoryDefinition("EXCEL_EXPENSE_LIST", "费用清单", "Expense List"), BusinessCategoryDefinition("EXCEL_PURCHASE_DETAIL", "采购明细", "Purchase Details"), BusinessCategoryDefinition("EXCEL_REIMBURSEMENT", "报销表", "Reimbursement Form"), BusinessCategoryDefinition("EXCEL_TRANSACTION", "交易明细", "Transaction Details"), BusinessCategoryDefinition("EXCEL_PROJECT_BUDGET", "项目预算", "Project Budget"), BusinessCategoryDefinition("EXCEL_UNCATEGORIZED", "待分类", "Uncategorized"), BusinessCategoryDefinition("EXCEL_OTHER", "其他", "Other"))
    /**
     * Relation kinds linking two items, such as a purchase and its serial-number photo. This list
     * is not merged into all, so definition returns null for these codes and label falls back to
     * plain text: label("SERIAL_NUMBER") gives "SERIAL NUMBER". label("OTHER") does not give this
     * list's Other entry either: normalizeLegacyCode first rewrites OTHER to EXP_UNCATEGORIZED, so
     * the uncategorized expense label comes back. Within this object, the labels are reachable
     * only by reading the list itself.
     */
    val relationTypes = listOf(BusinessCategoryDefinition("ITEM_PURCHASED", "购买的实物", "Purchased Item"), BusinessCategoryDefinition("PACKAGE", "商品包装", "Package"), BusinessCategoryDefinition("SERIAL_NUMBER", "序列号", "Serial Number"), BusinessCategoryDefinition("WARRANTY", "保修资料", "Warranty"), BusinessCategoryDefinition("DELIVERY", "送货记录", "Delivery"), BusinessCategoryDefinition("PAYMENT_EVIDENCE", "付款凭证", "Payment Evidence"), BusinessCategoryDefinition("ORDER_EVIDENCE", "订单凭证", "Order Evidence"), BusinessCategoryDefinition("TRIP_EVIDENCE", "行程凭证", "Trip Evidence"), BusinessCategoryDefinition("SHARED", "共享关联", "Shared Relation"), BusinessCategoryDefinition("SHARED_DOCUMENT", "共享资料", "Shared Document"), BusinessCategoryDefinition("INSTALLATION", "安装记录", "Installation"), BusinessCategoryDefinition("BEFORE_AFTER", "服务前后", "Before & After"), BusinessCategoryDefinition("DAMAGE", "损坏证明", "Damage"), BusinessCategoryDefinition("RETURN", "退货记录", "Return"), BusinessCategoryDefinition("USAGE", "使用场景", "Usage"), BusinessCategoryDefinition("PROJECT", "项目关联", "Project"), BusinessCategoryDefinition("EVENT", "活动关联", "Event"), BusinessCategoryDefinition("OTHER", "其他关联", "Other"))
    /**
     * Joins the six category lists in a fixed order. That order matters only if two entries ever
     * share a code, because the map built from this list keeps the later one. Codes are currently
     * kept apart by their INCOME_, COGS_, EXP_, PHOTO_, VIDEO_, PDF_, WORD_ and EXCEL_ prefixes.
     */
    private val all = accounting + photos + videos + pdf + word + excel
    /**
     * Map from each entry's code, exactly as stored, to its definition. Keys are upper-case with
     * underscores, so lookups must go through normalizeLegacyCode first; a raw "exp_rent" or "
     * EXP_RENT" would miss. When codes repeat, associateBy keeps the last entry seen.
     */
    private val byCode = all.associateBy { it.code }
    /**
     * Normalises, then looks up; returns null when no entry has the resulting code. Examples: "
     * meals " trims and upper-cases to MEALS, the legacy table turns that into EXP_MEALS_BUSINESS,
     * and the lookup finds it. "exp_fuel" upper-cases to EXP_FUEL and is found directly.
     * "photo_pet" passes the legacy table unchanged as PHOTO_PET. "TAX" becomes EXP_OTHER_TAX. An
     * unknown or blank code yields null. Because the legacy table is applied to every input, a
     * legacy short name can never reach an entry of its own; it always resolves to its EXP_
     * replacement.
     */
    fun definition(code: String) = byCode[normalizeLegacyCode(code)]
    /**
     * Never returns null: a known code gives its definition's bilingualLabel. An unknown one gives
     * the caller's original string with each underscore turned into a space; that string is not
     * trimmed or upper-cased, because the fallback uses the raw argument rather than the
     * normalised code. So "my_custom_tag" shows as "my custom tag", while "rent" resolves through
     * EXP_RENT to that entry's label. The same fallback covers relationTypes codes, which are
     * absent from the map.
     */
    fun label(code: String) = definition(code)?.bilingualLabel ?: code.replace('_', ' ')

    /** 将具体分类码归并为底层大类，未列出的分类归为 OTHER。 */
    fun broadAccountingCode(code: String) = when (normalizeLegacyCode(code)) {
        "EXP_OFFICE_SUPPLIES", "EXP_COMPUTER", "EXP_FURNITURE", "EXP_PRINTING", "EXP_POSTAGE" -> "OFFICE_SUPPLIES"
        "EXP_SOFTWARE", "EXP_CLOUD" -> "SOFTWARE"
        "EXP_PHONE", "EXP_INTERNET" -> "PHONE_INTERNET"
        "EXP_FUEL" -> "FUEL"
        "EXP_CAR_RENTAL", "EXP_MILEAGE", "EXP_PUBLIC_TRANSIT", "EXP_TOLL", "EXP_RIDESHARE" -> "TRANSPORTATION"
        "EXP_PARKING" -> "PARKING"
        "EXP_AIRFARE", "EXP_HOTEL", "EXP_TRAVEL_OTHER" -> "HOTEL"
        "EXP_INSURANCE" -> "INSURANCE"
        "EXP_ELECTRICITY", "EXP_WATER", "EXP_GAS", "EXP_CLEANING", "EXP_LANDSCAPING", "EXP_SECURITY" -> "UTILITIES"
        "EXP_CHILDCARE", "EXP_MEDICAL" -> "MEDICAL"
        "EXP_LEGAL", "EXP_ACCOUNTING", "EXP_CONSULTING", "EXP_IT_SERVICE" -> "PROFESSIONAL_FEES"
        "EXP_RENT" -> "RENT"
        "EXP_EDUCATION", "EXP_BOOKS" -> "EDUCATION"
        "EXP_GROCERY" -> "GROCERY"
        "EXP_MEALS_BUSINESS", "EXP_CATERING", "EXP_COFFEE_SNACK", "EXP_TRAVEL_MEALS" -> "MEALS"
        "EXP_MARKETING", "EXP_ADVERTISING", "EXP_CLIENT_GIFT", "EXP_WEBSITE", "EXP_EVENT" -> "MARKETING"
        "EXP_PAYROLL", "EXP_PAYROLL_TAX", "EXP_BENEFITS", "EXP_CONTRACTOR", "EXP_TRAINING", "EXP_PAYROLL_SERVICE" -> "PAYROLL"
        "EXP_VEHICLE_REPAIR", "EXP_REPAIR" -> "REPAIRS_MAINTENANCE"
        "EXP_LICENSE", "EXP_SALES_TAX", "EXP_PROPERTY_TAX", "EXP_OTHER_TAX" -> "TAXES"
        "EXP_BANK_FEE", "EXP_CARD_FEE", "EXP_INTEREST" -> "BANK_CHARGES"
        "COGS_INVENTORY" -> "INVENTORY"
        else -> "OTHER"
    }

    /** 将旧版分类码映射为新分类码；其他分类码去除首尾空白并转大写后原样返回。 */
    fun normalizeLegacyCode(code: String): String = when (code.trim().uppercase()) {
        "MEAL", "MEALS" -> "EXP_MEALS_BUSINESS"
        "GROCERY" -> "EXP_GROCERY"
        "RIDE", "TRANSPORTATION" -> "EXP_RIDESHARE"
        "FUEL" -> "EXP_FUEL"
        "PARKING" -> "EXP_PARKING"
        "UTILITIES" -> "EXP_ELECTRICITY"
        "RENT" -> "EXP_RENT"
        "MARKETING" -> "EXP_MARKETING"
        "OFFICE", "OFFICE_SUPPLIES" -> "EXP_OFFICE_SUPPLIES"
        "PHONE_INTERNET" -> "EXP_INTERNET"
        "SOFTWARE" -> "EXP_SOFTWARE"
        "MEDICAL" -> "EXP_MEDICAL"
        "EDUCATION" -> "EXP_EDUCATION"
        "INSURANCE" -> "EXP_INSURANCE"
        "PROFESSIONAL_FEES", "LEGAL" -> "EXP_LEGAL"
        "PAYROLL" -> "EXP_PAYROLL"
        "TAX", "TAXES" -> "EXP_OTHER_TAX"
        "HOTEL" -> "EXP_HOTEL"
        "OTHER" -> "EXP_UNCATEGORIZED"
        "PENDING_CONFIRMATION" -> "EXP_UNCATEGORIZED"
        else -> code.trim().uppercase()
    }
}
