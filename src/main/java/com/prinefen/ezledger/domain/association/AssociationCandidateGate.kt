package com.prinefen.ezledger.domain.association

import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory

/** Decides whether a photo may be weighed as evidence for a receipt at all; reason names the refusal. */
object AssociationCandidateGate {
    data class Decision(val allowed: Boolean, val reason: String)

    fun decide(candidate: AssociationCandidateContext): Decision = when {
        candidate.media.isDeleted -> Decision(false, "DELETED")
        candidate.imageCategory == ImageCategory.SCREENSHOT -> Decision(false, "SCREENSHOT")
        candidate.duplicateState == DuplicateState.DISCARDED -> Decision(false, "DUPLICATE_DISCARDED")
        else -> Decision(true, "OK")
    }
}
