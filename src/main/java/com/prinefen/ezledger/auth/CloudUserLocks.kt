/*
 * Holds four lock flags, all off by default, and turns the ones that are set into upper-case
 * names.
 */
package com.prinefen.ezledger.auth

data class CloudUserLocks(
    val type: Boolean = false,
    val fields: Boolean = false,
    val classification: Boolean = false,
    val association: Boolean = false
) {
    /**
     * Names come out in declaration order, e.g. type and association set gives ["TYPE",
     * "ASSOCIATION"]; with no flags set it returns an empty list.
     */
    fun toNames(): List<String> = buildList {
        if (type) add("TYPE")
        if (fields) add("FIELDS")
        if (classification) add("CLASSIFICATION")
        if (association) add("ASSOCIATION")
    }
}
