/*
 * Lists the actions that a function entry can trigger, and FunctionItem pairs each label key and
 * icon with one of them.
 */
package com.prinefen.ezledger.ui.screens.more

enum class FunctionAction {
    HISTORY, INTEGRATIONS, IMAGE, VIDEO, PDF, WORD, EXCEL, OCR_QUEUE, NEEDS_CONFIRMATION,
    RECENT, ASSOCIATION_PENDING, AUTO_CLASSIFY, SEARCH, MONTHLY_REPORT, QUICKBOOKS, EXPORT, PHONE_FILES,
    STATISTICS, NOTIFICATIONS, PROFILE, SETTINGS, TUTORIAL
}
