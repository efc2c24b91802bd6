/*
 * Holds two runtime settings with defaults: forceUserAuth false and generation 1.
 */
package com.prinefen.ezledger.auth

data class AppImportAuthRuntimeConfig(
    val forceUserAuth: Boolean = false,
    val generation: Long = 1L,
)
