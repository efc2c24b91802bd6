/*
 * Identifies one task lease by queue name, numeric id and token.
 */
package com.prinefen.ezledger.data.local

data class TaskLeaseRef(
    val queue: String,
    val id: Long,
    val token: String
)
