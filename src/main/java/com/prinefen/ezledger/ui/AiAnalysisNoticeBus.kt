/*
 * Signals once per process that an AI analysis has started. Only the first notifyStarted() call
 * wins the flag and emits an event; later calls do nothing.
 */
package com.prinefen.ezledger.ui

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object AiAnalysisNoticeBus {
    private val emittedForCurrentProcess = AtomicBoolean(false)
    private val mutableEvents = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val events: SharedFlow<Unit> = mutableEvents.asSharedFlow()

    fun notifyStarted() {
        if (emittedForCurrentProcess.compareAndSet(false, true)) {
            // With no subscriber, this event is dropped while the flag stays set.
            mutableEvents.tryEmit(Unit)
        }
    }
}
