/*
 * Holds one classification outcome: candidate state, score, labels and reason, with the image
 * category left UNCLASSIFIED unless given.
 */
package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ImageCategory

data class ClassificationResult(
    val state: CandidateState,
    val score: Float,
    val labels: List<String>,
    val reason: String,
    val imageCategory: ImageCategory = ImageCategory.UNCLASSIFIED
)
