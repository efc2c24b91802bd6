/*
 * Decides whether a candidate merchant string is usable, returning a normalized, length-capped
 * name or an empty string when the text looks like something else. sanitize normalizes the input
 * and then applies an ordered chain of rejections: field labels, labeled person fields, date or
 * time values, camera and screenshot file names, receipt metadata, contract wording, long
 * punctuated sentences, too few letters, and echoes of a generated source file name. isPlausible
 * reduces that result to a boolean. The object holds only fixed patterns and term lists, with no
 * mutable state.
 */
package com.prinefen.ezledger.domain.ai

import java.text.Normalizer

internal object MerchantNameSanitizer {

    private val exactLabels = setOf(
        "customer", "customer name", "customer information", "name",
        "member name", "patient name", "guest name", "employee name",
        "cardholder name", "account holder", "account holder name",
        "billing name", "shipping name", "recipient", "recipient name",
        "contact", "contact name", "date", "time", "date time",
        "datetime", "receipt", "invoice", "order", "transaction",
        "terminal", "register", "authorization", "approval", "subtotal",
        "sales tax", "", "total", "amount", "balance", "change", "tender",
        "payment"
    )

    /**
     * Rejects a party label followed by a separator and content; for example "Cardholder Name: J
     * Smith" matches "cardholder", the optional "name", then ":" and the rest.
     */
    private val labeledPersonOrParty = Regex(
        "(?i)^(?:customer|member|patient|guest|employee|cardholder|" +
                "account\\s*holder|billing|shipping|recipient|contact|name)" +
                "\\s*(?:name)?\\s*[:#\\-]\\s*.+$"
    )

    private val datePrefix = Regex("")

    private val timeOnly = Regex("")

    /**
     * For example "IMG_1234.jpg" matches: "img", "_", the digit "1", then "234.jpg".
     */
    private val generatedMediaName = Regex(
        "(?i)^(?:img|vid|pxl|dsc|screenshot|screen[_ -]?shot|wximg|mmexport)" +
                "[_ -]?\\d[\\w .-]*$"
    )

    private val fileLike = Regex("")

    /**
     * For example "Table #12" matches "table" then "#" and "12", and "Receipt No. 4521" matches
     * through the "no." branch.
     */
    private val metadataLabel = Regex(
        "(?i)^(?:receipt|invoice|order|transaction|terminal|register|auth(?:orization)?|approval|check|table|server|cashier|clerk|phone|tel|fax|email|website)\\s*" +
                "(?:(?:no\\.?|number|id|date|time)\\s*[:#\\-]?\\s*[\\w./-]*|[:#\\-]\\s*[\\w./-]+)$"
    )

    private val legalProseTerms = listOf(
        "confidentiality agreement", "mutual confidentiality", "non-disclosure",
        "nondisclosure", "whereas", "hereinafter", "disclosing party",
        "receiving party", "governing law", "terms and conditions",
        "terms of agreement", "effective as of", "this agreement",
        "agreement between", "witnesseth"
    )

    fun sanitize(value: String?, sourceFileName: String = ""): String {
        val clean = normalize(value.orEmpty())
        if (clean.isBlank()) return ""

        val lower = clean.lowercase()
        // The set holds lowercase entries, so lookup uses the lowercased copy, while the regexes
        // match clean directly because they carry (?i).
        if (lower in exactLabels || labeledPersonOrParty.matches(clean)) return ""
        if (datePrefix.matches(clean) || timeOnly.matches(clean)) return ""
        if (generatedMediaName.matches(clean) || fileLike.matches(clean)) return ""
        if (metadataLabel.matches(clean)) return ""

        // Text that reads like contract wording is not a merchant name.
        val legalTermHits = legalProseTerms.count(lower::contains)
        // A contract term alone is not enough; the value must also reach 28 characters or pass the
        // split-count test.
        if (legalTermHits >= 1 && (clean.length >= 28 || clean.split(*charArrayOf()).size >= 5)) return ""
        // Long punctuated sentences are prose, not a name.
        if (clean.count { it == '.' || it == ';' || it == ':' } >= 1 &&
            clean.length >= 70 &&
            clean.split(*charArrayOf()).size >= 8
        ) return ""

        // For example "#1 A" has only one letter and is rejected.
        if (clean.count { it.isLetter() } < 2) return ""

        // Reject values that merely echo a generated source file name.
        val sourceBase = normalize(
            sourceFileName.substringAfterLast('/')
                .substringBeforeLast('.')
        )
        // Both conditions are needed, so a value equal to a source file named after a real
        // merchant is still kept.
        if (sourceBase.isNotBlank() &&
            canonical(clean) == canonical(sourceBase) &&
            (datePrefix.matches(sourceBase) || generatedMediaName.matches(sourceBase))
        ) return ""

        // Names that pass every check are capped at 80 characters.
        return clean.take(80)
    }

    fun isPlausible(value: String?, sourceFileName: String = ""): Boolean =
        sanitize(value, sourceFileName).isNotBlank()

    /**
     * NFKC folds compatibility forms, so full-width "ＡＢＣ" becomes "ABC" before any pattern is
     * tried.
     */
    private fun normalize(value: String): String =
        Normalizer.normalize(value, Normalizer.Form.NFKC)
            .replace('\u00A0', ' ')
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
            .trim(*charArrayOf())
            .trim()

    /**
     * Lowercasing makes the comparison with the source base case-insensitive.
     */
    private fun canonical(value: String): String =
        normalize(value)
            .lowercase()
            .replace(Regex(""), "")
}
