package com.prinefen.ezledger.ui.screens.integrations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

/** The accounting systems receipts are mapped to (AccountingMappingWorker). */
private val integrations = listOf(
    IntegrationItem("QB", "QuickBooks", "integrations.accounting"),
    IntegrationItem("X", "Xero", "integrations.accounting"),
    IntegrationItem("ZB", "Zoho Books", "integrations.accounting"),
)

@Composable
fun IntegrationsScreen() {
    Column(Modifier.fillMaxSize().padding(15.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(I18n.t("features.integrations"), color = darkBrown, fontSize = 18.sp, fontWeight = FontWeight.Black)
        integrations.forEach { item ->
            Row {
                Text(item.shortName, Modifier.width(40.dp), color = brown, fontWeight = FontWeight.Bold)
                Column {
                    Text(item.name, color = darkBrown, fontWeight = FontWeight.Bold)
                    Text(I18n.t(item.descriptionKey, "name" to item.name), color = darkBrown, fontSize = 13.sp)
                }
            }
        }
    }
}
