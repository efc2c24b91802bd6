/*
 * Pairs each directory mode with a type string and a title key.
 */
package com.prinefen.ezledger.ui.screens.projects

enum class DirectoryMode(val optionType: String, val titleKey: String) {
    PROJECT("PROJECT", "project.title"),
    CUSTOMER("CUSTOMER", "project.customers")
}
