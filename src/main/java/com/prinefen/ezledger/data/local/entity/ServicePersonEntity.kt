/*
 * Holds one service person: display name, optional contact option, active flag and timestamps,
 * with id defaulting to zero.
 */
package com.prinefen.ezledger.data.local.entity

data class ServicePersonEntity(
    val id: Long = 0,
    val displayName: String,
    val contactOptionId: Long? = null,
    val externalContactRef: String = "",
    val active: Boolean = true,
    val createdAt: Long,
    val updatedAt: Long
)
