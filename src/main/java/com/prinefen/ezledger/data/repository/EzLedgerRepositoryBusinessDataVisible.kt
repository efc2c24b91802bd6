/*
 * Decides whether an archive owner's business data may be shown: a logged-in user sees only their
 * own listed archive, a guest only owner ids at or below zero.
 */
package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.data.preferences.UserSettings

internal suspend fun businessDataVisible(
    session: AppAuthSession,
    archiveOwnerIds: Set<Long>,
    archiveOwnerId: Long,
    settings: UserSettings
): Boolean {
    return if (session.isLoggedIn) {
        session.user.id == archiveOwnerId && archiveOwnerId in archiveOwnerIds
    } else {
        archiveOwnerId <= 0L
    }
}
