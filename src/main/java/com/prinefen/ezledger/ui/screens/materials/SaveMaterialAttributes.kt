/*
 * Gathers a material's form fields from Compose states and saves them through the repository in
 * one call, along with the media id, an already parsed value and a currency passed in directly.
 */
package com.prinefen.ezledger.ui.screens.materials

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.data.repository.EzLedgerRepository

private suspend fun saveMaterialAttributes(
    repository: EzLedgerRepository,
    mediaId: Long,
    parsed: Long,
    currency: String,
    materialTypeDelegate: State<MaterialType>,
    categoryCodesDelegate: MutableState<Set<String>>,
    projectDelegate: MutableState<String>,
    sellerDelegate: MutableState<String>,
    payeeDelegate: MutableState<String>,
    contactValuesDelegate: MutableState<Set<String>>,
    documentDateDelegate: MutableState<Long>,
    fileNameDelegate: MutableState<String>,
    noteDelegate: MutableState<String>,
) {
    // Each state is read once up front, so the save sees one snapshot of the form even though the
    // repository call suspends.
    val type = materialTypeDelegate.value
    // Sets become lists for the repository; the order follows the set's iteration order, and
    // duplicates cannot occur.
    val categories = categoryCodesDelegate.value.toList()
    val project = projectDelegate.value
    val seller = sellerDelegate.value
    val payee = payeeDelegate.value
    val contacts = contactValuesDelegate.value.toList()
    val documentDate = documentDateDelegate.value
    val fileName = fileNameDelegate.value
    val note = noteDelegate.value
    // Arguments are positional and several share the types String or List, so a swapped pair would
    // still compile.
    repository.saveMaterialAttributes(
        mediaId,
        type,
        parsed,
        currency,
        categories,
        project,
        seller,
        payee,
        contacts,
        documentDate,
        fileName,
        note,
    )
}
