/*
 * Outcome of text parsing for an item, including cases where parsing is not needed or unsupported.
 */
package com.prinefen.ezledger.core.model

enum class TextParseState {
    NOT_REQUIRED,
    PENDING,
    RUNNING,
    SUCCESS,
    PARTIAL,
    UNSUPPORTED,
    FAILED
}
