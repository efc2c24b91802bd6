/*
 * Groups the five recognition rule sets into one value, built either from defaults or from JSON;
 * validated() then checks only the watermark and UI screenshot parts.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class RecognitionRules(
    val watermark: WatermarkRules,
    val imageMetadata: ImageMetadataRules,
    val documentMetadata: DocumentMetadataRules,
    val contentExtraction: ContentExtractionRules,
    val uiScreenshot: UiScreenshotRules
) {
    /**
     * Only watermark and uiScreenshot go through their own validated(); the image metadata,
     * document metadata and content extraction sets are copied unchanged.
     */
    fun validated(): RecognitionRules = copy(
        watermark = watermark.validated(),
        uiScreenshot = uiScreenshot.validated()
    )

    companion object {
        fun defaults(): RecognitionRules = RecognitionRules(
            watermark = WatermarkRules.defaults(),
            imageMetadata = ImageMetadataRules.defaults(),
            documentMetadata = DocumentMetadataRules.defaults(),
            contentExtraction = ContentExtractionRules.defaults(),
            uiScreenshot = UiScreenshotRules.defaults()
        )

        // A null json, a missing key, or a section parser that returns null each yields that
        // section's default, so a partial object mixes parsed and default sections; for example,
        // JSON with only a watermark object gives four defaults.
        fun fromJson(json: JSONObject?): RecognitionRules {
            val defaults = defaults()
            return RecognitionRules(
                watermark = WatermarkRules.fromJson(json?.optJSONObject("watermark")) ?: defaults.watermark,
                imageMetadata = ImageMetadataRules.fromJson(json?.optJSONObject("imageMetadata")) ?: defaults.imageMetadata,
                documentMetadata = DocumentMetadataRules.fromJson(json?.optJSONObject("documentMetadata")) ?: defaults.documentMetadata,
                contentExtraction = ContentExtractionRules.fromJson(json?.optJSONObject("contentExtraction")) ?: defaults.contentExtraction,
                uiScreenshot = UiScreenshotRules.fromJson(json?.optJSONObject("uiScreenshot")) ?: defaults.uiScreenshot
            )
        }
    }
}
