/*
 * Five plain constants with no data; ordinal order follows this declaration.
 */
package com.prinefen.ezledger.core.model

enum class OcrState {
    NOT_REQUIRED,
    PENDING,
    RUNNING,
    SUCCESS,
    FAILED
}
