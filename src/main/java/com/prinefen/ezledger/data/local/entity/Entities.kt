/*
 * Builds a random identifier: a UUID with dashes removed, upper-cased, after a TMP- prefix.
 */
package com.prinefen.ezledger.data.local.entity

import java.util.Locale
import java.util.UUID

fun newMediaFileUid(): String {
    return "TMP-${UUID.randomUUID().toString().replace("-", "").uppercase(Locale.US)}"
}
