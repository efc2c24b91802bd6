/*
 * Pairs one MediaKind value with its Int count.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.MediaKind

data class MediaKindCount(
    val kind: MediaKind,
    val count: Int,
)
