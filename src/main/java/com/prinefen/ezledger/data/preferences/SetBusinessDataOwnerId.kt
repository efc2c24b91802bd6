/*
 * Stores a positive user id as the business data owner; zero or a negative id removes the key
 * instead of storing it.
 */
package com.prinefen.ezledger.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBusinessDataOwnerId(userId: Long) { if (userId > 0L) set(AppPreferences.Keys.BUSINESS_DATA_OWNER_ID, userId) else remove(AppPreferences.Keys.BUSINESS_DATA_OWNER_ID) }
