/*
 * Cleans and groups free-text values for dictionary fields so that differently typed copies of the
 * same entry count as one option. Raw text is split into pieces by split and tidied by clean. Each
 * piece is then grouped under a comparison key from key, and options keeps one display value per
 * group, chosen by preferred. For the two address types, key rewrites common street words into a
 * token form, so spelled-out and abbreviated addresses match.
 */
package com.prinefen.ezledger.util

import java.text.Normalizer
import java.util.Locale

object FieldOptionNormalizer {
    val dictionaryTypes = setOf(
        "PURCHASE_HANDLER",
        "PURCHASE_ADDRESS",
        "SALES_HANDLER",
        "MERCHANT",
        "PROJECT",
        "CUSTOMER",
        "CONTACT",
        "PAYEE",
        "PAYER",
        "USER_DEPARTMENT",
        "USE_ADDRESS",
        "PAYMENT_CURRENCY",
        "SUBJECT",
    )

    /**
     * Only these types get address-aware keys and the fewest-spaces choice in preferred.
     */
    private val addressTypes = setOf("PURCHASE_ADDRESS", "USE_ADDRESS")
    private val suffixes = mapOf(
        "street" to "st",
        "avenue" to "ave",
        "road" to "rd",
        "boulevard" to "blvd",
        "drive" to "dr",
        "lane" to "ln",
        "court" to "ct",
        "highway" to "hwy",
        "parkway" to "pkwy",
        "place" to "pl",
        "terrace" to "ter",
    )
    private val directions = mapOf(
        "north" to "n",
        "south" to "s",
        "east" to "e",
        "west" to "w",
        "northeast" to "ne",
        "northwest" to "nw",
        "southeast" to "se",
        "southwest" to "sw",
    )
    /**
     * In key, these tokens and all numbers break a run of joined words into separate parts.
     */
    private val boundaries = setOf("n", "s", "e", "w", "ne", "nw", "se", "sw", "apt", "suite", "unit", "#")

    /**
     * Applies NFKC normalization, removes zero-width characters, collapses runs of whitespace into
     * one space, and trims the result.
     */
    fun clean(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFKC)
        .replace(Regex("[\\u200B-\\u200D\\u2060\\uFEFF]"), "")
        .replace(Regex("[\\s\\p{Z}]+"), " ")
        .trim()

    /**
     * Example for USE_ADDRESS: "123 North Main Street" and "123 N Main St" both give the key
     * "[123]|[n]|mainst". Any other type is keyed by its lowercased cleaned text.
     */
    fun key(type: String, value: String): String {
        val cleaned = clean(value).lowercase(Locale.ROOT)
        if (type.uppercase(Locale.ROOT) !in addressTypes) return cleaned
        // Text that does not start with a house number followed by whitespace is keyed as plain
        // text.
        if (!Regex("^[0-9]+[a-z]?(?:-[0-9]+)?\\s+").containsMatchIn(cleaned)) return cleaned
        val tokens = Regex("[0-9]+(?:-[0-9]+)?[a-z]?|[\\p{L}]+|#")
            .findAll(cleaned)
            .map { it.value }
            .map { directions[it] ?: suffixes[it] ?: if (it == "apartment") "apt" else if (it == "ste") "suite" else it }
            .toList()
        // Text without a street suffix or "way" is not treated as a street address.
        if (tokens.none { it in suffixes.values || it == "way" }) return cleaned
        // Numbers and boundary words become separate parts; adjacent words are joined together.
        val parts = mutableListOf<String>()
        var letters = ""
        fun flush() {
            if (letters.isNotEmpty()) parts += letters
            letters = ""
        }
        tokens.forEach { token ->
            if (token.firstOrNull()?.isDigit() == true || token in boundaries) {
                flush()
                parts += "[$token]"
            } else letters += token
        }
        flush()
        return parts.joinToString("|")
    }

    /**
     * Splits on the listed separators, cleans each piece, and drops blank pieces and the four
     * marker values.
     */
    fun split(value: String): List<String> = value.split('、', ';', '；', '|')
        .map(::clean)
        .filter { it.isNotBlank() && it !in setOf("PENDING_CONFIRMATION", "PENDING_INPUT", "待确认", "待输入") }

    fun preferred(type: String, values: List<String>): String {
        val cleaned = values.map(::clean).filter(String::isNotBlank)
        if (cleaned.isEmpty()) return ""
        // For address types, the value with the fewest whitespace characters wins, and the shorter
        // one breaks ties. The list is non-empty here, so a minimum always exists.
        return if (type.uppercase(Locale.ROOT) in addressTypes)
            cleaned.minWithOrNull(compareBy<String> { value -> value.count { it.isWhitespace() } }.thenBy { it.length })!!
        else cleaned.first()
    }

    /**
     * groupBy keeps keys in the order they first appear, so the options follow input order.
     */
    fun options(type: String, values: List<String>): List<String> =
        values
            .flatMap(::split)
            .groupBy { key(type, it) }
            .values
            .map { preferred(type, it) }

    /**
     * The join uses "、", which split accepts, so a stored value splits back into the same options.
     */
    fun storedValue(type: String, value: String): String = options(type, listOf(value)).joinToString("、")
}
