package com.prinefen.ezledger.ui.screens.integrations

/**
 * Private to this file; data-class equality and hashing compare all three fields.
 */
private data class IntegrationItem(
    val shortName: String,
    val name: String,
    val descriptionKey: String,
)
