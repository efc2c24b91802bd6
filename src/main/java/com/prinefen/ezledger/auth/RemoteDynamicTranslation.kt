/*
 * Immutable record of five strings: key, namespace, businessCode, name and description.
 */
package com.prinefen.ezledger.auth

data class RemoteDynamicTranslation(
    val key: String,
    val namespace: String,
    val businessCode: String,
    val name: String,
    val description: String
)
