package com.prinefen.ezledger.data.local.entity

/**
 * File and EXIF facts of one media row; 0 and "" mean unknown, null coordinates mean no GPS.
 */
data class FileMetadataEntity(
    val mediaId: Long,
    val extension: String,
    val detectedMimeType: String,
    val sizeBytes: Long,
    val createdAt: Long,
    val modifiedAt: Long,
    val exifTakenAt: Long = 0L,
    val exifLatitude: Double? = null,
    val exifLongitude: Double? = null,
    val exifMake: String = "",
    val exifModel: String = "",
    val captureTimeSource: String = "UNKNOWN",
    val geoSource: String = "NONE",
    val pageCount: Int = 0,
    val sha256: String = "",
    val updatedAt: Long = 0L,
)
