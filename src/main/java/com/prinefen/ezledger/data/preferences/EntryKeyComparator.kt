/*
 * Orders map entries that have Long keys by ascending key and ignores their values.
 */
package com.prinefen.ezledger.data.preferences

internal val entryKeyComparator: Comparator<Map.Entry<Long, *>> = compareBy { it.key }
