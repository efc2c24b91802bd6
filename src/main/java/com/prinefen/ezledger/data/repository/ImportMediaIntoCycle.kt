/*
 * Records media as imported into a scan session, adds to its imported count and updates new badges
 * on the matching receipts: set if the session is the newest imported one, cleared otherwise.
 */
package com.prinefen.ezledger.data.repository

suspend fun EzLedgerRepository.importMediaIntoCycle(
    mediaIds: List<Long>,
    sessionId: Long,
    now: Long,
): Int {
    val ids = mediaIds.distinct()
    if (ids.isEmpty()) return 0
    val session = scanDao.getById(sessionId) ?: return 0
    val latest = scanDao.getLatestImported()
    // The session counts as newer unless another imported session started later (ties broken by id).
    val newerSession = latest == null ||
        latest.id == sessionId ||
        session.startedAt > latest.startedAt ||
        (session.startedAt == latest.startedAt && session.id > latest.id)

    // The session's first import, if newest, clears prior badges to start a fresh cycle.
    if (session.importedCount == 0 && newerSession) {
        receiptDao.clearAllActiveNewBadges(now)
    }

    var changed = 0
    // Ids go 400 per DAO call; the summed row count gates the later updates.
    ids.chunked(400).forEach { chunk ->
        changed += mediaDao.markImportedByIds(chunk, now, sessionId)
    }
    if (changed > 0) {
        scanDao.incrementImportedCount(sessionId, changed)
        ids.chunked(400).forEach { chunk ->
            if (newerSession) {
                receiptDao.activateNewBadgesForMediaIds(chunk)
            } else {
                receiptDao.clearNewBadgesForMediaIds(chunk, now)
            }
        }
    }
    return changed
}
