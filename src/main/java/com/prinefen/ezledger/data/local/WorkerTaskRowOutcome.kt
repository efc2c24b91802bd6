package com.prinefen.ezledger.data.local

/** Committed-or-not accounting for one claimed durable row. */
enum class WorkerTaskRowOutcome(val countsAsProcessed: Boolean) {
    COMPLETED(true),
    /**
     * Counts as processed like COMPLETED; only RETRY and DEFERRED do not.
     */
    TERMINAL_FAILURE(true),
    RETRY(false),
    DEFERRED(false),
}
