/*
 * Imports the given URIs, then queues classification work and shows a toast with the imported
 * count.
 */
package com.prinefen.ezledger

import android.net.Uri
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.work.WorkScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.importUrisAndReport(
    repository: EzLedgerRepository,
    uris: List<Uri>
) {
    val count = repository.importUris(uris, false)
    // A zero or negative count skips both the classification work and the toast.
    if (count <= 0) return
    withContext(Dispatchers.Default) {
        WorkScheduler.enqueueClassification(this@importUrisAndReport)
    }
    showCenteredToast(I18n.t("import.files_queued", "count" to count), 0)
}
