package com.prinefen.ezledger.rules

import org.json.JSONObject

/**
 * Keys are trimmed and lowercased, values only trimmed. Pairs blank on either side are dropped,
 * and keys equal after lowercasing keep the last one read. If none survive, fallback is returned.
 */
internal fun JSONObject.stringMap(name: String, fallback: Map<String, String>): Map<String, String> {
    val nested = optJSONObject(name) ?: return fallback
    val values = linkedMapOf<String, String>()
    val keys = nested.keys()
    while (keys.hasNext()) {
        val rawKey = keys.next()
        val key = rawKey.trim().lowercase()
        val value = nested.optString(rawKey).trim()
        if (key.isNotBlank() && value.isNotBlank()) values[key] = value
    }
    return if (values.isEmpty()) fallback else values
}

/**
 * Unlike stringSet, case, order and duplicates are kept.
 */
internal fun JSONObject.stringList(name: String, fallback: List<String>): List<String> {
    val array = optJSONArray(name) ?: return fallback
    return (0 until array.length())
        .mapNotNull { index -> array.optString(index).trim().takeIf { it.isNotBlank() } }
        .ifEmpty { fallback }
}

/**
 * Example: ["DCIM", " dcim ", ""] gives {"dcim"}; an all-blank array gives fallback.
 */
internal fun JSONObject.stringSet(name: String, fallback: Set<String>, lowercase: Boolean = true): Set<String> {
    val array = optJSONArray(name) ?: return fallback
    return (0 until array.length())
        .mapNotNull { index ->
            val value = array.optString(index).trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            if (lowercase) value.lowercase() else value
        }
        .toSet()
        .ifEmpty { fallback }
}
