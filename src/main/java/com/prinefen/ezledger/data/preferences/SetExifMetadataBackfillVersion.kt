/*
 * Records the given EXIF metadata backfill version, overwriting any previous version with no range
 * check.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setExifMetadataBackfillVersion(version: Int) { set(AppPreferences.Keys.EXIF_METADATA_BACKFILL_VERSION, version) }
