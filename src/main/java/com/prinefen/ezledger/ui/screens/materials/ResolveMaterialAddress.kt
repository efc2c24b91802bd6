/*
 * Passes the media id straight to the repository and returns the address string that
 * resolvedMaterialAddress produces.
 */
package com.prinefen.ezledger.ui.screens.materials

import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun resolveMaterialAddress(
    repository: EzLedgerRepository,
    mediaId: Long
): String = repository.resolvedMaterialAddress(mediaId)
