/*
 * Holds a single flag, recordOnly, for user correction rules.
 */
package com.prinefen.ezledger.rules

data class UserCorrectionRules(val recordOnly: Boolean)
