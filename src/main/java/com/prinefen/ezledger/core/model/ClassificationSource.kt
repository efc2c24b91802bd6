/*
 * shouldBeManual treats AI or USER, matched by name without regard to case, as already resolved.
 */
package com.prinefen.ezledger.core.model

enum class ClassificationSource { LOCAL_RULE, AI, USER }
