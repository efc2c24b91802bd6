package com.prinefen.ezledger.data.repository

/**
 * Registers already-imported media with the scan session. If the session is the current
 * cycle their NEW badges are activated, otherwise they are cleared.
 */
suspend fun EzLedgerRepository.registerAlreadyImportedCycle(
    mediaIds: List<Long>,
    sessionId: Long,
    now: Long
): Int {
    // Deduplicated so the imported count and the return value count each media once.
    val ids = mediaIds.distinct()
    if (ids.isEmpty()) return 0
    val startedSession = scanDao.getById(sessionId) ?: return 0
    val latestSession = scanDao.getLatestImported()
    // Ties on startedAt go to the higher id, so exactly one session ranks newest.
    val currentBatch = latestSession == null ||
        latestSession.id == sessionId ||
        startedSession.startedAt > latestSession.startedAt ||
        (startedSession.startedAt == latestSession.startedAt && startedSession.id > latestSession.id)
    // Starting a new current NEW-cycle; clear previous active badges first.
    if (startedSession.importedCount == 0 && currentBatch) {
        receiptDao.clearAllActiveNewBadges(now)
    }
    scanDao.incrementImportedCount(sessionId, ids.size)
    // 1000 ids run as chunks of 400, 400, 200.
    ids.chunked(400).forEach { chunk ->
        if (currentBatch) {
            receiptDao.activateNewBadgesForMediaIds(chunk)
        } else {
            receiptDao.clearNewBadgesForMediaIds(chunk, now)
        }
    }
    return ids.size
}
