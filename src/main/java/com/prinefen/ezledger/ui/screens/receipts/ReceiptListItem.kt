/*
 * Draws one receipt filter chip inside a lazy list, using the filter at the given index. The chip
 * is brown with white text when its code matches the selected filter, and white with a light
 * border otherwise. A click either runs the category callback or, for a different filter, writes
 * the shared selection, semantic flag and page state, which the caller owns and reads elsewhere.
 */
package com.prinefen.ezledger.ui.screens.receipts

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
internal fun LazyItemScope.ReceiptListItem(
    items: List<ReceiptFilter>,
    index: Int,
    onCategory: () -> Unit,
    selectedFilter: MutableState<String>,
    semanticActive: MutableState<Boolean>,
    currentPage: MutableState<Int>,
) {
    val filter = items[index]
    // A category-opening chip is highlighted only if its own code equals the selected value, since
    // the click never selects it.
    val active = selectedFilter.value == filter.code
    Surface(
        modifier = Modifier.clickable {
            // Category chips open the category picker; other chips switch the filter and reset paging
            if (filter.opensCategory) {
                onCategory()
            } else if (selectedFilter.value != filter.code) {
                // Tapping the chip that is already selected does nothing, so the semantic flag and
                // current page survive a repeat tap.
                selectedFilter.value = filter.code
                semanticActive.value = false
                currentPage.value = 1
            }
        },
        shape = RoundedCornerShape(24.dp),
        color = if (active) brown else Color.White,
        border = BorderStroke(1.dp, if (active) brown else Color(0xFFE9DED3)),
    ) {
        Text(
            text = I18n.t(filter.labelKey),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            color = if (active) Color.White else darkBrown,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
