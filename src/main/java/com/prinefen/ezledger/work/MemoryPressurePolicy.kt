/*
 * Returns claim counts for the classification, OCR and association stages based on device state.
 * Each public method first checks memory through ActivityManager and returns 1 when memory is low.
 * Otherwise it reads the current rule configuration and picks that stage's interactive or
 * screen-off value, depending on whether PowerManager reports the device as interactive.
 */
package com.prinefen.ezledger.work

import android.app.ActivityManager
import android.content.Context
import android.os.PowerManager
import com.prinefen.ezledger.rules.EzLedgerRuleConfig

object MemoryPressurePolicy {
    private fun lowMemory(
        context: Context,
    ): Boolean {
        // If no ActivityManager is available, the device is treated as not low on memory, so the
        // configured values apply.
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        // Treat less than 1/12 of total memory available as low memory.
        return info.lowMemory || (info.totalMem > 0L && info.availMem < info.totalMem / 12L)
    }

    private fun interactive(
        context: Context,
    ): Boolean {
        val manager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // If PowerManager is unavailable, the device is assumed interactive, so the interactive
        // claim is chosen.
        return manager?.isInteractive ?: true
    }

    fun classificationClaim(
        context: Context,
    ): Int {
        // Low memory overrides configuration and forces a claim of 1 regardless of screen state;
        // the same order holds in all three methods.
        if (lowMemory(context)) return 1
        val performance = EzLedgerRuleConfig.current().performance
        return if (interactive(context)) performance.classificationClaimInteractive else performance.classificationClaimScreenOff
    }

    fun ocrClaim(
        context: Context,
    ): Int {
        if (lowMemory(context)) return 1
        val performance = EzLedgerRuleConfig.current().performance
        return if (interactive(context)) performance.ocrClaimInteractive else performance.ocrClaimScreenOff
    }

    fun associationClaim(
        context: Context,
    ): Int {
        if (lowMemory(context)) return 1
        val performance = EzLedgerRuleConfig.current().performance
        return if (interactive(context)) performance.associationClaimInteractive else performance.associationClaimScreenOff
    }
}
