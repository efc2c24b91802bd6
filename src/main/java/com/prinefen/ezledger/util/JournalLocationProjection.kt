/*
 * Picks one display address from many optional location fields and rates how specific an address
 * is. resolve uses uppercased source and semantic tags to rank each field, runs every candidate
 * through JournalLocationWeather.fullAddress and keeps the first non-blank result. precision
 * applies the same normalization before matching a street pattern.
 */
package com.prinefen.ezledger.util

import java.util.Locale

/**
 * Picks the address to show for a journal entry: an explicit user location first,
 * then device-captured locations, then receipt and OCR addresses, then other fallbacks.
 */
object JournalLocationProjection {
    /**
     * Matches either a standalone 1–6 digit number followed by whitespace, read as a house number,
     * or a common street-type word or abbreviation as a whole word, ignoring case.
     */
    private val streetSuffixRegex = Regex(
        "(?i)(?:^|\\s)\\d{1,6}\\s+|" +
            "\\b(?:street|st\\.?|avenue|ave\\.?|road|rd\\.?|boulevard|blvd\\.?|" +
            "drive|dr\\.?|lane|ln\\.?|court|ct\\.?|highway|hwy\\.?|parkway|pkwy\\.?)\\b"
    )

    fun resolve(
        location: String?,
        pipelineGeoAddress: String?,
        pipelineGeoCity: String?,
        pipelineOcrAddress: String? = null,
        pipelineLocationSource: String? = null,
        pipelineLocationSemantic: String? = null,
        eventGeoAddress: String? = null,
        eventGeoCity: String? = null,
        eventOcrAddress: String? = null,
        eventLocationSource: String? = null,
        eventLocationSemantic: String? = null,
        contextSource: String? = null,
        receiptPurchaseAddress: String? = null,
        receiptUseAddress: String? = null,
        relatedReceiptAddress: String? = null
    ): String {
        // Uppercasing with Locale.ROOT makes tag matching case-insensitive whatever the device
        // language, and null tags become empty strings.
        val context = contextSource.orEmpty().uppercase(Locale.ROOT)
        val eventSemantic = eventLocationSemantic.orEmpty().uppercase(Locale.ROOT)
        val eventSource = eventLocationSource.orEmpty().uppercase(Locale.ROOT)
        val pipelineSemantic = pipelineLocationSemantic.orEmpty().uppercase(Locale.ROOT)
        val pipelineSource = pipelineLocationSource.orEmpty().uppercase(Locale.ROOT)
        val explicitUserLocation = location.takeIf {
            context == "USER" ||
                eventSemantic == "USER_LOCATION" ||
                eventSource == "USER"
        }
        val pipelineHasCapture = pipelineSemantic == "CAPTURE_LOCATION" ||
            pipelineSource in setOf("EXIF_GPS", "MEDIASTORE_GPS")
        val eventHasCapture = eventSemantic == "CAPTURE_LOCATION" ||
            eventSource in setOf("EXIF_GPS", "MEDIASTORE_GPS")
        val eventMerchantLocation = location.takeIf {
            eventSemantic in setOf("MERCHANT_FALLBACK", "JOURNAL_LOCATION_FALLBACK") ||
                eventSource in setOf("OCR_MERCHANT", "JOURNAL_SUMMARY_FALLBACK")
        }
        // Each geo field appears twice under opposite conditions, so it ranks high when the tags
        // mark a capture location and near the end otherwise.
        val candidates = listOf(
            explicitUserLocation,
            pipelineGeoAddress.takeIf { pipelineHasCapture },
            pipelineGeoCity.takeIf { pipelineHasCapture },
            eventGeoAddress.takeIf { eventHasCapture },
            eventGeoCity.takeIf { eventHasCapture },
            location.takeIf { eventHasCapture },
            receiptPurchaseAddress,
            receiptUseAddress,
            relatedReceiptAddress,
            eventOcrAddress,
            pipelineOcrAddress,
            eventMerchantLocation,
            pipelineGeoAddress.takeIf { !pipelineHasCapture },
            pipelineGeoCity.takeIf { !pipelineHasCapture },
            eventGeoAddress.takeIf { !eventHasCapture },
            eventGeoCity.takeIf { !eventHasCapture },
            location.takeIf {
                // The raw location is a last resort only when there is no event semantic. With any
                // other semantic not matched above, the location is never used.
                eventSemantic.isBlank() || eventSemantic == "NONE"
            }
        )
        return candidates.asSequence()
            .map(JournalLocationWeather::fullAddress)
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    fun precision(value: String?): String {
        val address = JournalLocationWeather.fullAddress(value)
        return when {
            address.isBlank() -> "NONE"
            // For example, "221 Baker Street" gives STREET and "London" gives CITY. A postal code
            // followed by a space, as in "10001 New York", also matches.
            address.contains(streetSuffixRegex) -> "STREET"
            else -> "CITY"
        }
    }
}
