/*
 * Pairs an ImageCategory value with an Int count of matching items.
 */
package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.ImageCategory

data class ImageCategoryCount(
    val imageCategory: ImageCategory,
    val count: Int,
)
