/*
 * Forwards every lifecycle event from the owner this observer is registered with to
 * MainActivity.onMainContentLifecycleEvent. It passes along the Compose effect scope, the
 * coroutine scope, the activity and the repository captured at construction. The all-files-access
 * flag is a mutable BooleanRef shared with the creator, so a value stored in it lasts across
 * events.
 */
package com.prinefen.ezledger

import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal class MainActivityLifecycleObserver(
    private val scope: DisposableEffectScope,
    private val allFilesAccessWasGranted: Ref.BooleanRef,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
    private val repository: EzLedgerRepository
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        MainActivity.onMainContentLifecycleEvent(scope, allFilesAccessWasGranted, coroutineScope, activity, repository, source, event)
    }
}
