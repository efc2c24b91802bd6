/*
 * Picks a photo's capture time and location from several candidate sources by walking a
 * configurable priority list of source names and returning the first name that yields a usable
 * value. Each resolver asks a private mapper about one name at a time. The mapper matches names
 * case-insensitively, accepts aliases, and returns null for unknown names and for missing,
 * non-positive or blank values. If the configured list yields nothing, a fixed built-in order is
 * tried, and after that an "UNKNOWN" or "NONE" placeholder is returned. Rules come from defaults()
 * or from JSON.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject

data class ImageMetadataRules(
    val captureTimePriority: List<String>,
    val locationPriority: List<String>
) {
    /**
     * trustedClock is true only for the EXIF and watermark sources; every other source reports
     * false.
     */
    data class TimeChoice(
        val at: Long,
        val source: String,
        val trustedClock: Boolean
    )

    data class LocationChoice(
        val value: String,
        val source: String
    )

    /**
     * Example with defaults(): nativeExifTime = 0, watermarkTime = null and mediaStoreTime = 1700.
     * EXIF is rejected because its value is not above zero, and the watermark time is null, so the
     * result is TimeChoice(1700, "MEDIASTORE_DATE_TAKEN", false).
     */
    fun resolveCaptureTime(
        nativeExifTime: Long? = null,
        watermarkTime: Long? = null,
        mediaStoreTime: Long? = null,
        fileCreatedTime: Long? = null,
        fileModifiedTime: Long? = null,
        sourceCreatedTime: Long? = null
    ): TimeChoice {
        /**
         * The non-local return exits resolveCaptureTime at the first name that maps to a value.
         * Names that match no branch are skipped.
         */
        captureTimePriority.forEach { source ->
            captureTimeValueFor(
                nativeExifTime = nativeExifTime,
                watermarkTime = watermarkTime,
                mediaStoreTime = mediaStoreTime,
                fileCreatedTime = fileCreatedTime,
                fileModifiedTime = fileModifiedTime,
                sourceCreatedTime = sourceCreatedTime,
                source = source
            )?.let { return it }
        }
        /**
         * The fallback order also covers the file-created and media-source-created times, which
         * defaults() does not list, and it still resolves a time when the configured list is empty
         * or unrecognised. Each candidate is computed eagerly, but only the first non-null one is
         * used.
         */
        return sequenceOf(
            captureTimeValueFor(nativeExifTime, watermarkTime, mediaStoreTime, fileCreatedTime, fileModifiedTime, sourceCreatedTime, "EXIF_DATETIME_ORIGINAL"),
            captureTimeValueFor(nativeExifTime, watermarkTime, mediaStoreTime, fileCreatedTime, fileModifiedTime, sourceCreatedTime, "WATERMARK_CONFIRMED_TIME"),
            captureTimeValueFor(nativeExifTime, watermarkTime, mediaStoreTime, fileCreatedTime, fileModifiedTime, sourceCreatedTime, "MEDIASTORE_DATE_TAKEN"),
            captureTimeValueFor(nativeExifTime, watermarkTime, mediaStoreTime, fileCreatedTime, fileModifiedTime, sourceCreatedTime, "MEDIA_SOURCE_CREATED"),
            captureTimeValueFor(nativeExifTime, watermarkTime, mediaStoreTime, fileCreatedTime, fileModifiedTime, sourceCreatedTime, "FILE_CREATED"),
            captureTimeValueFor(nativeExifTime, watermarkTime, mediaStoreTime, fileCreatedTime, fileModifiedTime, sourceCreatedTime, "FILE_MODIFIED")
        ).filterNotNull().firstOrNull() ?: TimeChoice(0L, "UNKNOWN", false)
    }

    /**
     * Inputs that are empty or only whitespace count as absent. A value that is returned has been
     * trimmed.
     */
    fun resolveLocation(exifGps: String = "", watermarkLocation: String = "", ocrLocation: String = ""): LocationChoice {
        locationPriority.forEach { source ->
            locationValueFor(exifGps, watermarkLocation, ocrLocation, source)?.let { return it }
        }
        // OCR text is used only here or when a configured list names "OCR_LOCATION" explicitly.
        // defaults() does not name it, so OCR is reached only after the EXIF and watermark inputs
        // are both blank.
        return sequenceOf(
            locationValueFor(exifGps, watermarkLocation, ocrLocation, "EXIF_GPS"),
            locationValueFor(exifGps, watermarkLocation, ocrLocation, "WATERMARK_CONFIRMED_LOCATION"),
            locationValueFor(exifGps, watermarkLocation, ocrLocation, "OCR_LOCATION")
        ).filterNotNull().firstOrNull() ?: LocationChoice("", "NONE")
    }

    companion object {
        /**
         * "FILE_MODIFIED_TIME" is an alias, so a chosen value reports its source as
         * "FILE_MODIFIED".
         */
        fun defaults() = ImageMetadataRules(
            captureTimePriority = listOf("EXIF_DATETIME_ORIGINAL", "WATERMARK_CONFIRMED_TIME", "MEDIASTORE_DATE_TAKEN", "FILE_MODIFIED_TIME"),
            locationPriority = listOf("EXIF_GPS", "WATERMARK_MAPPED_GPS")
        )

        /**
         * A null object returns null rather than the defaults. A key that is absent falls back to
         * the matching default list on its own.
         */
        fun fromJson(json: JSONObject?): ImageMetadataRules? {
            json ?: return null
            val defaults = defaults()
            return ImageMetadataRules(
                captureTimePriority = json.stringList("captureTimePriority", defaults.captureTimePriority),
                locationPriority = json.stringList("locationPriority", defaults.locationPriority)
            )
        }

        private fun captureTimeValueFor(
            nativeExifTime: Long?,
            watermarkTime: Long?,
            mediaStoreTime: Long?,
            fileCreatedTime: Long?,
            fileModifiedTime: Long?,
            sourceCreatedTime: Long?,
            source: String
        ): TimeChoice? {
            // Each alias reports one canonical source name, so callers see the same label
            // whichever spelling was configured.
            return when (source.uppercase()) {
                "EXIF_DATETIME_ORIGINAL" -> nativeExifTime?.takeIf { it > 0L }?.let { TimeChoice(it, "EXIF_DATETIME_ORIGINAL", true) }
                "WATERMARK_CONFIRMED_TIME" -> watermarkTime?.takeIf { it > 0L }?.let { TimeChoice(it, "WATERMARK_CONFIRMED_TIME", true) }
                "MEDIASTORE_DATE_TAKEN" -> mediaStoreTime?.takeIf { it > 0L }?.let { TimeChoice(it, "MEDIASTORE_DATE_TAKEN", false) }
                "FILE_MODIFIED", "FILE_MODIFIED_TIME" -> fileModifiedTime?.takeIf { it > 0L }?.let { TimeChoice(it, "FILE_MODIFIED", false) }
                "FILE_CREATED", "FILE_CREATED_TIME" -> fileCreatedTime?.takeIf { it > 0L }?.let { TimeChoice(it, "FILE_CREATED", false) }
                "MEDIA_SOURCE_CREATED", "SOURCE_CREATED" -> sourceCreatedTime?.takeIf { it > 0L }?.let { TimeChoice(it, "MEDIA_SOURCE_CREATED", false) }
                else -> null
            }
        }

        private fun locationValueFor(
            exifGps: String,
            watermarkLocation: String,
            ocrLocation: String,
            source: String
        ): LocationChoice? {
            // All three watermark aliases report their source as "WATERMARK_MAPPED_GPS", including
            // the fallback's "WATERMARK_CONFIRMED_LOCATION".
            return when (source.uppercase()) {
                "EXIF_GPS", "MEDIASTORE_GPS" -> exifGps.trim().takeIf { it.isNotBlank() }?.let { LocationChoice(it, "EXIF_GPS") }
                "WATERMARK_CONFIRMED_LOCATION", "WATERMARK_MAPPED_GPS", "WATERMARK_LOCATION" -> watermarkLocation.trim().takeIf { it.isNotBlank() }?.let { LocationChoice(it, "WATERMARK_MAPPED_GPS") }
                "OCR_LOCATION" -> ocrLocation.trim().takeIf { it.isNotBlank() }?.let { LocationChoice(it, "OCR_LOCATION") }
                else -> null
            }
        }
    }
}
