/*
 * Defines three fixed constants, PASSWORD, CODE and REGISTER, naming account modes.
 */
package com.prinefen.ezledger.ui.screens.account

enum class AccountMode {
    PASSWORD,
    CODE,
    REGISTER
}
