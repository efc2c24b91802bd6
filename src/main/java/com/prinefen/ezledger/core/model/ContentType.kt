/*
 * Coarse content kinds; only RECEIPT marks a strong ledger candidate in ManualReviewPolicy.
 */
package com.prinefen.ezledger.core.model

enum class ContentType { RECEIPT, PHOTO, VIDEO, DOCUMENT, UNKNOWN }
