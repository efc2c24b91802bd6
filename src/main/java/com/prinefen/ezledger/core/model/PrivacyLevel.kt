/*
 * Three plain constants; compareTo ranks NORMAL lowest and RESTRICTED highest by declaration.
 */
package com.prinefen.ezledger.core.model

enum class PrivacyLevel {
    NORMAL,
    SENSITIVE,
    RESTRICTED
}
