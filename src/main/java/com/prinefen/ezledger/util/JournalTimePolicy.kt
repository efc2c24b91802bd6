/*
 * Chooses one journal time for an item by checking candidate times in a fixed priority and
 * returning the first positive one, labelled with its source. Whether the item is physical only
 * changes the order of the middle candidates. Zero or negative values count as missing.
 */
package com.prinefen.ezledger.util

/**
 * Picks the journal time of an item from its available time evidence,
 * in a fixed order of priority.
 */
object JournalTimePolicy {
    /**
     * trustedClock is true only when the time came from capture metadata.
     */
    data class Evidence(val at: Long, val source: String, val trustedClock: Boolean)

    fun resolve(
        physical: Boolean,
        userTime: Long,
        exifTime: Long,
        mediaTime: Long,
        fileCreated: Long,
        fileModified: Long,
        pipelineTime: Long,
        discovered: Long,
        documentTime: Long,
        receiptTime: Long,
    ): Evidence {
        /**
         * A user-confirmed time wins for every item, physical or not.
         */
        userTime.takeIf { it > 0L }?.let { return Evidence(it, "USER_CONFIRMED_DATE", false) }
        if (physical) {
            exifTime.takeIf { it > 0L }?.let { return Evidence(it, "CAPTURE_METADATA", true) }
            mediaTime.takeIf { it > 0L }?.let { return Evidence(it, "MEDIA_SOURCE_CREATED", false) }
        } else {
            // Non-physical items prefer document, receipt and source dates over capture data.
            documentTime.takeIf { it > 0L }?.let { return Evidence(it, "DOCUMENT_DATE", false) }
            receiptTime.takeIf { it > 0L }?.let { return Evidence(it, "RECEIPT_DATE", false) }
            pipelineTime.takeIf { it > 0L }?.let { return Evidence(it, "SOURCE_DATE", false) }
            // For example, a non-physical item with no document or receipt time but pipelineTime 5
            // returns SOURCE_DATE here.
            exifTime.takeIf { it > 0L }?.let { return Evidence(it, "CAPTURE_METADATA", true) }
            mediaTime.takeIf { it > 0L }?.let { return Evidence(it, "MEDIA_SOURCE_CREATED", false) }
        }
        fileCreated.takeIf { it > 0L }?.let { return Evidence(it, "FILE_CREATED", false) }
        fileModified.takeIf { it > 0L }?.let { return Evidence(it, "FILE_MODIFIED", false) }
        /**
         * Only physical items reach this check with a positive pipelineTime, since non-physical
         * ones already returned it.
         */
        pipelineTime.takeIf { it > 0L }?.let { return Evidence(it, "SOURCE_DATE", false) }
        discovered.takeIf { it > 0L }?.let { return Evidence(it, "DISCOVERED_FALLBACK", false) }
        /**
         * When every input is zero or negative, the result is time 0 labelled UNKNOWN.
         */
        return Evidence(0L, "UNKNOWN", false)
    }
}
