/*
 * Seven plain constants; ordinal and compareTo follow this declaration order.
 */
package com.prinefen.ezledger.core.model

enum class MonetaryQueueMode {
    ALL,
    PROCESSING,
    REVIEW,
    RECEIPT,
    WAITING_ASSOCIATION,
    LINKED,
    DUPLICATE,
}
