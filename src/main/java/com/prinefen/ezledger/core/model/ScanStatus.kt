/*
 * Three plain constants with no data; ordinal order follows this declaration.
 */
package com.prinefen.ezledger.core.model

enum class ScanStatus {
    RUNNING,
    COMPLETED,
    FAILED
}
