package com.prinefen.ezledger.work

import com.prinefen.ezledger.data.repository.EzLedgerRepository

private suspend fun refreshExifWithTimeoutCompleted(
    repository: EzLedgerRepository,
    mediaId: Long
): Boolean {
    repository.refreshImageExifMetadata(mediaId, false)
    // True only means the refresh call returned; failures surface as exceptions instead.
    return true
}
