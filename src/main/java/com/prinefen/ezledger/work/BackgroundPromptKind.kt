/*
 * Tells a background worker which configured notification message to show.
 */
package com.prinefen.ezledger.work

enum class BackgroundPromptKind {
    LOCAL,
    SERVER_AI
}
