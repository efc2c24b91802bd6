package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.auth.ReceiptSearchCriteria
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.ReceiptSearchInterpretation
import com.prinefen.ezledger.ui.theme.darkBrown
import com.prinefen.ezledger.util.formatMoney
import com.prinefen.ezledger.util.formatDate
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

private const val RECEIPT_PAGE_SIZE = 20

private val receiptFilters = listOf(
    ReceiptFilter("ALL", "import.base_all"),
    ReceiptFilter("NEEDS_CONFIRMATION", "receipt.filter.pending"),
    ReceiptFilter("COMPLETED", "receipt.filter.completed"),
    ReceiptFilter("CATEGORY", "receipt.filter.category", opensCategory = true),
)

/** The receipt list: filter chips, a search read locally (then by the AI parser when it is on), and pages. */
@Composable
fun ReceiptsScreen(repository: EzLedgerRepository, onOpenReceipt: (Long) -> Unit, onOpenCategories: () -> Unit, initialQuery: String = "", initialFilter: String = "ALL") {
    val scope = rememberCoroutineScope()
    val selectedFilter = remember { mutableStateOf(initialFilter) }
    val semanticActive = remember { mutableStateOf(false) }
    val currentPage = remember { mutableStateOf(1) }
    val query = remember { mutableStateOf(initialQuery) }
    val criteria = remember { mutableStateOf<ReceiptSearchCriteria?>(null) }
    val rows = remember { mutableStateOf<List<ReceiptListRow>>(emptyList()) }
    // The list follows the receipt table while it is open, as Home's counts follow theirs.
    LaunchedEffect(selectedFilter.value, semanticActive.value, criteria.value, currentPage.value) {
        repository.database.invalidationTracker.createFlow("receipt").collectLatest {
            rows.value = repository.receiptListRows(
                selectedFilter.value, criteria.value.takeIf { semanticActive.value }, currentPage.value, RECEIPT_PAGE_SIZE
            )
        }
    }
    val search = {
        scope.launch {
            criteria.value = ReceiptSearchInterpretation(repository, query.value).interpret()
            semanticActive.value = query.value.isNotBlank()
            currentPage.value = 1
        }
    }
    // A search handed in from Home runs at once.
    LaunchedEffect(initialQuery) { if (initialQuery.isNotBlank()) search() }
    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
            OutlinedTextField(query.value, { query.value = it }, Modifier.weight(1f), label = { Text(I18n.t("receipt.search")) }, singleLine = true)
            TextButton(onClick = { search() }) { Text(I18n.t("receipt.search_action")) }
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            items(receiptFilters.size) { index ->
                ReceiptListItem(receiptFilters, index, onOpenCategories, selectedFilter, semanticActive, currentPage)
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            items(rows.value, key = { it.receipt.id }) { row ->
                Row(Modifier.fillMaxWidth().clickable { onOpenReceipt(row.receipt.id) }.padding(vertical = 10.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(row.receipt.vendor.ifBlank { row.media.displayName }, color = darkBrown, fontWeight = FontWeight.Bold)
                        Text(formatDate(row.receipt.receiptDate))
                    }
                    Text(formatMoney(row.receipt.amountMinor, row.receipt.currency))
                }
                HorizontalDivider()
            }
        }
        Row {
            TextButton(onClick = { currentPage.value-- }, enabled = currentPage.value > 1) { Text(I18n.t("common.previous_page")) }
            Text("${currentPage.value}", Modifier.padding(12.dp))
            TextButton(onClick = { currentPage.value++ }, enabled = rows.value.size == RECEIPT_PAGE_SIZE) { Text(I18n.t("common.next_page")) }
        }
    }
}
