/*
 * Renders the journal screen: a month-by-day table of daily summaries for the family or business
 * journal, with a month picker and tabs that switch journal kind or jump to import. Data flows
 * from repository month flows into a map keyed by day, and each calendar day of the selected month
 * is then looked up in that map to build one table row. The saveable month and kind state drive
 * everything: changing either re-keys the repository calls and rebuilds the rows. Calendar helpers
 * at the end normalize every value to a local month or day start, so picker values, row days and
 * summary keys line up.
 */
package com.prinefen.ezledger.ui.screens.journals

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.local.JournalDaySummary
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Builds the whole screen as one LazyColumn. The table is a single item, so every day row of the
 * month is composed together inside that item. onOpenImport receives the ImportTab of the tapped
 * tab. onOpenDetail receives a day's local-midnight milliseconds and the current kind's dbValue.
 */
@Composable
fun JournalScreen(
    repository: EzLedgerRepository,
    onOpenImport: (ImportTab) -> Unit,
    onOpenDetail: (Long, String) -> Unit
) {
    // The kind is stored by enum name because a plain String fits rememberSaveable. The tab clicks
    // below write exactly "FAMILY" or "BUSINESS".
    var kindName by rememberSaveable { mutableStateOf("FAMILY") }
    // A saved name that matches no JournalKind constant falls back to FAMILY instead of letting
    // valueOf throw.
    val kind = runCatching { JournalKind.valueOf(kindName) }.getOrDefault(JournalKind.FAMILY)
    // Opens on the current month, normalized to its local first day at midnight, and keeps that
    // month across recreation.
    var monthStart by rememberSaveable { mutableStateOf(firstDayOfMonth(System.currentTimeMillis())) }
    val activeSession by repository.authSession.collectAsState()
    // Signed-out sessions map to 0L. The value is used only as a remember key, so switching users
    // rebuilds the month flow and the cached snapshot.
    val ownerScopeId = if (activeSession.isLoggedIn) activeSession.user.id else 0L
    // Like ownerScopeId, this is read only as a remember key for the two repository calls below.
    val showBusiness by repository.businessDataVisible.collectAsState()
    // The month flow is rebuilt whenever the owner or business visibility changes.
    val monthFlow = remember(repository, monthStart, kind.dbValue, ownerScopeId, showBusiness) {
        repository.journalMonth(monthStart, kind.dbValue)
    }
    // Uses the same keys as monthFlow, so the cached snapshot and the flow are always replaced
    // together and always describe the same month, kind and owner.
    val warmMonth = remember(repository, monthStart, kind.dbValue, ownerScopeId, showBusiness) {
        repository.cachedJournalMonth(monthStart, kind.dbValue)
    }
    // The rows show the cached snapshot until monthFlow emits, and then follow each emission.
    val summaries by monthFlow.collectAsState(initial = warmMonth)
    // Summaries are keyed by startOfDay of their date, and rows look them up by startOfDay of
    // their day, so both sides go through the same normalization. If two summaries fall on one
    // day, associateBy keeps the later one in list order.
    val summaryByDay = remember(summaries) { summaries.associateBy { startOfDay(it.date) } }
    // Only the first header key depends on kind. The order and count here must match the values
    // list in JournalDateRow, which reads a width by index. The widths are fixed dp, so the table
    // is wider than most screens and scrolls horizontally.
    val columns = remember(kind) {
        listOf(
            JournalColumn(if (kind == JournalKind.FAMILY) "journal.family_date" else "journal.business_date", 128.dp),
            JournalColumn("journal.activity_content", 62.dp),
            JournalColumn("journal.total_expense", 76.dp),
            JournalColumn("journal.places", 58.dp),
            JournalColumn("journal.phone_photos", 60.dp),
            JournalColumn("journal.screenshots", 60.dp),
            JournalColumn("journal.other_files", 66.dp),
            JournalColumn("journal.videos", 50.dp)
        )
    }
    // Held at screen level so the header and all rows, which sit in one Column, scroll sideways
    // together. The position also survives recomposition of the table item.
    val tableScroll = rememberScrollState()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Text(
                text = I18n.t("journal.title"),
                modifier = Modifier.padding(horizontal = 15.dp),
                color = darkBrown,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black
            )
        }
        item {
            Text(
                text = I18n.t("journal.subtitle"),
                modifier = Modifier.padding(horizontal = 15.dp),
                color = Color.Gray,
                fontSize = 10.sp
            )
        }
        // The first two tabs only change kind. The remaining tabs are never shown as selected and
        // navigate away with their matching ImportTab.
        item {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                JournalTab(I18n.t("journal.family"), kind == JournalKind.FAMILY) { kindName = "FAMILY" }
                JournalTab(I18n.t("journal.business"), kind == JournalKind.BUSINESS) { kindName = "BUSINESS" }
                JournalTab(I18n.t("journal.receipts"), false) { onOpenImport(ImportTab.RECEIPT) }
                JournalTab(I18n.t("media.image"), false) { onOpenImport(ImportTab.IMAGE) }
                JournalTab(I18n.t("media.video"), false) { onOpenImport(ImportTab.VIDEO) }
                JournalTab(I18n.t("media.pdf"), false) { onOpenImport(ImportTab.PDF) }
                JournalTab(I18n.t("journal.word_tab"), false) { onOpenImport(ImportTab.WORD) }
                JournalTab(I18n.t("media.excel"), false) { onOpenImport(ImportTab.EXCEL) }
            }
        }
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // previousMonth steps back from the normalized first day, so the first month of a
                // year rolls back into the last month of the previous year.
                OutlinedButton(onClick = { monthStart = previousMonth(monthStart) }, shape = RoundedCornerShape(22.dp)) {
                    Text("<")
                }
                // The picker hands back a value built by monthStart(year, month), which is already
                // a local first-of-month.
                MonthSelector(
                    monthStart = monthStart,
                    onMonthSelected = { monthStart = it }
                )
                OutlinedButton(onClick = { monthStart = nextMonth(monthStart) }, shape = RoundedCornerShape(22.dp)) {
                    Text(">")
                }
            }
        }
        // The intro text switches with kind, using the same family/business split as the first
        // column header.
        item {
            Card(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = cream),
                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
            ) {
                Text(
                    text = I18n.t(if (kind == JournalKind.FAMILY) "journal.family_intro" else "journal.business_intro"),
                    modifier = Modifier.padding(14.dp),
                    color = darkBrown,
                    fontSize = 10.sp,
                    lineHeight = 15.sp
                )
            }
        }
        item {
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
                shape = RoundedCornerShape(14.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
            ) {
                Column(modifier = Modifier.horizontalScroll(tableScroll)) {
                    JournalHeader(columns)
                    // Every calendar day of the month gets a row whether or not data exists. Days
                    // with no summary pass null and render zeros.
                    monthDays(monthStart).forEach { day ->
                        val summary = summaryByDay[startOfDay(day)]
                        JournalDateRow(
                            day = day,
                            summary = summary,
                            columns = columns,
                            onClick = { onOpenDetail(day, kind.dbValue) }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Shows the formatted month as a button that opens the picker. showPicker uses plain remember, not
 * saveable, so an open picker does not survive recreation. A choice is forwarded first and then
 * closes the dialog.
 */
@Composable
private fun MonthSelector(
    monthStart: Long,
    onMonthSelected: (Long) -> Unit
) {
    var showPicker by remember { mutableStateOf(false) }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        OutlinedButton(
            onClick = { showPicker = true },
            shape = RoundedCornerShape(22.dp),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 7.dp)
        ) {
            Text("${formatMonth(monthStart)}  \u25BE", color = darkBrown, fontSize = 12.sp, fontWeight = FontWeight.Black)
        }
    }
    if (showPicker) {
        MonthPickerDialog(
            selectedMonth = monthStart,
            onDismiss = { showPicker = false },
            onMonthSelected = {
                onMonthSelected(it)
                showPicker = false
            }
        )
    }
}

/**
 * Year-and-month picker: a scrollable list of years from minYear to maxYear, each showing twelve
 * month buttons in rows of four. It first scrolls to the current calendar year, not to the year of
 * selectedMonth. Typing a year and confirming scrolls the list there.
 */
@Composable
private fun MonthPickerDialog(
    selectedMonth: Long,
    onDismiss: () -> Unit,
    onMonthSelected: (Long) -> Unit
) {
    // Read once when the dialog enters composition, from the default-zone Calendar.
    val currentYear = remember { Calendar.getInstance().get(Calendar.YEAR) }
    val minYear = 1900
    val maxYear = 2200
    // This builds 301 entries. A year's list index is year - minYear, and jumpToYear relies on
    // that mapping.
    val years = remember { (minYear..maxYear).toList() }
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (currentYear - minYear).coerceIn(0, years.lastIndex)
    )
    val scope = rememberCoroutineScope()
    // A bare MutableState is kept so jumpToYear can both read the typed year and write back the
    // clamped value.
    val yearInput = remember { mutableStateOf(currentYear.toString()) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = true)
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 22.dp, vertical = 24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The dialog is the available height minus 12dp, capped at 560dp. For example, 700dp
            // available gives 560dp, and 400dp gives 388dp.
            val dialogHeight = (maxHeight - 12.dp).coerceAtMost(560.dp)
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 350.dp)
                    .height(dialogHeight),
                shape = RoundedCornerShape(20.dp),
                color = Color.White,
                shadowElevation = 12.dp,
                border = BorderStroke(1.dp, Color(0xFFE4D8CD))
            ) {
                Column(modifier = Modifier.padding(13.dp)) {
                    Text("\u9009\u62e9\u6708\u4efd", color = darkBrown, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Input is reduced to digits and cut to four characters, so in jumpToYear
                        // toIntOrNull can only fail on an empty field.
                        OutlinedTextField(
                            value = yearInput.value,
                            onValueChange = { input -> yearInput.value = input.filter { it.isDigit() }.take(4) },
                            modifier = Modifier.weight(1f),
                            label = { Text("\u5e74\u4efd") },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Done
                            ),
                            keyboardActions = KeyboardActions(
                                onDone = {
                                    jumpToYear(
                                        minYear = minYear,
                                        maxYear = maxYear,
                                        scope = scope,
                                        yearInput = yearInput,
                                        listState = listState
                                    )
                                }
                            ),
                            singleLine = true
                        )
                        Button(
                            onClick = {
                                jumpToYear(
                                    minYear = minYear,
                                    maxYear = maxYear,
                                    scope = scope,
                                    yearInput = yearInput,
                                    listState = listState
                                )
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = brown),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 9.dp)
                        ) {
                            Text("\u8df3\u8f6c")
                        }
                    }
                    Text("\u4e0a\u4e0b\u6ed1\u52a8\u8c03\u6574\u5e74\u4efd\uff0c\u70b9\u51fb\u6708\u4efd\u5b8c\u6210\u9009\u62e9", modifier = Modifier.padding(top = 5.dp, bottom = 5.dp), color = Color.Gray, fontSize = 9.sp)
                    // weight(1f) gives the year list whatever height remains between the input row
                    // and the close button inside the fixed-height dialog.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 6.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp)
                    ) {
                        // Keying items by year keeps each item's identity stable while scrolling
                        // and jumping.
                        items(years, key = { it }) { year ->
                            // One block per year: the year label followed by its twelve months.
                            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                                Text(year.toString(), color = darkBrown, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                (1..12).chunked(4).forEach { months ->
                                    Row(
                                        modifier = Modifier.fillMaxWidth(),
                                        horizontalArrangement = Arrangement.spacedBy(5.dp)
                                    ) {
                                        months.forEach { month ->
                                            val value = monthStart(year, month)
                                            if (sameMonth(value, selectedMonth)) {
                                                // The filled and outlined variants differ only in
                                                // look. Both report the same value.
                                                Button(
                                                    onClick = { onMonthSelected(value) },
                                                    modifier = Modifier.weight(1f),
                                                    colors = ButtonDefaults.buttonColors(containerColor = brown),
                                                    contentPadding = PaddingValues(vertical = 6.dp)
                                                ) { Text(month.toString(), fontSize = 10.sp, maxLines = 1) }
                                            } else {
                                                OutlinedButton(
                                                    onClick = { onMonthSelected(value) },
                                                    modifier = Modifier.weight(1f),
                                                    contentPadding = PaddingValues(vertical = 6.dp)
                                                ) { Text(month.toString(), color = darkBrown, fontSize = 10.sp, maxLines = 1) }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Closes without choosing. onDismiss is the same callback used for outside
                    // taps and the back action.
                    TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) {
                        Text("\u5173\u95ed")
                    }
                }
            }
        }
    }
}

/**
 * Parses the typed year, clamps it into range, writes the clamped text back, then animates the
 * list to that year's index. For example, "1800" becomes 1900 and scrolls to index 0, and "9999"
 * becomes 2200 and scrolls to index 300. An empty field returns early and changes nothing.
 */
private fun jumpToYear(
    minYear: Int,
    maxYear: Int,
    scope: CoroutineScope,
    yearInput: MutableState<String>,
    listState: androidx.compose.foundation.lazy.LazyListState
) {
    val year = yearInput.value.toIntOrNull()?.coerceIn(minYear, maxYear) ?: return
    yearInput.value = year.toString()
    // animateScrollToItem suspends, so it runs in the dialog's composition scope, which cancels
    // the scroll if the dialog leaves composition.
    scope.launch {
        listState.animateScrollToItem(year - minYear)
    }
}

/**
 * Selected tabs render as a filled brown button and others as outlined. Both use the same shape
 * and padding, so a tab keeps its size when its state flips.
 */
@Composable
internal fun JournalTab(label: String, selected: Boolean, onClick: () -> Unit) {
    if (selected) {
        Button(
            onClick = onClick,
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brown),
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
        ) { Text(label, fontSize = 10.sp, maxLines = 1) }
    } else {
        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(22.dp),
            contentPadding = PaddingValues(horizontal = 13.dp, vertical = 7.dp)
        ) { Text(label, color = darkBrown, fontSize = 10.sp, maxLines = 1) }
    }
}

/**
 * Header cells are drawn from each column's I18n key at that column's fixed width.
 */
@Composable
private fun JournalHeader(columns: List<JournalColumn>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        columns.forEach { column ->
            JournalCell(value = I18n.t(column.key), width = column.width, header = true)
        }
    }
}

/**
 * Builds one row of eight strings for a day. A null summary yields zeros and an empty currency
 * map. Because each cell width is read as columns[index], this list must keep the same length and
 * order as the screen's column list.
 */
@Composable
private fun JournalDateRow(
    day: Long,
    summary: JournalDaySummary?,
    columns: List<JournalColumn>,
    onClick: () -> Unit
) {
    val values = listOf(
        formatDateWeek(day),
        (summary?.activityCount ?: 0).toString(),
        formatCurrencyTotals(summary?.currencyTotals.orEmpty()),
        (summary?.placeCount ?: 0).toString(),
        (summary?.phonePhotoCount ?: 0).toString(),
        (summary?.screenshotCount ?: 0).toString(),
        (summary?.otherFileCount ?: 0).toString(),
        (summary?.videoCount ?: 0).toString()
    )
    // The click covers the whole row, although only the first cell is styled as a link.
    Row(
        modifier = Modifier.clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        values.forEachIndexed { index, value ->
            JournalCell(
                value = value,
                width = columns[index].width,
                header = false,
                link = index == 0
            )
        }
    }
}

/**
 * One fixed-width table cell holding a single line of text that is cut with an ellipsis when too
 * long. Header and link cells are bold, and link cells get a dashed underline.
 */
@Composable
private fun JournalCell(
    value: String,
    width: Dp,
    header: Boolean,
    link: Boolean = false
) {
    Surface(
        modifier = Modifier.width(width),
        color = if (header) cream else Color.White,
        border = BorderStroke(0.5.dp, Color(0xFFE9E0D8))
    ) {
        Box(
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // wrapContentWidth makes the underline span only the text's width rather than the full
            // cell.
            Box(
                modifier = if (link) {
                    Modifier
                        .wrapContentWidth()
                        .drawBehind {
                            // The line sits 1px above the bottom edge, so a 1px stroke stays
                            // inside the drawn bounds. The dashes are 5px on and 4px off, in
                            // pixels rather than dp.
                            val y = size.height - 1f
                            drawLine(
                                color = darkBrown,
                                start = Offset(0f, y),
                                end = Offset(size.width, y),
                                strokeWidth = 1f,
                                pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f, 4f))
                            )
                        }
                } else {
                    Modifier.wrapContentWidth()
                },
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = value,
                    color = darkBrown,
                    fontSize = 8.5.sp,
                    fontWeight = if (header || link) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * Calendar.getInstance() uses the default time zone (the app's, set by I18n.use) and locale. Month and day boundaries
 * throughout this file are therefore local.
 */
private fun firstDayOfMonth(value: Long): Long {
    // Keeps year and month and zeroes the rest. For example, a time on the 15th at 14:30 becomes
    // the 1st at 00:00:00.000 of the same month.
    return Calendar.getInstance().apply {
        timeInMillis = value
        set(Calendar.DAY_OF_MONTH, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}

/**
 * Normalizing first means a value on the 31st becomes the 1st before the add, so the result is
 * always the next month's first day and never a clamped day.
 */
private fun nextMonth(value: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = firstDayOfMonth(value)
        add(Calendar.MONTH, 1)
    }.timeInMillis
}

/**
 * Mirrors nextMonth with -1, including the year rollover handled by Calendar.add.
 */
private fun previousMonth(value: Long): Long {
    return Calendar.getInstance().apply {
        timeInMillis = firstDayOfMonth(value)
        add(Calendar.MONTH, -1)
    }.timeInMillis
}

/**
 * getActualMaximum gives that month's day count, from 28 to 31. Each entry is rebuilt from the
 * normalized first day, so every element is local midnight of its day.
 */
private fun monthDays(value: Long): List<Long> {
    val calendar = Calendar.getInstance().apply { timeInMillis = firstDayOfMonth(value) }
    val days = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    return (1..days).map { day ->
        Calendar.getInstance().apply {
            timeInMillis = firstDayOfMonth(value)
            set(Calendar.DAY_OF_MONTH, day)
        }.timeInMillis
    }
}

/**
 * month is 1-based here, while Calendar months start at 0, hence month - 1. clear() also zeroes
 * milliseconds, so the result matches what firstDayOfMonth produces for the same month.
 */
private fun monthStart(year: Int, month: Int): Long {
    return Calendar.getInstance().apply {
        clear()
        set(year, month - 1, 1, 0, 0, 0)
    }.timeInMillis
}

/**
 * Compares only year and month in the default zone, ignoring day and time of day.
 */
private fun sameMonth(first: Long, second: Long): Boolean {
    val a = Calendar.getInstance().apply { timeInMillis = first }
    val b = Calendar.getInstance().apply { timeInMillis = second }
    return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.MONTH) == b.get(Calendar.MONTH)
}

/**
 * The day's per-currency totals map is formatted by LocalizedFormatters.moneyTotals. A day with no
 * summary passes an empty map.
 */
private fun formatCurrencyTotals(totals: Map<String, Long>): String {
    return LocalizedFormatters.moneyTotals(totals)
}

/**
 * The pattern comes from an I18n key and the locale from I18n settings. A new SimpleDateFormat is
 * built on each call.
 */
private fun formatMonth(value: Long): String {
    return SimpleDateFormat(I18n.t("journal.month_format"), I18n.localeSettings().locale).format(Date(value))
}

/**
 * Used for the first, link-styled cell of each row.
 */
private fun formatDateWeek(value: Long): String {
    return LocalizedFormatters.dateWithWeekday(value)
}
