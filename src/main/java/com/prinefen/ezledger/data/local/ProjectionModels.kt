package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.MediaKind

/**
 * Whether this source is shown as a photo in the journal. Camera photos still awaiting
 * semantic analysis are only shown when [showPendingCameraPhotos] is set.
 */
fun JournalSourceRow.isJournalPhotoVisible(showPendingCameraPhotos: Boolean): Boolean {
    // Duplicates pending review or discarded are always hidden; a null duplicate state is not
    // excluded here.
    if (duplicateState?.name in setOf("PENDING_REVIEW", "DISCARDED")) return false
    return when (materialType) {
        "SCREENSHOT" -> !semanticAnalysisPending
        "PHOTO" -> when {
            !semanticAnalysisPending -> true
            // Pending camera photos appear only when enabled and lacking both verified and likely
            // timestamp watermarks.
            !showPendingCameraPhotos -> false
            else -> kind == MediaKind.IMAGE
                && pipelineSourceType == "CAMERA_PHOTO"
                && !watermarkVerified
                && !timestampWatermarkLikely
        }
        else -> false
    }
}
