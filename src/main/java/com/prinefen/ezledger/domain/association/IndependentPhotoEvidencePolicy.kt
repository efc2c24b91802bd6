/*
 * Decides whether a photo's text and labels back up a receipt, returning a scored Decision or null
 * when nothing links them. evaluate joins the receipt and product details into purchase text, and
 * the photo text and filtered labels into image text. It then tokenizes both sides and counts the
 * item words they share. Exact codes from exactProductIdentity and package counts from
 * matchesSpecificPackageQuantity lift the score, fuel and food conflicts reject the pair, and time
 * gap, distance and merchant words gate auto-confirmation. All shared state is immutable regexes
 * and word sets, so each call stands alone.
 */
package com.prinefen.ezledger.domain.association

import kotlin.math.abs

/** Scores whether a photo is independent evidence for the purchase on a receipt. */
object IndependentPhotoEvidencePolicy {

    /**
     * Times are in milliseconds and are divided by 60,000 to get minutes; a zero or negative time
     * marks the clock as unknown, and a null distanceMeters counts as no distance conflict.
     */
    data class Input(
        val receiptText: String,
        /** Structured item details, read together with the receipt text. */
        val productDetails: String = "",
        val merchant: String = "",
        val receiptAt: Long = 0L,
        val candidateText: String = "",
        val candidateLabels: String = "",
        val candidateAt: Long = 0L,
        val candidateClockReliable: Boolean = false,
        val distanceMeters: Int? = null,
    )

    /**
     * score takes one of the fixed values from 49 to 98 set in evaluate, evidenceTier runs from 1
     * to 4 with 4 meaning an exact code match, and explanation is a semicolon-joined key=value
     * string.
     */
    data class Decision(
        val score: Int,
        val autoConfirm: Boolean,
        val relationType: String,
        val evidenceTier: Int,
        val explanation: String,
    )

    /**
     * Example: four shared item words with visual labels score 95 at tier 3. The pair
     * auto-confirms if at least two of those words come from the labels, the distance is at most
     * 25 km, and the gap is within 90 minutes or the clock is unknown.
     */
    fun evaluate(input: Input): Decision? {
        val purchaseText = listOf(input.receiptText, input.productDetails)
            .filter(String::isNotBlank).joinToString(" ")
        /**
         * With a blank receipt and blank details there is nothing to match against.
         */
        if (purchaseText.isBlank()) return null
        /**
         * Labels containing "candidate description:" or "receipt-layout" are excluded. The rest
         * are joined into directVisualEvidence, and whether it is empty decides visuallyGrounded.
         */
        val minimalDpV6SemanticLabels = input.candidateLabels.split(*charArrayOf()).map(String::trim).filter { label ->
            val lower = label.lowercase()
            (lower.startsWith("vision:") || lower.startsWith("brand:") ||
                lower.startsWith("semantic:") || lower.startsWith("barcode:") ||
                lower.startsWith("") || lower.startsWith("color:")) &&
                !lower.contains("candidate description:") &&
                !lower.contains("receipt-layout")
        }
        val directVisualEvidence = minimalDpV6SemanticLabels.joinToString(" ")
        val imageText = listOf(input.candidateText, directVisualEvidence)
            .filter(String::isNotBlank).joinToString(" ")
        /**
         * Without photo text or surviving labels no comparison is possible, so no decision is
         * made.
         */
        if (imageText.isBlank()) return null
        /**
         * Return and order-only signals are read from receiptText only, not from product details,
         * and a return takes precedence in baseRelation.
         */
        val isReturn = RETURN_SIGNAL.containsMatchIn(input.receiptText)
        /**
         * A kitchen or dine-in ticket counts as order-only unless it also mentions payment words
         * such as paid or charged.
         */
        val isOrderOnly = KITCHEN_ORDER_ONLY.containsMatchIn(input.receiptText) &&
            !Regex("(?i)\\b(paid|approved|charged|payment)\\b").containsMatchIn(input.receiptText)
        val baseRelation = when {
            isReturn -> "RETURN_EVIDENCE"
            isOrderOnly -> "ORDER_FULFILLMENT"
            else -> "ITEM_PURCHASED"
        }
        /**
         * The gap is trusted only when both times are positive and the photo clock is flagged
         * reliable. Otherwise deltaMinutes is Long.MAX_VALUE, which fails every minute threshold
         * below. Example: 1,500,000 ms / 60,000 = 25 minutes.
         */
        val reliableClock = input.receiptAt > 0 && input.candidateAt > 0 &&
            input.candidateClockReliable
        val deltaMinutes = if (reliableClock) abs(input.receiptAt - input.candidateAt) / 60_000L else Long.MAX_VALUE
        val merchantWords = WORD.findAll(input.merchant.lowercase())
            .map { it.value.trim().lowercase() }
            .filter { it.length >= 5 }
            .toSet()
        val imageLower = imageText.lowercase()
        // The merchant counts as seen when one of its longer words appears in the photo text.
        val imageWords = WORD.findAll(imageLower).map { it.value.trim().lowercase() }.toSet()
        val hasMerchant = merchantWords.any { it in imageWords }
        /**
         * Merchant tokens are removed from the receipt side, so the store name alone cannot count
         * as a shared item word.
         */
        val receiptTokens = tokenize(purchaseText) - tokenize(input.merchant)
        val imageTokens = tokenize(imageText)
        /**
         * Sorting makes the first five items in the explanation deterministic. Coarse words are
         * excluded from itemHits but still count toward directVisualWordHits.
         */
        val itemsAll = receiptTokens.intersect(imageTokens).filter { it !in COARSE_TOKENS }.sorted()
        val visuallyGrounded = directVisualEvidence.isNotBlank()
        val directVisualWordHits = receiptTokens.intersect(tokenize(directVisualEvidence)).size
        val itemHits = itemsAll.size
        /**
         * A package-count match is tried only when at least three shared words exist and at least
         * three receipt words also appear in the visual labels.
         */
        val specificQuantityMatch = itemHits >= 3 && directVisualWordHits >= 3 &&
            matchesSpecificPackageQuantity(input.receiptText, input.productDetails, directVisualEvidence, itemsAll.toSet())
        val sameProduct = exactProductIdentity(input.receiptText + " " + input.productDetails, imageText)
        val fuelReceipt = FUEL_RECEIPT.containsMatchIn(purchaseText)
        val fuelPhoto = FUEL_OBJECT.containsMatchIn(imageText)
        /**
         * A pump or station photo against a receipt with no fuel words is a contradiction. So is a
         * hot dog, ice cream or burger photo against a fuel receipt. Either one rejects the pair
         * unless an exact code matches.
         */
        val contradictoryFuel = fuelPhoto && !fuelReceipt
        val obviousUnrelatedFoodPhoto = Regex("(?i)\\b(hot\\s*dog|ice\\s*cream|cone|hamburger)\\b")
            .containsMatchIn(imageText) && FUEL_RECEIPT.containsMatchIn(purchaseText)
        // A distance over 25 km blocks auto-confirmation unless the product is identified exactly.
        val geographicContradiction = (input.distanceMeters ?: 0) > 25_000
        if (contradictoryFuel && !sameProduct) return null
        if (obviousUnrelatedFoodPhoto && !sameProduct) return null

        val tier = when {
            sameProduct -> 4
            itemHits >= 3 && visuallyGrounded -> 3
            itemHits >= 2 -> 2
            fuelReceipt && fuelPhoto -> 2
            else -> 1
        }
        /**
         * The first matching rule wins. When the item rules fail, a fuel scene scores 85 with the
         * merchant visible and a gap of at most 20 minutes, or 74 within 35 minutes, and an
         * unknown clock meets neither. A merchant sighting within 90 minutes is the weakest
         * accepted link at 49.
         */
        val score = when {
            sameProduct -> 98
            specificQuantityMatch -> 96
            itemHits >= 4 && visuallyGrounded -> 95
            itemHits >= 3 && visuallyGrounded -> 91
            itemHits >= 3 -> 86
            itemHits >= 2 && visuallyGrounded -> 86
            itemHits >= 2 -> 79
            itemHits == 1 && visuallyGrounded -> 68
            fuelReceipt && fuelPhoto && hasMerchant && deltaMinutes <= 20L -> 85
            fuelReceipt && fuelPhoto && deltaMinutes <= 35L -> 74
            itemHits == 1 -> 58
            hasMerchant && deltaMinutes <= 90L -> 49
            else -> return null
        }
        /**
         * Pairs with fewer than two shared words and no fuel scene become VISIT_CONTEXT and can
         * never auto-confirm.
         */
        val weakContext = !sameProduct && itemHits < 2 && !(fuelReceipt && fuelPhoto)
        val relation = when {
            weakContext -> "VISIT_CONTEXT"
            fuelReceipt && fuelPhoto && itemHits < 2 -> "SERVICE_EVENT"
            else -> baseRelation
        }
        /**
         * The trailing conditions can veto any rule. Example: three grounded words three hours
         * apart pass the 10,080-minute rule but fail the final 90-minute check, because neither
         * the product nor the package count matched exactly.
         */
        val autoConfirm = when {
            geographicContradiction && !sameProduct && !specificQuantityMatch -> false
            sameProduct -> true
            specificQuantityMatch -> true
            itemHits >= 4 && visuallyGrounded && directVisualWordHits >= 2 -> true
            itemHits >= 3 && visuallyGrounded && directVisualWordHits >= 2 &&
                (!reliableClock || deltaMinutes <= 10_080L) -> true
            itemHits >= 2 && visuallyGrounded && directVisualWordHits >= 2 &&
                deltaMinutes <= 90L -> true
            fuelReceipt && fuelPhoto && hasMerchant && deltaMinutes <= 20L -> true
            else -> false
        } && !weakContext && !contradictoryFuel && !obviousUnrelatedFoodPhoto &&
            (sameProduct || specificQuantityMatch || !reliableClock || deltaMinutes <= 90L)
        /**
         * suggestion_level is HIGH from 85, SUGGESTED from 65 to 84 and WEAK below that, and
         * minutes reads UNKNOWN when the clock is not trusted.
         */
        return Decision(score, autoConfirm, relation, tier, listOf(
            "photo_evidence_v1=1", "identity=${if (sameProduct) "1" else "0"}",
            "item_hits=$itemHits",
            "items=${itemsAll.take(5).joinToString(",")}",
            "visual=${if (visuallyGrounded) "1" else "0"}",
            "visual_item_hits=$directVisualWordHits",
            "quantity_match=${if (specificQuantityMatch) "1" else "0"}",
            "fuel_scene=${if (fuelReceipt && fuelPhoto) "1" else "0"}",
            "real_clock=${if (reliableClock) "1" else "0"}",
            "minutes=${if (reliableClock) deltaMinutes else "UNKNOWN"}",
            "location_conflict=${if (geographicContradiction) "1" else "0"}",
            "evidence_tier=$tier", "unique_id=${if (sameProduct) "1" else "0"}",
            "suggestion_level=${if (score >= 85) "HIGH" else if (score >= 65) "SUGGESTED" else "WEAK"}",
            "relation=$relation",
        ).joinToString(";"))
    }

    /**
     * Keypad, lock set and security set wordings are rewritten before splitting, so differing
     * phrasings yield the same token. Hyphens are then stripped, and a token must have at least
     * four characters and must not be a stop word.
     */
    private fun tokenize(value: String): Set<String> = WORD.findAll(value.lowercase()
        .replace(Regex("\\bkeypad\\b"), "keyless")
        .replace(Regex("\\bsecurity\\s+set\\b"), "combo")
        .replace(Regex("\\bsecurity\\s+sets\\b"), "combo")
        .replace(Regex("\\block\\s+set\\b"), "combo")
        .replace(Regex("\\blockset\\b"), "combo"))
        .map { it.value.replace("-", "").trim(*charArrayOf()).lowercase() }
        // Tokens without any letter, such as plain numbers, are not item words.
        .filter { it.length >= 4 && it !in ITEM_STOP && it.any(Char::isLetter) }
        .toSet()


    private fun matchesSpecificPackageQuantity(
        receiptText: String,
        details: String,
        visualLabels: String,
        shared: Set<String>,
    ): Boolean {
        // The quantity stated within 175 characters after a shared item word on the receipt
        // must equal the package count reported by the visual labels.
        val purchase = "$receiptText $details".lowercase()
        val labels = visualLabels.lowercase()
        // The anchor is the first shared word, in sorted order, with six or more characters that
        // appears in both texts. Without one the match fails.
        val anchor = shared.firstOrNull { it.length >= 6 && it in purchase && it in labels } ?: return false
        val around = purchase.indexOf(anchor)
        if (around < 0) return false
        // The window is clipped at the end of the text.
        val quantityText = purchase.substring(around, (around + 175).coerceAtMost(purchase.length))
        val expected = Regex("").find(quantityText)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: return false
        val words = mapOf("two" to 2, "three" to 3, "four" to 4, "five" to 5, "" to 6, "seven" to 7, "eight" to 8, "nine" to 9)
        // Number words are converted through words and digits through toIntOrNull. A null visible
        // count never equals the parsed expected number.
        val visible = Regex("""\b(two|three|four|five|six|seven|eight|nine|[2-9])\b.{0,50}\b(box|boxes|packs|packages|cartons|tubes|items|pieces|units)\b""")
            .find(labels)?.groupValues?.getOrNull(1)?.let { words[it] ?: it.toIntOrNull() }
        return visible == expected
    }

    private fun exactProductIdentity(receiptText: String, imageText: String): Boolean {
        val image = imageText.lowercase()
        // A labelled code (SKU, UPC, model, ...) counts only when the same labelled
        // code, containing at least one digit, also appears in the photo text.
        fun tagged(text: String) = TAGGED_ITEM_ID.findAll(text)
            .map { normalizeCode(it.groupValues[1]) }
            .filter { it.length >= 4 && it.any(Char::isDigit) }
            .toSet()
        val receiptCodes = tagged(receiptText)
        if (receiptCodes.intersect(tagged(imageText)).isNotEmpty()) return true
        // Paint colour codes count when both texts mention paint and share a code.
        if (Regex("(?i)\\b(paint|tint|colour|color|aura|moore)\\b").containsMatchIn(receiptText) &&
            Regex("(?i)\\b(paint|tint|colour|color|aura|moore)\\b").containsMatchIn(imageText)) {
            val codes = PAINT_CODE.findAll(receiptText).map { normalizeCode(it.value) }.toSet()
            if (codes.intersect(PAINT_CODE.findAll(imageText).map { normalizeCode(it.value) }.toSet()).isNotEmpty()) return true
        }
        return false
    }

    /**
     * Example: "abc-1234" and "ABC 1234" both become ABC1234.
     */
    private fun normalizeCode(code: String) = code.filter(Char::isLetterOrDigit).uppercase()

    private val WORD = Regex("")
    private val PAINT_CODE = Regex("")
    /**
     * The captured code starts with a letter or digit and is at least four characters long. After
     * normalization, tagged drops codes that are too short or contain no digit.
     */
    private val TAGGED_ITEM_ID = Regex(
        "(?i)\\b(?:sku|upc|ean|barcode|model|color(?:\\s+code)?|colour(?:\\s+code)?|shade|product[\\s-]*code|item[\\s-]*(?:no|number|#))" +
            // A label identifies the identifier that follows; any colon before it is
            // only punctuation (for example, "SKU: ABC-1234" from OCR).
            "\\s*(?:[:#=]|no\\.?)?\\s*([A-Z0-9][A-Z0-9._/-]{3,})")
    /**
     * Any fuel word on the purchase side marks a fuel receipt. FUEL_OBJECT, by contrast, needs
     * pump or station wording, so a photo that only says "gas" is not a fuel scene.
     */
    private val FUEL_RECEIPT = Regex("(?i)\\b(gas(oline)?|fuel|unleaded|gallons?|diesel|petrol)\\b")
    // Direct pump/station photography only.
    private val FUEL_OBJECT = Regex("(?i)\\b(gas\\s*(station|pump)|fuel\\s*pump|petrol\\s*pump|gasoline\\s*pump)\\b")
    private val RETURN_SIGNAL = Regex("(?i)\\b(refund|return(ed)?|credit memo|reversal|void(ed)?)\\b")
    private val KITCHEN_ORDER_ONLY = Regex("(?i)\\b(kitchen\\s*(order|ticket)|dine[\\s-]?in|preparation ticket)\\b")
    /**
     * tokenize discards these generic receipt, date, caption and retailer words, so they never
     * count as shared items or visual hits.
     */
    private val ITEM_STOP = setOf(
        "receipt", "invoice", "register", "customer", "thank", "thanks", "subtotal", "total", "sales",
        "", "price", "amount", "payment", "credit", "debit", "visa", "card", "mastercard",
        "address", "street", "avenue", "state", "city", "phone", "cash", "change", "change due", "tender", "item",
        "items", "purchase", "order", "store", "visit", "welcome", "quantity", "each", "unit", "paid",
        "number", "barcode", "product", "details", "customer", "date", "time",
        "july", "august", "september", "october", "november", "december", "june", "january",
        "february", "march", "april", "", "day",
        "image", "photo", "picture", "camera", "evidence", "scene", "object", "shopping", "location", "background",
        "package", "packaging", "plastic", "paper", "inside", "sign", "text", "transaction", "caption",
        "label", "printed", "displayed", "outdoor", "indoor", "door", "found", "there", "from", "with",
        "your", "this", "that", "please", "have", "been", "will", "only",
        "costco", "walmart", "target", "homedepot", "home", "depot",
        "mcdonalds", "mcdonald", "dunkin", "storefront")
    /**
     * tokenize keeps these broad category and place words, but evaluate drops them from itemsAll,
     * so they can still raise directVisualWordHits.
     */
    private val COARSE_TOKENS = setOf(
        "today", "yesterday", "code", "checkout",
        "chicago", "grocery", "food", "restaurant", "store", "retail", "goods", "consumer", "general", "purchase",
        "cart", "basket", "market", "drink", "beverage", "snack", "meal",
        "indoor", "shelf", "table", "counter", "aisle")
}
