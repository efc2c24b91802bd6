/*
 * Groups photo and screenshot rows by their semantic watermark values. Each evidence record is
 * parsed and tokenized, and its normalized values become group keys; rows with no values go into a
 * localized catch-all group. A row can appear in several groups, and the result is sorted for
 * display.
 */
package com.prinefen.ezledger.ui.screens.categories

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import com.prinefen.ezledger.util.WatermarkSemanticTokenizer

internal fun buildWatermarkGroups(
    watermarkEvidence: List<WatermarkEvidenceEntity>,
    rowsByMedia: Map<Long, CategoryFileRow>,
): List<Pair<String, List<CategoryFileRow>>> {
    // Insertion order is kept here but is replaced by the final sort.
    val grouped = linkedMapOf<String, MutableList<CategoryFileRow>>()
    watermarkEvidence.forEach { evidence ->
        val row = rowsByMedia[evidence.mediaId] ?: return@forEach
        if (row.materialType !in setOf("PHOTO", "SCREENSHOT")) return@forEach
        val parsed = WatermarkEvidenceParser.parse(evidence.rawText, true)
        val rawValues = WatermarkSemanticTokenizer.tokens(
            e = parsed,
            resolvedLocation = evidence.resolvedLocation,
            project = evidence.project,
            person = evidence.person,
            customer = evidence.customer,
            purpose = evidence.purpose,
        )
            .filter { it.type in setOf("PROJECT", "PERSON", "CUSTOMER", "PURPOSE", "KEYWORD") }
            .map { WatermarkSemanticTokenizer.categoryValue(it.value) }
            .filter { it.isNotBlank() }
            .distinct()
        // For example, PROJECT "A" and PERSON "B" put the row in groups "A" and "B". If no
        // non-blank value survives, the row goes to the other group.
        if (rawValues.isEmpty()) {
            grouped.getOrPut(I18n.t("category.watermark_other")) { mutableListOf() }.add(row)
            return@forEach
        }
        rawValues.forEach { value ->
            grouped.getOrPut(value) { mutableListOf() }.add(row)
        }
    }
    // Several evidence records for the same media can add its row twice, so rows are deduplicated
    // by mediaId.
    return grouped
        .mapValues { (_, rows) -> rows.distinctBy { it.mediaId } }
        .toList()
        // The "other" group goes last; the rest are ordered by name, case-insensitively.
        .sortedWith(
            compareBy<Pair<String, List<CategoryFileRow>>> { (name, _) -> name == I18n.t("category.watermark_other") }
                .thenBy { (name, _) -> name.lowercase() }
        )
}
