/*
 * Reads an image's capture time, GPS position and camera make and model by combining its EXIF tags
 * with MediaStore columns. extract parses the URI and reads EXIF from a file path or a content
 * stream. For content streams it first tries the original, location-bearing URI from
 * originalUriIfAllowed. It then queries MediaStore for content URIs only and merges the two
 * results field by field, with EXIF values taking precedence. Parse, I/O and query failures are
 * caught and become a default ImageExifMetadata() rather than exceptions, and all work runs on
 * Dispatchers.IO.
 */
package com.prinefen.ezledger.domain.metadata

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageExifMetadataExtractor(
    private val context: Context
) {
    /**
     * Each field is merged on its own. For example, EXIF with a time but no GPS, plus MediaStore
     * coordinates on API 28 or lower, gives the EXIF takenAt, MediaStore latitude and longitude,
     * "EXIF_DATETIME_ORIGINAL" and "MEDIASTORE_GPS". Make and model come only from EXIF.
     */
    suspend fun extract(uriString: String): ImageExifMetadata = withContext(Dispatchers.IO) {
        val uri = runCatching { Uri.parse(uriString) }.getOrNull() ?: return@withContext ImageExifMetadata()
        val fromExif = runCatching {
            when (uri.scheme?.lowercase(Locale.US)) {
                "file" -> uri.path?.let { path ->
                    FileInputStream(File(path)).use { ExifInterface(it).read() }
                } ?: ImageExifMetadata()
                else -> originalUriIfAllowed(uri).let { targetUri ->
                    // Fall back to the plain URI when the original one can't be opened or read
                    runCatching {
                        // This inner runCatching keeps an exception from the original URI away
                        // from the outer one, which would otherwise skip the retry on the plain
                        // URI.
                        context.contentResolver.openInputStream(targetUri)?.use { ExifInterface(it).read() }
                    }.getOrNull()
                        ?: context.contentResolver.openInputStream(uri)?.use { ExifInterface(it).read() }
                        ?: ImageExifMetadata()
                }
            }
        }.getOrDefault(ImageExifMetadata())
        // File URIs get no MediaStore lookup, so their result rests on EXIF alone.
        val fromStore = if (uri.scheme == "content") readMediaStore(uri) else ImageExifMetadata()
        ImageExifMetadata(
            takenAt = fromExif.takenAt.takeIf { it > 0L } ?: fromStore.takenAt,
            latitude = fromExif.latitude ?: fromStore.latitude,
            longitude = fromExif.longitude ?: fromStore.longitude,
            make = fromExif.make,
            model = fromExif.model,
            captureTimeSource = when {
                // This label is used whenever firstExifDate matched any of its three tags, because
                // it does not report which tag parsed.
                fromExif.takenAt > 0L -> "EXIF_DATETIME_ORIGINAL"
                fromStore.takenAt > 0L -> "MEDIASTORE_DATE_TAKEN"
                else -> "UNKNOWN"
            },
            geoSource = when {
                fromExif.latitude != null && fromExif.longitude != null -> "EXIF_GPS"
                fromStore.latitude != null && fromStore.longitude != null -> "MEDIASTORE_GPS"
                else -> "NONE"
            }
        )
    }

    /**
     * Location tags in content streams are redacted from API 29 on unless the URI is marked with
     * setRequireOriginal, which needs ACCESS_MEDIA_LOCATION. Without that permission, or if the
     * call throws, the URI is returned unchanged.
     */
    private fun originalUriIfAllowed(uri: Uri): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || uri.scheme != "content") return uri
        return if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            runCatching { MediaStore.setRequireOriginal(uri) }.getOrDefault(uri)
        } else {
            uri
        }
    }

    /**
     * getLatLong fills the array as latitude then longitude and returns false when GPS tags are
     * absent. Missing make or model tags become empty strings, trimmed and capped at 80
     * characters.
     */
    private fun ExifInterface.read(): ImageExifMetadata {
        val latLong = FloatArray(2)
        val hasLocation = runCatching { getLatLong(latLong) }.getOrDefault(false)
        val takenAt = firstExifDate(
            getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL),
            getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED),
            getAttribute(ExifInterface.TAG_DATETIME)
        )
        val make = getAttribute(ExifInterface.TAG_MAKE).orEmpty().trim().take(80)
        val model = getAttribute(ExifInterface.TAG_MODEL).orEmpty().trim().take(80)
        return ImageExifMetadata(
            takenAt = takenAt,
            latitude = if (hasLocation) latLong[0].toDouble() else null,
            longitude = if (hasLocation) latLong[1].toDouble() else null,
            make = make,
            model = model,
            captureTimeSource = if (takenAt > 0L) "EXIF_DATETIME_ORIGINAL" else "UNKNOWN",
            geoSource = if (hasLocation) "EXIF_GPS" else "NONE"
        )
    }

    private fun readMediaStore(uri: Uri): ImageExifMetadata {
        // The location columns are queried only on API 28 and below; newer versions request just
        // DATE_TAKEN.
        val legacyLocationColumns = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE)
        } else emptyArray()
        val projection = arrayOf(MediaStore.Images.ImageColumns.DATE_TAKEN) + legacyLocationColumns
        return runCatching {
            // An empty cursor returns straight out of readMediaStore; the inline use still closes
            // the cursor on that path.
            context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (!cursor.moveToFirst()) return ImageExifMetadata()
                val takenAt = cursor.longColumn(MediaStore.Images.ImageColumns.DATE_TAKEN)
                val latitude = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    cursor.doubleColumn(MediaStore.Images.ImageColumns.LATITUDE)
                } else null
                val longitude = if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                    cursor.doubleColumn(MediaStore.Images.ImageColumns.LONGITUDE)
                } else null
                ImageExifMetadata(
                    takenAt = takenAt,
                    latitude = latitude,
                    longitude = longitude,
                    captureTimeSource = if (takenAt > 0L) "MEDIASTORE_DATE_TAKEN" else "UNKNOWN",
                    geoSource = if (latitude != null && longitude != null) "MEDIASTORE_GPS" else "NONE"
                )
            } ?: ImageExifMetadata()
        }.getOrDefault(ImageExifMetadata())
    }

    /**
     * A missing column or SQL NULL gives 0, which the callers read as "no capture time".
     */
    private fun Cursor.longColumn(name: String): Long {
        val index = getColumnIndex(name).takeIf { it >= 0 } ?: return 0L
        return if (isNull(index)) 0L else getLong(index)
    }

    /**
     * A missing column or NULL value gives null, so geoSource stays "NONE".
     */
    private fun Cursor.doubleColumn(name: String): Double? {
        val index = getColumnIndex(name).takeIf { it >= 0 } ?: return null
        return if (isNull(index)) null else getDouble(index)
    }

    /**
     * Each string is tried in order, and the first one that strictly parses to a positive
     * millisecond value wins. For example, a blank DateTimeOriginal and a malformed
     * DateTimeDigitized fall through to DateTime. Parsing uses the device's default time zone, and
     * lenient off rejects values such as month 13.
     */
    private fun firstExifDate(vararg values: String?): Long {
        values.firstNotNullOfOrNull { value ->
            value?.trim()?.takeIf { it.isNotBlank() }?.let { text ->
                runCatching {
                    SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US)
                        .apply { isLenient = false }
                        .parse(text)
                        ?.time
                }.getOrNull()?.takeIf { it > 0L }
            }
        }?.let { return it }
        // 0 means none of the tags held a usable date.
        return 0L
    }
}
