/*
 * Scanned media items together with a flag that marks whether the list is complete.
 */
package com.prinefen.ezledger.data.scanner

import com.prinefen.ezledger.domain.model.ScannedMedia

data class MediaScanSnapshot(
    val items: List<ScannedMedia>,
    val complete: Boolean,
)
