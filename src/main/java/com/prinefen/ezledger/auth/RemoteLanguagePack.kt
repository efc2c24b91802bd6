/*
 * Immutable language pack holding a language code, an integer version and a map of strings.
 */
package com.prinefen.ezledger.auth

data class RemoteLanguagePack(
    val languageCode: String,
    val version: Int,
    val strings: Map<String, String>
)
