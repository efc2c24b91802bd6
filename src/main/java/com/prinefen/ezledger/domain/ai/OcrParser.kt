/*
 * Turns raw OCR text from a receipt or similar document into a ParsedReceipt: amount, tax,
 * subtotal, date and time, vendor, address, payment details, a category and a confidence score.
 * parse first normalizes the text and splits it into trimmed, non-blank lines. Every helper then
 * reads that same line list or the same lowercased text, so line indexes agree across them. Money
 * candidates feed both the labeled-amount search and the fallback amount. The keyword counts and
 * extracted fields feed the score and the receipt decision. paymentDateTime reuses the same
 * normalization and date/time path on its own.
 */
package com.prinefen.ezledger.domain.ai

import com.prinefen.ezledger.core.i18n.AppLocales
import com.prinefen.ezledger.core.i18n.CurrencyResolver
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.domain.model.ParsedReceipt
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Keeps no mutable state, only read-only keyword and name tables. Results still depend on the app
 * locale settings, the rule config and the default time zone read at call time.
 */
object OcrParser {
    /**
     * Matched as substrings of the lowercased text, and each entry counts once however often it
     * appears. Each hit adds 3 points, up to 7 hits. The same list also serves as vendor stop
     * words in extractVendor.
     */
    private val receiptWords = listOf(
        "receipt",
        "invoice",
        "subtotal",
        "total",
        "tax",
        "amount due",
        "balance due",
        "payment",
        "transaction",
        "order total",
        "visa",
        "mastercard",
        "debit",
        "credit",
        "restaurant",
        "parking",
        "medical",
        "patient",
        "cashier",
        "tender",
        "change due",
        "customer copy",
        "merchant copy",
        "auth code",
        "check #",
        "chk",
        "order number",
        "terminal id",
        "approved",
        "approval",
        "purchase",
        "member"
    )

    /**
     * Each entry found adds 11 points, up to 5 hits, and any hit counts as one of the seven
     * signals. Entries shared with receiptWords, such as "receipt", score in both lists.
     */
    private val strongReceiptWords = listOf(
        "receipt",
        "invoice",
        "subtotal",
        "grand total",
        "amount due",
        "balance due",
        "sales tax",
        "cashier",
        "transaction",
        "order total",
        "tender",
        "change due",
        "total charge",
        "total purchase",
        "customer copy",
        "merchant copy",
        "order number",
        "terminal id",
        "approved"
    )

    /**
     * Each hit subtracts 22 from the score, and any single hit forces isReceipt to false whatever
     * else matches.
     */
    private val negativeWords = listOf(
        "add to cart",
        "customer reviews",
        "sponsored",
        "dns",
        "nameserver",
        "source code",
        "wallpaper",
        "photo by",
        "playground",
        "birthday party"
    )

    /**
     * The keys are lowercase because they are matched against lowercased text. linkedMapOf keeps
     * insertion order, so extractVendor returns the merchant of the first key found in this order.
     * A key can be any distinctive phrase, not only a store name. Any key present also adds 12
     * points and enables the known-business path to looksLikeReceipt.
     */
    private val knownMerchants = linkedMapOf(
        "wonderplay" to "WonderPlay & Coffee",
        "yu's mandarin" to "Yu's Mandarin",
        "yus mandarin" to "Yu's Mandarin",
        "walmart" to "Walmart",
        "popeyes" to "Popeyes",
        "costco" to "Costco",
        "mcdonald" to "McDonald's",
        "dunkin" to "Dunkin'",
        "baskin-robbins" to "Baskin-Robbins",
        "home depot" to "The Home Depot",
        "how doers get more done" to "The Home Depot"
    )

    /**
     * Checked by extractVendor only after no knownMerchants key matched, again in insertion order.
     */
    private val knownDocumentIssuers = linkedMapOf(
        "county clerk of cook county" to "Cook County Clerk",
        "cook county clerk" to "Cook County Clerk",
        "cook county treasurer" to "Cook County Treasurer"
    )

    /**
     * The default regionCode is read from I18n each time the default is used. It decides
     * month-first versus day-first dates, currency detection and the default currency.
     */
    fun parse(
        text: String,
        fallbackDate: Long,
        fileName: String,
        regionCode: String = I18n.localeSettings().regionCode
    ): ParsedReceipt {
        // Normalizing before splitting lets the OCR label fixes apply inside lines. Because blank
        // lines are dropped, every lineIndex used below refers to this filtered list, not to the
        // raw text.
        val normalized = normalizeText(text)
        val lines = normalized.lines()
            .map { it.trim() }
            .filter { it.isNotBlank() }
        // Locale.US keeps lowercasing independent of the device locale, so keyword matching
        // behaves the same everywhere.
        val lower = normalized.lowercase(Locale.US)

        val moneyCandidates = extractMoneyCandidates(lines, regionCode)
        // Tax and subtotal are secondary hints used to validate the labeled total.
        val tax = findBestLabeledAmount(lines, moneyCandidates, listOf("sales tax" to 160, "tax" to 110))?.value
        val subtotal = findBestLabeledAmount(lines, moneyCandidates, listOf("subtotal" to 160, "sub total" to 150))?.value
        // Labels are ordered and weighted, so a specific total label beats the generic "total"
        // when both are near amounts. If the single best candidate fails the check below,
        // explicitTotal becomes null; the next-best candidate is not tried. The 0.001 margins
        // absorb Double rounding.
        val explicitTotal = findBestLabeledAmount(
            lines,
            moneyCandidates,
            listOf(
                "grand total" to 180,
                "amount due" to 175,
                "balance due" to 175,
                "total charge" to 170,
                "total purchase" to 168,
                "order total" to 165,
                "total sale" to 164,
                "sale total" to 162,
                "sales total" to 160,
                "tax-ex total" to 158,
                "net total" to 155,
                "final total" to 155,
                "total (inc" to 150,
                "charged" to 140,
                "payment amount" to 138,
                "amount" to 136,
                "payment" to 132,
                "total" to 125
            )
        )?.takeIf { candidate ->
            // A document total cannot be lower than its sales tax or subtotal.
            (tax == null || candidate.value > tax + 0.001) &&
                (subtotal == null || candidate.value + 0.001 >= subtotal)
        }
        // Always computed, and it is 0.0 when no money was found, so total is never null.
        val candidateTotal = chooseFallbackAmount(moneyCandidates, lines)
        // Both parts must be present; a missing tax or subtotal gives no derived total.
        val derivedTotal = when {
            subtotal != null && tax != null && subtotal > 0.0 && tax >= 0.0 -> subtotal + tax
            else -> null
        }
        // An explicit total wins. Otherwise subtotal plus tax is used, but only when it is at
        // least the fallback pick. Example: subtotal 20.00 and tax 1.60 give 21.60. If the
        // fallback picked 21.60 or less, 21.60 is used; if the fallback picked 25.00, then 25.00
        // is used.
        val total = explicitTotal?.value
            ?: derivedTotal?.takeIf { it > 0.0 && it >= candidateTotal }
            ?: candidateTotal
        val date = extractTransactionDateTime(normalized, fallbackDate, regionCode)
        val vendor = extractVendor(lines, lower, fileName)
        val address = extractAddress(lines)
        val paymentMethod = extractPaymentMethod(lower)
        val cardNumber = extractCardReference(lines)
        val invoiceNumber = extractInvoiceReference(lines)
        // These three counts test each list entry once by substring, so repeated words do not add
        // more hits.
        val keywordHits = receiptWords.count { lower.contains(it) }
        val strongKeywordHits = strongReceiptWords.count { lower.contains(it) }
        val negativeHits = negativeWords.count { lower.contains(it) }
        val hasExplicitDate = containsDateText(normalized)
        val hasInvoiceNumber = invoiceNumber.isNotBlank()
        val hasAddress = address.isNotBlank()
        val hasCurrencySignal = moneyCandidates.any { it.hadCurrency }
        // True when a line looks like quantity, text, then a price with two decimals, as in "2
        // Latte 9.50", or holds a column header such as qty or description.
        val hasLineItemSignal = lines.any {
            Regex("\\b\\d+\\s+.+\\s+\\d+[.,]\\d{2}\\b").containsMatchIn(it) ||
                Regex("\\b(qty|quantity|unit price|description)\\b", RegexOption.IGNORE_CASE).containsMatchIn(it)
        }
        val hasKnownBusinessSignal = knownMerchants.keys.any { lower.contains(it) }
        // Counts how many of these 12 substrings occur. "auth" also matches longer words that
        // contain it. The score uses at most 4 of them.
        val hasTransactionStructureSignal = listOf(
            "order number",
            "terminal id",
            "approved",
            "approval",
            "auth",
            "batch",
            "member",
            "membership",
            "purchase",
            "customer copy",
            "merchant copy",
            "tender"
        ).count { lower.contains(it) }

        var score = 0
        // Example: 2 strong hits (22), 4 receipt words (12), an explicit total (26), a positive
        // total (10) and two or more candidates (7) already give 77 before the other signals.
        score += minOf(strongKeywordHits, 5) * 11
        score += minOf(keywordHits, 7) * 3
        if (explicitTotal != null) {
            score += 26
        }
        if (total > 0.0) {
            score += 10
        }
        if (moneyCandidates.size >= 2) {
            score += 7
        }
        if (moneyCandidates.size >= 5) {
            score += 4
        }
        if (hasCurrencySignal) {
            score += 5
        }
        if (hasExplicitDate) {
            score += 6
        }
        if (vendor.isNotBlank()) {
            score += 8
        }
        if (hasAddress) {
            score += 5
        }
        if (hasInvoiceNumber) {
            score += 6
        }
        if (paymentMethod.isNotBlank()) {
            score += 5
        }
        if (cardNumber.isNotBlank()) {
            score += 4
        }
        if (hasLineItemSignal) {
            score += 6
        }
        if (hasKnownBusinessSignal) {
            score += 12
        }
        score += minOf(hasTransactionStructureSignal, 4) * 4
        // Applied after all bonuses and then clamped to 0..99, so one negative word can remove 22
        // points from even a strong result.
        score -= negativeHits * 22
        score = score.coerceIn(0, 99)

        // Counts how many of these seven independent indicators are present. looksLikeReceipt uses
        // this count so that a high score from one kind of evidence alone is not enough.
        val signalCount = listOf(
            explicitTotal != null,
            strongKeywordHits > 0,
            hasCurrencySignal,
            hasLineItemSignal,
            hasInvoiceNumber,
            paymentMethod.isNotBlank(),
            hasAddress
        ).count { it }
        // Needs all three at once: "print receipt", "payment" and a positive total.
        val hasReceiptLabel = lower.contains("print receipt") && lower.contains("payment") && total > 0.0
        // Any one of four routes suffices. The route-one label check is first. The second route
        // needs a known merchant, a positive total, a date, payment or invoice reference, and some
        // transaction structure or a second amount. The third needs three signals with score 48.
        // The fourth needs an explicit total with score 44. On its own this does not make
        // isReceipt true.
        val looksLikeReceipt = hasReceiptLabel ||
            (hasKnownBusinessSignal && total > 0.0 && (hasExplicitDate || paymentMethod.isNotBlank() || hasInvoiceNumber) && (hasTransactionStructureSignal > 0 || explicitTotal != null || moneyCandidates.size >= 2)) ||
            (signalCount >= 3 && score >= 48) ||
            (explicitTotal != null && score >= 44)
        val documentEvidence = AccountingDocumentEvidenceAnalyzer.analyze(normalized)
        // The evidence analyzer must classify the text as RECEIPT. Then either its payment status
        // is "PAID" and some receipt structure is present, or the text has a positive total, a
        // date and one of the configured transport terms.
        val hasPaidStructuredReceipt = documentEvidence.semanticType == DocumentType.RECEIPT && (
            documentEvidence.paymentStatus == "PAID" && (looksLikeReceipt || documentEvidence.receiptStructure || documentEvidence.completedPayment) ||
                (
                    total > 0.0 &&
                        hasExplicitDate &&
                        EzLedgerRuleConfig.current().classification.transportReceiptTerms.any { term -> lower.contains(term) }
                    )
            )
        // Both the analyzer-based test and these checks must pass: a zero total or any negative
        // word keeps isReceipt false.
        val isReceipt = total > 0.0 && negativeHits == 0 && hasPaidStructuredReceipt

        // Branches are tested top to bottom and the first match wins. A hotel stay text that
        // mentions parking becomes PARKING. A restaurant receipt with sales tax becomes MEALS,
        // because TAXES is checked later.
        val category = when {
            lower.contains("uber") || lower.contains("lyft") || lower.contains("taxi") || lower.contains("rideshare") ||
                lower.contains("网约车") || lower.contains("出租车") || lower.contains("計程車") -> "RIDE"
            lower.contains("parking") || lower.contains("parking garage") || lower.contains("停车") || lower.contains("停車") -> "PARKING"
            lower.contains("gasoline") || lower.contains("gas station") || lower.contains("fuel") ||
                lower.contains("service station") || lower.contains("加油") || lower.contains("汽油") -> "FUEL"
            lower.contains("hotel") || lower.contains("motel") || lower.contains("lodging") ||
                lower.contains("酒店") || lower.contains("住宿") || lower.contains("旅馆") || lower.contains("旅館") -> "HOTEL"
            lower.contains("airline") || lower.contains("airfare") || lower.contains("train ticket") ||
                lower.contains("rail ticket") || lower.contains("metro ticket") || lower.contains("subway ticket") ||
                lower.contains("bus ticket") || lower.contains("transit") || lower.contains("transportation") ||
                lower.contains("toll") || lower.contains("机票") || lower.contains("火车票") || lower.contains("火車票") ||
                lower.contains("地铁票") || lower.contains("地鐵票") || lower.contains("公交票") || lower.contains("交通") ||
                lower.contains("过路费") || lower.contains("過路費") -> "TRANSPORTATION"
            lower.contains("restaurant") || lower.contains("cafe") || lower.contains("coffee") || lower.contains("food") ||
                lower.contains("tip") || lower.contains("gratuity") || lower.contains("dunkin") ||
                lower.contains("popeyes") || lower.contains("mcdonald") || lower.contains("mandarin") ||
                lower.contains("餐厅") || lower.contains("餐飲") -> "MEALS"
            lower.contains("grocery") || lower.contains("supermarket") || lower.contains("costco") ||
                lower.contains("whole foods") || lower.contains("aldi") || lower.contains("trader joe") ||
                lower.contains("超市") || lower.contains("杂货") || lower.contains("雜貨") -> "GROCERY"
            lower.contains("doctor") || lower.contains("medical") || lower.contains("pharmacy") ||
                lower.contains("hospital") || lower.contains("patient") || lower.contains("医疗") ||
                lower.contains("醫療") || lower.contains("药房") || lower.contains("藥房") -> "MEDICAL"
            lower.contains("insurance") || lower.contains("premium") || lower.contains("policy number") ||
                lower.contains("保险") || lower.contains("保險") || lower.contains("保费") || lower.contains("保費") -> "INSURANCE"
            lower.contains("software") || lower.contains("subscription") || lower.contains("microsoft 365") ||
                lower.contains("google workspace") || lower.contains("adobe") || lower.contains("dropbox") ||
                lower.contains("软件订阅") || lower.contains("軟體訂閱") -> "SOFTWARE"
            lower.contains("office") || lower.contains("staples") || lower.contains("office depot") ||
                lower.contains("办公用品") || lower.contains("辦公用品") -> "OFFICE_SUPPLIES"
            lower.contains("advertising") || lower.contains("marketing") || lower.contains("google ads") ||
                lower.contains("facebook ads") || lower.contains("广告") || lower.contains("廣告") ||
                lower.contains("营销") || lower.contains("行銷") -> "MARKETING"
            lower.contains("phone") || lower.contains("internet") || lower.contains("telecom") ||
                lower.contains("mobile service") || lower.contains("通讯") || lower.contains("通訊") ||
                lower.contains("网络") || lower.contains("網路") -> "PHONE_INTERNET"
            lower.contains("rent") || lower.contains("lease payment") || lower.contains("房租") ||
                lower.contains("租金") -> "RENT"
            lower.contains("electricity") || lower.contains("water service") || lower.contains("natural gas") ||
                lower.contains("utility") || lower.contains("电费") || lower.contains("電費") ||
                lower.contains("水费") || lower.contains("水費") || lower.contains("燃气") || lower.contains("燃氣") -> "UTILITIES"
            lower.contains("payroll") || lower.contains("salary") || lower.contains("pay stub") ||
                lower.contains("工资") || lower.contains("工資") || lower.contains("薪资") || lower.contains("薪資") -> "PAYROLL"
            lower.contains("attorney") || lower.contains("law firm") || lower.contains("cpa") ||
                lower.contains("consulting") || lower.contains("professional fee") || lower.contains("律师") ||
                lower.contains("律師") || lower.contains("会计师") || lower.contains("會計師") ||
                lower.contains("咨询") || lower.contains("諮詢") -> "PROFESSIONAL_FEES"
            lower.contains("sales tax") || lower.contains("tax payment") || lower.contains("irs") ||
                lower.contains("tax") || lower.contains("税费") || lower.contains("稅費") ||
                lower.contains("税务") || lower.contains("稅務") -> "TAXES"
            lower.contains("education") || lower.contains("training") || lower.contains("tuition") ||
                lower.contains("course") || lower.contains("教育") || lower.contains("培训") ||
                lower.contains("培訓") || lower.contains("学费") || lower.contains("學費") -> "EDUCATION"
            else -> "OTHER"
        }

        // The address is passed so the resolver can use it. If the resolver finds no currency
        // written in the document, its guess is ignored and the region's default currency is used.
        val currencyResolution = CurrencyResolver.resolve(normalized, address, regionCode)
        val currency = if (currencyResolution.explicitFromDocument) {
            currencyResolution.code
        } else {
            AppLocales.region(regionCode).defaultCurrency
        }

        // Amounts are converted to minor units by ×100 and rounding. Example: 21.6 × 100 is about
        // 2159.99…, which rounds to 2160. amountMinor is 0 when nothing was found, while tax and
        // subtotal stay null when absent.
        return ParsedReceipt(
            receiptDate = date,
            vendor = vendor,
            amountMinor = (total * 100.0).roundToLong(),
            currency = currency,
            taxMinor = tax?.let { (it * 100.0).roundToLong() },
            subtotalMinor = subtotal?.let { (it * 100.0).roundToLong() },
            paymentMethod = paymentMethod,
            cardLast4 = cardNumber,
            invoiceNumber = invoiceNumber,
            merchantAddress = address,
            subject = category,
            accuracy = score,
            ocrText = normalized,
            isReceipt = isReceipt
        )
    }

    /** Re-extracts only the local wall-clock payment datetime. */
    fun paymentDateTime(
        text: String,
        fallbackDate: Long,
        regionCode: String = I18n.localeSettings().regionCode,
        capturePreferenceAt: Long = 0L
    ): Long = extractTransactionDateTime(normalizeText(text), fallbackDate, regionCode, capturePreferenceAt)

    /**
     * The steps map CR to newline, turn non-breaking spaces into spaces and collapse runs of
     * spaces and tabs but not newlines. They then rewrite common OCR misreads (0 for o, 1 for l, 4
     * for a) into fixed uppercase labels, so "Sub T0ta1" becomes "SUBTOTAL" and "T0TAL" becomes
     * "TOTAL". Joining "sub total" into one word lets the "total" label skip subtotal lines.
     */
    private fun normalizeText(text: String): String {
        return text
            .replace('\r', '\n')
            .replace('\u00A0', ' ')
            .replace(Regex("[\\t ]+"), " ")
            .replace(Regex("(?i)gr[a4]nd\\s+t[o0]ta[l1]"), "GRAND TOTAL")
            .replace(Regex("(?i)sub\\s*t[o0]ta[l1]"), "SUBTOTAL")
            .replace(Regex("(?i)sa[l1]es\\s+ta[xk]"), "SALES TAX")
            .replace(Regex("(?i)\\bt[o0]ta[l1i]\\b"), "TOTAL")
            .replace(Regex("(?i)\\bam[o0]unt\\b"), "AMOUNT")
            .replace(Regex("(?i)\\bappr[o0]ve[d0]\\b"), "APPROVED")
            .replace(Regex("(?i)\\b[o0]rder\\s+(?:n[o0]\\.?|number)\\b"), "ORDER NUMBER")
            .trim()
    }

    /**
     * Scans every line for amounts and returns them in line order with their position, a currency
     * hint and a sign hint.
     */
    private fun extractMoneyCandidates(lines: List<String>, regionCode: String): List<MoneyCandidate> {
        val currency = "(?:USD|US\\$|CAD|CA\\$|AUD|A\\$|HKD|HK\\$|TWD|NT\\$|SGD|S\\$|CNY|RMB|CN[¥￥]|JPY|JP[¥￥]|EUR|GBP|KRW|[$¥￥€£₩])"
        // The amount must have exactly two decimal digits. Thousands may be grouped by space,
        // comma, dot or apostrophe, as in "1,234.56" or "1.234,56". Ungrouped amounts take up to 7
        // integer digits. "12.5" does not match.
        val amount = "(?:\\d{1,3}(?:[ ,.']\\d{3})+[.,]\\d{2}|\\d{1,7}[.,]\\d{2})"
        // The lookbehind blocks amounts glued to a letter or digit: in "A12.34" neither "12.34"
        // nor "2.34" matches. Group 1 is a leading minus or "(", groups 2 and 4 are a currency
        // before or after the amount, and group 5 is a closing ")".
        val regex = Regex("(?i)(?<![A-Z0-9])([\\-(]?)\\s*($currency?)\\s*($amount)\\s*($currency?)\\s*(\\)?)")
        return lines.flatMapIndexed { lineIndex, line ->
            regex.findAll(line).mapNotNull { match ->
                val value = parseMoneyNumber(match.groupValues[3]) ?: return@mapNotNull null
                // Whichever side carried a currency is used. Only its presence matters below.
                val raw = match.groupValues[2].ifBlank { match.groupValues[4] }
                // A leading minus, or a matched pair of parentheses, marks a negative amount. The
                // value itself is stored as an absolute number, and "refund" anywhere on the line
                // also sets the flag.
                val negative = match.groupValues[1].contains('-') || (match.groupValues[1].contains('(') && match.groupValues[5].contains(')'))
                // hadCurrency is also true when the resolver finds an explicit currency anywhere
                // on the line, even away from this amount. Candidates outside 0.01..9,999,999.99
                // are dropped.
                MoneyCandidate(
                    value = abs(value),
                    lineIndex = lineIndex,
                    rawLine = line,
                    column = match.range.first,
                    hadCurrency = raw.isNotBlank() || CurrencyResolver.resolve(line, regionCode = regionCode).explicitFromDocument,
                    wasNegative = negative || line.contains("refund", ignoreCase = true)
                )
            }.filter { it.value >= 0.01 && it.value <= 9_999_999.99 }.toList()
        }
    }

    /**
     * Treats the last '.' or ',' as the decimal mark and drops all other separators. Example:
     * "1.234,56" gives integer "1234" and fraction "56", so 1234.56. "1 234,56" gives the same
     * after whitespace is removed.
     */
    private fun parseMoneyNumber(raw: String): Double? {
        val compact = raw.filterNot { it.isWhitespace() || it == '\'' }
        val decimalIndex = maxOf(compact.lastIndexOf('.'), compact.lastIndexOf(','))
        // Rejects text with no separator, a separator at the start or one at the very end.
        if (decimalIndex <= 0 || decimalIndex >= compact.lastIndex) return null
        val integerPart = compact.substring(0, decimalIndex).filter { it.isDigit() }
        val fractionPart = compact.substring(decimalIndex + 1).filter { it.isDigit() }
        if (integerPart.isBlank() || fractionPart.length != 2) return null
        return "$integerPart.$fractionPart".toDoubleOrNull()
    }

    private fun findBestLabeledAmount(
        lines: List<String>,
        candidates: List<MoneyCandidate>,
        labels: List<Pair<String, Int>>
    ): LabeledAmount? {
        var best: Pair<LabeledAmount, Int>? = null
        labels.forEach { (label, baseScore) ->
            lines.forEachIndexed { index, line ->
                if (!line.contains(label, ignoreCase = true) || (label == "total" && line.contains("subtotal", ignoreCase = true))) return@forEachIndexed
                val labelColumn = line.indexOf(label, ignoreCase = true).coerceAtLeast(0)
                candidates
                    .filter { abs(it.lineIndex - index) <= 2 }
                    .forEach { candidate ->
                        val distance = abs(candidate.lineIndex - index)
                        // Each line of distance costs 18, and a same-line candidate then gains 18
                        // back. So it leads a candidate one line away by 36 points before other
                        // bonuses.
                        var localScore = baseScore - distance * 18
                        if (candidate.lineIndex == index) {
                            localScore += 18
                            val wantsTax = label.contains("tax")
                            val wantsSubtotal = label.contains("subtotal") || label.contains("sub total")
                            if (wantsTax || wantsSubtotal) {
                                // For tax and subtotal labels, nearness to the label column earns
                                // up to 26 points, and 26 or more columns away earns none.
                                localScore += 26 - minOf(kotlin.math.abs(candidate.column - labelColumn), 26)
                            } else {
                                // For total labels, amounts further right earn up to 24 points,
                                // reached at column 72. An amount after the label gets 8 more.
                                localScore += minOf(candidate.column / 3, 24)
                                if (candidate.column >= labelColumn) localScore += 8
                            }
                        }
                        // An amount below the label is slightly preferred over one above it.
                        if (candidate.lineIndex > index) localScore += 5
                        if (candidate.hadCurrency) localScore += 4
                        // These penalties push away amounts on change, tip, subtotal or tax lines
                        // when the label wants something else. For a tax label they also penalize
                        // a line that also mentions a total.
                        if (candidate.rawLine.contains("change", ignoreCase = true)) localScore -= 80
                        if (candidate.rawLine.contains("tip", ignoreCase = true) || candidate.rawLine.contains("gratuity", ignoreCase = true)) localScore -= 35
                        if (candidate.rawLine.contains("subtotal", ignoreCase = true) && label != "subtotal") localScore -= 55
                        if (candidate.rawLine.contains("tax", ignoreCase = true) && !label.contains("tax")) localScore -= 55
                        if (label.contains("tax") && candidate.rawLine.contains("total", ignoreCase = true)) localScore -= 55
                        // Adds 0 to 11 points in proportion to how far down the document the line
                        // is, since totals usually come late.
                        val positionWeight = (candidate.lineIndex.toFloat() / lines.size.coerceAtLeast(1) * 12f).toInt()
                        localScore += positionWeight
                        val labeled = LabeledAmount(candidate.value, label, candidate.lineIndex)
                        // best is a local var captured by the lambda, so Kotlin cannot smart-cast
                        // it and the !! is needed.
                        if (best == null || localScore > best!!.second) best = labeled to localScore
                    }
            }
        }
        return best?.first
    }

    /**
     * Returns 0.0 when there are no candidates. Otherwise maxBy keeps the first candidate among
     * equal scores.
     */
    private fun chooseFallbackAmount(candidates: List<MoneyCandidate>, lines: List<String>): Double {
        if (candidates.isEmpty()) return 0.0
        return candidates.maxBy { fallbackScore(it, lines) }.value
    }

    private fun fallbackScore(candidate: MoneyCandidate, lines: List<String>): Int {
        val line = candidate.rawLine.lowercase(Locale.US)
        var score = (candidate.lineIndex.toFloat() / lines.size.coerceAtLeast(1) * 40f).toInt()
        if (candidate.hadCurrency) score += 15
        if (line.contains("total") || line.contains("due") || line.contains("charged")) score += 60
        if (line.contains("subtotal")) score -= 35
        if (line.contains("tax") || line.contains("tip") || line.contains("gratuity")) score -= 45
        if (line.contains("change") || line.contains("cash back")) score -= 80
        if (line.contains("unit price") || line.contains("each")) score -= 25
        // The negative flag adds only 2, so it mostly breaks ties.
        if (candidate.wasNegative) score += 2
        return score
    }

    /**
     * The first matching branch wins. A text with both "check" and "cash" yields CHECK. "cash"
     * counts only when "cashless" appears nowhere in the text. Note that "Zelle" is returned in
     * mixed case while the other results are uppercase constants.
     */
    private fun extractPaymentMethod(lower: String): String {
        return when {
            lower.contains("zelle") -> "Zelle"
            lower.contains("check") || lower.contains("cheque") -> "CHECK"
            lower.contains("cash") && !lower.contains("cashless") -> "CASH"
            lower.contains("bank transfer") || lower.contains("wire transfer") || lower.contains("ach ") -> "BANK_TRANSFER"
            lower.contains("business card") || lower.contains("corporate card") -> "BUSINESS_CREDIT_CARD"
            lower.contains("personal card") -> "PERSONAL_CREDIT_CARD"
            lower.contains("visa") || lower.contains("mastercard") || lower.contains("master card") ||
                lower.contains("amex") || lower.contains("credit") || lower.contains("debit") ||
                lower.contains("cardholder") || lower.contains("card number") || lower.contains("tender type: card") -> "CARD"
            else -> ""
        }
    }

    private fun extractCardReference(lines: List<String>): String {
        // The first pattern takes four digits after a card word, up to 20 non-digit characters and
        // any mask marks, as in "VISA ****1234". The second pattern takes four digits after two or
        // more asterisks.
        val patterns = listOf(
            Regex("(?i)(?:card|acct|account|mastercard|master card|visa|amex|debit|credit|ending|ends in)[^\\n\\d]{0,20}(?:\\*|x|#|-|\\s)*(\\d{4})\\b"),
            Regex("(?i)\\*{2,}\\s*(\\d{4})\\b")
        )
        // Scans lines top to bottom and returns the first four-digit match, or "" when none
        // matches. Lines that mention a check are skipped so check numbers are not taken for card
        // digits.
        return lines.firstNotNullOfOrNull { line ->
            if (line.contains("check", ignoreCase = true) || line.contains("chk", ignoreCase = true)) return@firstNotNullOfOrNull null
            patterns.firstNotNullOfOrNull { pattern -> pattern.find(line)?.groupValues?.getOrNull(1) }
        }.orEmpty()
    }

    private fun extractInvoiceReference(lines: List<String>): String {
        // The first pattern takes a reference of 4 or more letters, digits or hyphens after words
        // like invoice, order or ref. Example: "ORDER NUMBER: 12345" gives "12345". The second
        // pattern takes a check number of 3 or more characters.
        val patterns = listOf(
            Regex("(?i)\\b(?:invoice|order|receipt|transaction|reference|ref)\\s*(?:no\\.?|number|#|id)?\\s*[:#.-]?\\s*([A-Z0-9-]{4,})"),
            Regex("(?i)\\b(?:check|chk)\\s*#?\\s*([A-Z0-9-]{3,})")
        )
        // Returns the first match found, scanning lines top to bottom and trying the patterns in
        // order within each line. Returns "" when nothing matches.
        return lines.firstNotNullOfOrNull { line ->
            patterns.firstNotNullOfOrNull { pattern -> pattern.find(line)?.groupValues?.getOrNull(1) }
        }.orEmpty()
    }

    private fun containsDateText(text: String): Boolean {
        // Covers year-first and numeric day/month forms, month names before or after the day, and
        // Chinese/Japanese and Korean year-month-day forms. It mirrors the token used in
        // extractDate, and it both adds score and gates time extraction.
        return Regex("(?:\\b\\d{4}[./-]\\d{1,2}[./-]\\d{1,2}\\b|\\b\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}\\b|\\b[A-Za-zÀ-ÿ]{3,12}\\s+\\d{1,2},?\\s+\\d{4}\\b|\\b\\d{1,2}(?:\\s+|[-])(?:[A-Za-zÀ-ÿ]{3,12})(?:\\s+|[-])\\d{4}\\b|\\d{4}年\\d{1,2}月\\d{1,2}日|\\d{4}년\\s*\\d{1,2}월\\s*\\d{1,2}일)")
            .containsMatchIn(text)
    }

    /**
     * Extracts the transaction date and, when there is real datetime evidence,
     * its time of day. A labeled time wins over a time next to a date, which
     * wins over any AM/PM clock value. Without a usable time the date is
     * returned unchanged.
     */
    private fun extractTransactionDateTime(
        text: String,
        fallback: Long,
        regionCode: String,
        preferredDateMillis: Long = 0L
    ): Long {
        // Rewrites "PH" after a clock time to "PM", so "08:15 PH" is later read as 20:15.
        val withTaiwanMeridiem = Regex("(?i)(\\b(?:[01]?\\d|2[0-3]):[0-5]\\d(?::[0-5]\\d)?\\s*)PH\\b")
            .replace(text) { match -> match.groupValues[1] + "PM" }
        val date = extractDate(withTaiwanMeridiem, fallback, regionCode, preferredDateMillis)
        // A time is applied only when the text contains a date. Without one, a bare clock value
        // never moves the fallback. If a date is present but fails to parse, the time is applied
        // to the fallback day.
        if (date <= 0L || !containsDateText(withTaiwanMeridiem)) return date
        val labeledTime = Regex("(?i)\\b(?:time|transaction\\s+time|purchase\\s+time|paid\\s+at|check\\s+closed)\\s*[:#-]?\\s*(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AP]M)?\\b")
            .find(withTaiwanMeridiem)
        // Takes the first time within 28 characters after a numeric date on the same line. AM/PM
        // is optional here.
        val adjacentTime = Regex("(?i)(?:\\b\\d{4}[./-]\\d{1,2}[./-]\\d{1,2}\\b|\\b\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}\\b)[^\\n]{0,28}?(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AP]M)?\\b")
            .find(withTaiwanMeridiem)
        // The least specific form requires AM or PM, so bare values like "10:30" in other contexts
        // are not taken.
        val genericTime = Regex("(?i)\\b(\\d{1,2}):(\\d{2})(?::(\\d{2}))?\\s*([AP]M)\\b")
            .find(withTaiwanMeridiem)
        // The first available kind of match is used: labeled, then adjacent, then generic.
        val match = labeledTime ?: adjacentTime ?: genericTime ?: return date
        val groupValues = match.groupValues
        var hour = groupValues.getOrNull(1)?.toIntOrNull() ?: return date
        val minute = groupValues.getOrNull(2)?.toIntOrNull() ?: return date
        val second = groupValues.getOrNull(3)?.toIntOrNull() ?: 0
        val meridiem = groupValues.getOrNull(4).orEmpty().uppercase(Locale.US)
        if (minute !in 0..59 || second !in 0..59) return date
        // Converts to a 24-hour clock: 12 AM becomes 0, 1–11 PM gains 12, 12 PM stays 12, and with
        // no marker 0–23 is kept. Example: "7:05 PM" gives 19:05. A marker with hour 0 or 13 or
        // more, such as "13:30 PM", leaves the date unchanged.
        hour = when {
            meridiem == "AM" && hour == 12 -> 0
            meridiem == "PM" && hour in 1..11 -> hour + 12
            meridiem.isBlank() && hour in 0..23 -> hour
            meridiem.isNotBlank() && hour in 1..12 -> hour
            else -> return date
        }
        // Sets the wall-clock fields on the parsed day in the default time zone (the app's, set by I18n.use).
        return Calendar.getInstance().apply {
            timeInMillis = date
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
    }

    /**
     * Returns the epoch millis of the chosen date at local midnight, or the fallback when no date
     * token parses to a year in 2000..2100.
     */
    private fun extractDate(
        text: String,
        fallback: Long,
        regionCode: String,
        preferredDateMillis: Long = 0L
    ): Long {
        val yearFirst = listOf(
            "yyyy-MM-dd",
            "yyyy/MM/dd",
            "yyyy.MM.dd",
            "yyyy年M月d日",
            "yyyy년 M월 d일",
            "yyyy년M월d일"
        )
        val monthFirst = listOf("M/d/yyyy", "M-d-yyyy", "M.d.yyyy", "M/d/yy", "M-d-yy")
        val dayFirst = listOf("d/M/yyyy", "d-M-yyyy", "d.M.yyyy", "d/M/yy", "d-M-yy")
        // The region decides how ambiguous numeric dates are read. "03/04/2024" is March 4 for US
        // and 4 March elsewhere. With strict parsing "13/04/2024" fails month-first, so it falls
        // through to day-first and gives 13 April.
        val regionPatterns = when (AppLocales.normalizeRegion(regionCode)) {
            "US" -> yearFirst + monthFirst + dayFirst
            else -> yearFirst + dayFirst + monthFirst
        }
        val namedPatterns = listOf(
            "MMM d, yyyy", "MMMM d, yyyy", "MMM d yyyy", "MMMM d yyyy",
            "d MMM yyyy", "d MMMM yyyy", "d-MMM-yyyy", "dd-MMM-yyyy",
            "d-MMMM-yyyy", "dd-MMMM-yyyy"
        )
        val patterns = regionPatterns + namedPatterns
        // The same date shapes as containsDateText, without word boundaries, so they can also be
        // embedded in the labeled regex below.
        val token = "(?:\\d{4}[./-]\\d{1,2}[./-]\\d{1,2}|\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}|[A-Za-zÀ-ÿ]{3,12}\\s+\\d{1,2},?\\s+\\d{4}|\\d{1,2}(?:\\s+|[-])[A-Za-zÀ-ÿ]{3,12}(?:\\s+|[-])\\d{4}|\\d{4}年\\d{1,2}月\\d{1,2}日|\\d{4}년\\s*\\d{1,2}월\\s*\\d{1,2}일)"
        val allCandidates = Regex(token).findAll(text).map { it.value }.toList()
        if (allCandidates.isEmpty()) return fallback
        // Dates right after a date label are collected separately and tried first.
        val labeled = Regex("(?i)\\b(?:invoice\\s+date|receipt\\s+date|transaction\\s+date|purchase\\s+date|order\\s+date|bill\\s+date|statement\\s+date|issue\\s+date|date)\\s*[:#-]?\\s*($token)")
            .findAll(text)
            .mapNotNull { it.groupValues.getOrNull(1) }
            .toList()
        // The app locale, every supported language, then US, with duplicates removed. Month names
        // in any of these languages can then parse.
        val locales = (
            listOf(I18n.localeSettings().locale) +
                AppLocales.languages.map { Locale.forLanguageTag(it.code) } +
                Locale.US
            ).distinct()
        // Tries every pattern in every locale and returns the first result whose year falls in
        // 2000..2100. Example: "03/04/24" under "M/d/yyyy" parses as year 24, which is rejected,
        // and "M/d/yy" then gives 2024.
        fun parseCandidate(value: String): Long? {
            patterns.forEach { pattern ->
                locales.forEach { locale ->
                    val parsed = runCatching {
                        // Failures throw from parse, and runCatching turns them into null so the
                        // next combination is tried.
                        SimpleDateFormat(pattern, locale)
                            .apply { isLenient = false }
                            .parse(value)?.time
                    }.getOrNull()
                    if (parsed != null) {
                        val year = Calendar.getInstance().apply { time = Date(parsed) }.get(Calendar.YEAR)
                        if (year in 2000..2100) return parsed
                    }
                }
            }
            return null
        }
        // The first labeled date that parses wins outright, regardless of the anchor.
        labeled.firstNotNullOfOrNull(::parseCandidate)?.let { return it }
        // distinct removes repeats of the same day, so a date printed twice counts as one
        // candidate.
        val parsedCandidates = allCandidates.mapNotNull(::parseCandidate).distinct()
        if (parsedCandidates.isEmpty()) return fallback
        // The caller's preferred date takes precedence over the fallback as the anchor, and values
        // of 0 or less mean no anchor.
        val anchor = preferredDateMillis.takeIf { it > 0L } ?: fallback
        if (parsedCandidates.size == 1 || anchor <= 0L) return parsedCandidates.first()
        // 730 days in millis (63,072,000,000), ignoring leap days.
        val twoYears = 2L * 365L * 24L * 60L * 60L * 1000L
        // Picks the candidate closest to the anchor, within two years. Example: candidates in 2019
        // and 2024 with a 2024 anchor give the 2024 date. If none is in range, the first parsed
        // date in text order is used.
        val nearAnchor = parsedCandidates
            .map { candidate -> candidate to abs(candidate - anchor) }
            .filter { (_, distance) -> distance <= twoYears }
            .minByOrNull { it.second }
            ?.first
        return nearAnchor ?: parsedCandidates.first()
    }

    /**
     * Known merchants, then known issuers, short-circuit the heuristic through non-local returns
     * from forEach.
     */
    private fun extractVendor(lines: List<String>, lower: String, fileName: String): String {
        knownMerchants.forEach { (needle, merchant) ->
            if (lower.contains(needle)) return merchant
        }
        knownDocumentIssuers.forEach { (needle, issuer) ->
            if (lower.contains(needle)) return issuer
        }
        // Any line containing one of these words, including every receiptWords entry, is rejected
        // as a vendor name.
        val stopWords = receiptWords + listOf(
            "thank you",
            "date",
            "time",
            "cashier",
            "tel",
            "phone",
            "www",
            "http",
            "customer copy",
            "merchant copy",
            "terminal",
            "check",
            "chk",
            "register",
            "auth",
            "approved",
            "signature",
            "description",
            "quantity",
            "unit price",
            "service fee",
            "sales tax",
            "change",
            "survey",
            "customer name",
            "member name",
            "patient name",
            "guest name",
            "employee name"
        )
        // Only the first 18 lines are considered. Each line is sanitized with the file name before
        // the checks.
        return lines
            .take(18)
            .mapIndexedNotNull { index, raw ->
                val cleaned = MerchantNameSanitizer.sanitize(raw, fileName)
                val digitCount = cleaned.count { it.isDigit() }
                when {
                    // The cleaned line needs 3 to 60 characters and at least 3 letters. Digits may
                    // be at most a third of its length. It must not look like a street address.
                    cleaned.length !in 3..60 -> null
                    cleaned.count { it.isLetter() } < 3 -> null
                    digitCount > cleaned.length / 3 -> null
                    looksLikeAddressLine(cleaned) -> null
                    stopWords.any { cleaned.contains(it, ignoreCase = true) } -> null
                    else -> {
                        var score = 80 - index * 3
                        if (Regex("(?i)\\b(restaurant|cafe|coffee|market|store|pharmacy|hotel|inc\\.?|llc)\\b").containsMatchIn(cleaned)) score += 16
                        if (cleaned == cleaned.uppercase(Locale.US) && cleaned.length <= 28) score += 6
                        cleaned to score
                    }
                }
            }
            .maxByOrNull { it.second }
            ?.first
            .orEmpty()
    }

    /**
     * Uses the first street-like line. The next line is appended when it looks like "City, ST
     * 12345" and is not already part of the first. Example: "123 Main St" then "Springfield, IL
     * 62701" gives "123 Main St, Springfield, IL 62701". Returns "" when no line matches.
     */
    private fun extractAddress(lines: List<String>): String {
        val directIndex = lines.indexOfFirst { looksLikeAddressLine(it) }
        if (directIndex >= 0) {
            val first = lines[directIndex]
            val next = lines.getOrNull(directIndex + 1).orEmpty()
            val cityStateZip = Regex("(?i)\\b[A-Za-z .'-]+,?\\s+[A-Z]{2}\\s+\\d{5}(?:-\\d{4})?\\b")
                .containsMatchIn(next)
            return if (cityStateZip && !first.contains(next)) "$first, $next" else first
        }
        return ""
    }

    private fun looksLikeAddressLine(line: String): Boolean {
        // A street is 1–6 digits, then words, then a street suffix as a whole word, matched
        // case-insensitively.
        val streetPattern =
            "\\b\\d{1,6}\\s+[A-Za-z0-9 .'-]+\\s+(?:st|street|ave|avenue|rd|road|blvd|boulevard|dr|drive|ln|lane|hwy|highway|ct|court|pkwy|parkway)\\b"
        return Regex(streetPattern, RegexOption.IGNORE_CASE).containsMatchIn(line)
    }

    /**
     * value is always the absolute amount, and the sign survives only in wasNegative. lineIndex
     * points into the filtered line list, and column is the match start within that line.
     */
    private data class MoneyCandidate(
        val value: Double,
        val lineIndex: Int,
        val rawLine: String,
        val column: Int,
        val hadCurrency: Boolean,
        val wasNegative: Boolean
    )

    /**
     * The winning amount from findBestLabeledAmount, together with the label that found it and its
     * line.
     */
    private data class LabeledAmount(
        val value: Double,
        val label: String,
        val lineIndex: Int
    )
}
