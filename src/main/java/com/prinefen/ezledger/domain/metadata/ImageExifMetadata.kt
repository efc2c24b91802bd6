/*
 * Holds optional EXIF capture time, location and camera data, whose defaults mark each field as
 * absent, and reports whether any of it is usable.
 */
package com.prinefen.ezledger.domain.metadata

data class ImageExifMetadata(
	val takenAt: Long = 0L,
	val latitude: Double? = null,
	val longitude: Double? = null,
	val make: String = "",
	val model: String = "",
	val captureTimeSource: String = "UNKNOWN",
	val geoSource: String = "NONE",
) {
	/**
	 * True when any single field is set, with takenAt counting only above zero and coordinates
	 * only as a pair, so a latitude of 48.1 with a null longitude and other defaults gives false.
	 */
	val hasUsefulData: Boolean
		get() = takenAt > 0L || (latitude != null && longitude != null) || make.isNotBlank() || model.isNotBlank()
}
