package com.prinefen.ezledger.ui.screens.integrations

/**
 * Data-class equality and hashing compare all three fields.
 */
internal data class IntegrationItem(
    val shortName: String,
    val name: String,
    val descriptionKey: String,
)
