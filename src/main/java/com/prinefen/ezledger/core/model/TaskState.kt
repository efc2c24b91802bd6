/*
 * Status values for a task: waiting, running, or finished with success or failure.
 */
package com.prinefen.ezledger.core.model

enum class TaskState {
    PENDING,
    RUNNING,
    DONE,
    FAILED,
}
