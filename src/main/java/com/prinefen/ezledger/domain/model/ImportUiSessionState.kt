/*
 * Records whether import is active and which media kinds it shows.
 */
package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.MediaKind

data class ImportUiSessionState(
    val activated: Boolean = false,
    val visibleKinds: Set<MediaKind> = emptySet()
) {
    /**
     * Listed kinds stay hidden until activated is true.
     */
    fun isVisible(kind: MediaKind): Boolean = activated && kind in visibleKinds
}
