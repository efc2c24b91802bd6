/*
 * Decides whether a journal source row refers to the given media file, using checksums when
 * present and size plus name or path otherwise.
 */
package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity

private class MediaFileMatcher(
    private val entity: MediaFileEntity,
) : (JournalSourceRow) -> Boolean {
    override fun invoke(candidate: JournalSourceRow): Boolean =
        if (entity.checksum.isNotBlank() && candidate.checksum.isNotBlank()) {
            // Case is ignored, so checksums differing only in letter case still match.
            entity.checksum.equals(candidate.checksum, ignoreCase = true)
        } else {
            // Used when either checksum is blank; equal sizes alone are not enough.
            entity.fileSize == candidate.fileSize &&
                (entity.originalDisplayName == candidate.sourceFileName ||
                    entity.originalRelativePath == candidate.sourcePath)
        }
}
