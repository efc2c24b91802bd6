/*
 * Draws a sideways-scrolling page bar with previous and next chips, a short run of page-number
 * chips, and a number field with a go chip for jumping to a typed page. PaginationControls works
 * out which page numbers to show and keeps the typed text as local state. Every tap reports a
 * 1-based page through onPage. The caller owns the current page and passes it back in. PageChip
 * gives every button the same look and decides how disabled and selected chips are coloured.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
fun PaginationControls(currentPage: Int, totalPages: Int, onPage: (Int) -> Unit) {
    // With zero or one page nothing is drawn at all, not even the number field.
    if (totalPages <= 1) return
    // Holds the first page, the last page and the pages beside the current one that fall in range,
    // with duplicates removed and the list sorted; for page 5 of 10 this gives 1, 4, 5, 6, 10, and
    // for page 1 of 2 it gives 1, 2.
    val pages = buildList {
        add(1)
        for (p in currentPage - 1..currentPage + 1) {
            if (p in 1..totalPages) add(p)
        }
        add(totalPages)
    }.distinct().sorted()
    // Keyed on currentPage and totalPages, so the typed text goes back to the current page
    // whenever the caller changes either value.
    var pageInput by remember(currentPage, totalPages) { mutableStateOf(currentPage.toString()) }
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(5.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PageChip(I18n.t("common.previous_page"), enabled = currentPage > 1) { onPage(currentPage - 1) }
        // Zero means no number chip has been drawn yet, so no ellipsis can come before the first
        // one.
        var previous = 0
        pages.forEach { page ->
            if (previous > 0 && page - previous > 1) {
                Text("…", modifier = Modifier.height(36.dp).padding(top = 8.dp), color = Color.Gray, fontSize = 10.sp)
            }
            previous = page
            PageChip(page.toString(), enabled = true, selected = page == currentPage) { onPage(page) }
        }
        PageChip(I18n.t("common.next_page"), enabled = currentPage < totalPages) { onPage(currentPage + 1) }
        Surface(
            modifier = Modifier.width(58.dp).height(36.dp),
            shape = RoundedCornerShape(10.dp),
            color = Color.White,
            border = BorderStroke(1.dp, Color(0xFFE4DED8)),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Input is cut down to digits only, at most five of them, so the text always
                // parses as a non-negative number or is empty.
                BasicTextField(
                    value = pageInput,
                    onValueChange = { value ->
                        pageInput = value.filter { it.isDigit() }.take(5)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(
                        color = darkBrown,
                        fontSize = 10.sp,
                        textAlign = TextAlign.Center,
                    ),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    decorationBox = { innerTextField ->
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                            // While the field is empty, a hint showing the current page is drawn
                            // under the cursor.
                            if (pageInput.isBlank()) {
                                Text(I18n.t("pagination.page_number", "page" to currentPage), color = Color.Gray, fontSize = 9.sp, textAlign = TextAlign.Center)
                            }
                            innerTextField()
                        }
                    },
                )
            }
        }
        PageChip(I18n.t("pagination.go"), enabled = true) {
            // Empty input falls back to the current page, and out-of-range numbers are clamped, so
            // 0 becomes 1 and 99 of 10 pages becomes 10.
            val page = pageInput.toIntOrNull()?.coerceIn(1, totalPages) ?: currentPage
            // Writes the clamped value back into the field; if the page stays the same, the
            // remember keys don't change and the field would otherwise keep the out-of-range text.
            pageInput = page.toString()
            onPage(page)
        }
    }
}

@Composable
private fun PageChip(label: String, enabled: Boolean, selected: Boolean = false, onClick: () -> Unit) {
    // A disabled chip ignores clicks, but it keeps its size so the row doesn't shift.
    Surface(
        modifier = Modifier.height(36.dp).clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) brown else Color.White,
        border = BorderStroke(1.dp, if (selected) brown else Color(0xFFE4DED8)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Disabled wins over selected: such text is light gray, selected text is white on
            // brown, and all other text is dark brown.
            Text(
                label,
                color = if (!enabled) Color.LightGray else if (selected) Color.White else darkBrown,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
