/*
 * Three access states for a source, visible only within the module.
 */
package com.prinefen.ezledger.data.repository

internal enum class SourceAccessState {
    READABLE,
    MISSING,
    BLOCKED,
}
