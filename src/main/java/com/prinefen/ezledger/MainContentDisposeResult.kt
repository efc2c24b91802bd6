/*
 * Releases a Compose effect's resources on disposal by cancelling the debounce job, dropping
 * pending URIs, and detaching the lifecycle and content observers.
 */
package com.prinefen.ezledger

import android.content.ContentResolver
import android.database.ContentObserver
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class MainContentDisposeResult(
    private val debounceJob: Ref.ObjectRef<Job?>,
    private val pendingUris: LinkedHashSet<*>,
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val effectScope: DisposableEffectScope,
    private val resolver: ContentResolver,
    private val observer: ContentObserver
) : DisposableEffectResult {
    override fun dispose() {
        // The job slot holds null when no debounce is pending, and the safe call skips it.
        debounceJob.element?.cancel()
        pendingUris.clear()
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // Any exception from unregistering is caught and discarded, so dispose does not throw
        // here.
        effectScope.runCatching { resolver.unregisterContentObserver(observer) }
    }
}
