/*
 * Holds the version, release date and download details of an app update.
 */
package com.prinefen.ezledger.data.update

data class AppUpdateInfo(
    val version: String,
    val releaseDate: String,
    val apkUrl: String,
    val fileName: String,
    val updatedAt: String = ""
)
