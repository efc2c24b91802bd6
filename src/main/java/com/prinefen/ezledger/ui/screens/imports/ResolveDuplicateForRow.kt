/*
 * Chooses the repository call by media kind: IMAGE rows use resolveDuplicate and every other kind
 * uses resolveFileDuplicate. The media id and keepOnlyThis are passed through unchanged.
 */
package com.prinefen.ezledger.ui.screens.imports

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun resolveDuplicateForRow(
    row: ImportItemRow,
    repository: EzLedgerRepository,
    mediaId: Long,
    keepOnlyThis: Boolean
) {
    if (row.media.kind == MediaKind.IMAGE) {
        repository.resolveDuplicate(mediaId, keepOnlyThis)
    } else {
        repository.resolveFileDuplicate(mediaId, keepOnlyThis)
    }
}
