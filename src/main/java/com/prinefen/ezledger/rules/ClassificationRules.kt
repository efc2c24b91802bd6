/*
 * Holds the tunable settings that drive media classification and import scanning: OCR confidence
 * thresholds, directory and extension rules, near-duplicate rules, and the keyword and label sets.
 * An instance comes either from defaults() or from fromJson. fromJson reads each key and falls
 * back to the matching default, and nested rule groups are parsed by their own fromJson. fromJson
 * does no range checking, so callers that need bounded thresholds must call validated() on the
 * result, which clamps the numbers and forces three coverage flags on.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * Immutable settings record; changes go through copy(), as validated() does. After validation,
 * manualClassificationPriority, recursiveMonitoredRootCoverage and
 * directMediaFallbackForSubdirectories are always true whatever was configured. Example clamps: a
 * configured confidence of 30 becomes 50, an OCR accuracy of 100 becomes 99, and a fallback limit
 * of 100 files becomes 256 while 10000 becomes 8000.
 */
data class ClassificationRules(
    val manualClassificationPriority: Boolean,
    val directories: DirectoryRules,
    val extensions: FileExtensionRules,
    val nearDuplicate: NearDuplicateRules,
    val screenshotReceiptMinAccountingConfidence: Int,
    val screenshotReceiptMinOcrAccuracy: Int,
    val plainPhotoGenericOcrEnabled: Boolean,
    val rotatedReceiptLayoutRescueEnabled: Boolean,
    val recursiveMonitoredRootCoverage: Boolean,
    val directMediaFallbackForSubdirectories: Boolean,
    val directMediaFallbackMaxFiles: Int,
    val transportReceiptTerms: Set<String>,
    val receiptVisualLabels: Set<String>,
    val lifestyleLabels: Set<String>
) {
    // Clamps numeric thresholds and forces the always-on coverage flags.
    fun validated(): ClassificationRules = copy(
        manualClassificationPriority = true,
        nearDuplicate = nearDuplicate.validated(),
        screenshotReceiptMinAccountingConfidence = screenshotReceiptMinAccountingConfidence.coerceIn(50, 99),
        screenshotReceiptMinOcrAccuracy = screenshotReceiptMinOcrAccuracy.coerceIn(40, 99),
        recursiveMonitoredRootCoverage = true,
        directMediaFallbackForSubdirectories = true,
        directMediaFallbackMaxFiles = directMediaFallbackMaxFiles.coerceIn(256, 8000)
    )

    companion object {
        // Built-in baseline that fromJson falls back to key by key. Its thresholds 82 and 62 and
        // the 4,000-file limit already sit inside the ranges validated() enforces, so validating
        // the defaults leaves those values unchanged. The transport terms mix English phrases with
        // Chinese terms in both simplified and traditional script, and OCR on plain photos starts
        // disabled.
        fun defaults(): ClassificationRules = ClassificationRules(
            manualClassificationPriority = true,
            directories = DirectoryRules.defaults(),
            extensions = FileExtensionRules.defaults(),
            nearDuplicate = NearDuplicateRules.defaults(),
            screenshotReceiptMinAccountingConfidence = 82,
            screenshotReceiptMinOcrAccuracy = 62,
            plainPhotoGenericOcrEnabled = false,
            rotatedReceiptLayoutRescueEnabled = true,
            recursiveMonitoredRootCoverage = true,
            directMediaFallbackForSubdirectories = true,
            directMediaFallbackMaxFiles = 4_000,
            transportReceiptTerms = setOf(
                "parking receipt", "parking ticket", "parking fee", "meter receipt",
                "parking meter", "transit fare", "fare paid", "train ticket",
                "rail ticket", "metro ticket", "subway ticket", "bus ticket",
                "toll receipt", "ventra", "metra", "cta fare",
                "停车票", "停车费", "停車票", "停車費",
                "车票", "車票", "地铁票", "地鐵票", "公交票", "巴士票",
                "火车票", "火車票", "通行费", "通行費", "过路费", "過路費"
            ),
            receiptVisualLabels = setOf(
                "receipt", "invoice", "bill", "cash register", "point of sale", "barcode"
            ),
            lifestyleLabels = setOf(
                "person", "people", "selfie", "face", "portrait", "child", "baby", "family",
                "pet", "dog", "cat", "food", "dish", "room", "furniture", "toy",
                "vehicle", "car", "building", "landscape", "sky", "flower",
                "playground", "party", "nature"
            )
        )

        // A null json, or a missing key, yields the default for that field; with org.json, a value
        // of the wrong type that cannot be converted also yields the default. Directory and
        // extension groups fall back to defaults when their parser returns null, while the
        // near-duplicate group is taken straight from its parser, even when its object is absent.
        fun fromJson(json: JSONObject?): ClassificationRules {
            // Built once so every fallback below reads from the same default instance.
            val defaults = defaults()
            // The trailing elvis on each scalar only takes effect when json itself is null,
            // because the opt calls already return the given default for absent keys.
            return ClassificationRules(
                manualClassificationPriority = json?.optBoolean(
                    "manualClassificationPriority",
                    defaults.manualClassificationPriority
                ) ?: defaults.manualClassificationPriority,
                directories = DirectoryRules.fromJson(json?.optJSONObject("importDirectories"))
                    ?: defaults.directories,
                extensions = FileExtensionRules.fromJson(json?.optJSONObject("fileExtensions"))
                    ?: defaults.extensions,
                nearDuplicate = NearDuplicateRules.fromJson(json?.optJSONObject("nearDuplicate")),
                screenshotReceiptMinAccountingConfidence = json?.optInt(
                    "screenshotReceiptMinAccountingConfidence",
                    defaults.screenshotReceiptMinAccountingConfidence
                ) ?: defaults.screenshotReceiptMinAccountingConfidence,
                screenshotReceiptMinOcrAccuracy = json?.optInt(
                    "screenshotReceiptMinOcrAccuracy",
                    defaults.screenshotReceiptMinOcrAccuracy
                ) ?: defaults.screenshotReceiptMinOcrAccuracy,
                plainPhotoGenericOcrEnabled = json?.optBoolean(
                    "plainPhotoGenericOcrEnabled",
                    defaults.plainPhotoGenericOcrEnabled
                ) ?: defaults.plainPhotoGenericOcrEnabled,
                rotatedReceiptLayoutRescueEnabled = json?.optBoolean(
                    "rotatedReceiptLayoutRescueEnabled",
                    defaults.rotatedReceiptLayoutRescueEnabled
                ) ?: defaults.rotatedReceiptLayoutRescueEnabled,
                recursiveMonitoredRootCoverage = json?.optBoolean(
                    "recursiveMonitoredRootCoverage",
                    defaults.recursiveMonitoredRootCoverage
                ) ?: defaults.recursiveMonitoredRootCoverage,
                directMediaFallbackForSubdirectories = json?.optBoolean(
                    "directMediaFallbackForSubdirectories",
                    defaults.directMediaFallbackForSubdirectories
                ) ?: defaults.directMediaFallbackForSubdirectories,
                directMediaFallbackMaxFiles = json?.optInt(
                    "directMediaFallbackMaxFiles",
                    defaults.directMediaFallbackMaxFiles
                ) ?: defaults.directMediaFallbackMaxFiles,
                transportReceiptTerms = json?.stringSet(
                    "transportReceiptTerms",
                    defaults.transportReceiptTerms
                ) ?: defaults.transportReceiptTerms,
                receiptVisualLabels = json?.stringSet(
                    "receiptVisualLabels",
                    defaults.receiptVisualLabels
                ) ?: defaults.receiptVisualLabels,
                lifestyleLabels = json?.stringSet(
                    "lifestyleLabels",
                    defaults.lifestyleLabels
                ) ?: defaults.lifestyleLabels
            )
        }
    }
}
