/*
 * Invokes the given suspending action once, letting any exception propagate unchanged.
 */
package com.prinefen.ezledger.ui.screens.account

internal suspend fun runAppLoginAction(
    action: suspend () -> Unit,
) {
    action()
}
