/*
 * Listens for content changes delivered on a Handler and turns each notification into a call to
 * scheduleIncrementalScan. That call receives the pending URI set, the fallback flag, the debounce
 * job holder, the scope and the last drain time, which are shared with IncrementalScanTask. Both
 * callbacks pass the same shared holders and differ only in the URI and delay they supply.
 */
package com.prinefen.ezledger

import android.database.ContentObserver
import android.net.Uri
import android.os.Handler

import java.util.LinkedHashSet

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class ScanTriggerObserver(
    private val pendingUris: LinkedHashSet<String>,
    private val fallbackRequested: Ref.BooleanRef,
    private val debounceJob: Ref.ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val lastFallbackScanAt: Ref.LongRef,
    private val activity: MainActivity,
    handler: Handler
) : ContentObserver(handler) {
    /**
     * This callback has no URI, so it passes null with an explicit 1500 ms delay.
     */
    override fun onChange(selfChange: Boolean) {
        scheduleIncrementalScan(
            pendingUris = pendingUris,
            fallbackRequested = fallbackRequested,
            debounceJob = debounceJob,
            scope = scope,
            lastFallbackScanAt = lastFallbackScanAt,
            activity = activity,
            changedUri = null,
            delayMs = 1500L
        )
    }

    /**
     * Forwards the changed URI, which may be null, and leaves delayMs at the function's default.
     */
    override fun onChange(selfChange: Boolean, uri: Uri?) {
        scheduleIncrementalScan(
            pendingUris = pendingUris,
            fallbackRequested = fallbackRequested,
            debounceJob = debounceJob,
            scope = scope,
            lastFallbackScanAt = lastFallbackScanAt,
            activity = activity,
            changedUri = uri
        )
    }
}
