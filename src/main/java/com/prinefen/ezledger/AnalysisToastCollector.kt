/*
 * Acts as a flow collector that, for each emitted signal, shows a localized long toast centered on
 * screen and cancels it three seconds later.
 */
package com.prinefen.ezledger

import android.view.Gravity
import android.widget.Toast

import com.prinefen.ezledger.core.i18n.I18n

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class AnalysisToastCollector(
    private val activity: MainActivity
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        val toast = Toast.makeText(activity, I18n.t("ai.analysis.running"), Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
        // Because emit suspends here, the next emission is handled only after this toast is
        // cancelled.
        delay(3000)
        toast.cancel()
    }
}
