package com.prinefen.ezledger.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.ImportTab
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.domain.model.ScannedMedia

/** The in-app picker: the files of [tab] in the configured directories, as a grid of cards to select and import. */
@Composable
fun AppFilePickerDialog(
    repository: EzLedgerRepository,
    tab: ImportTab,
    onDismiss: () -> Unit,
    onImport: (List<Uri>) -> Unit,
) {
    val files = produceState<List<ScannedMedia>?>(null, tab) { value = loadPickerFiles(repository, tab) }.value
    val selected = remember(tab) { mutableStateOf(emptySet<String>()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(I18n.t("import.from_phone")) },
        text = {
            Column {
                if (files?.isEmpty() == true) Text(I18n.t("import.no_new_files"))
                val items = files.orEmpty()
                val content = remember(items, selected) { MediaItemContent(items, selected) }
                LazyVerticalGrid(GridCells.Fixed(3), Modifier.fillMaxWidth().heightIn(max = 420.dp)) {
                    items(items.size, key = { items[it].uri }) { content(this, it) }
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onImport(selected.value.map(Uri::parse)) },
                enabled = selected.value.isNotEmpty(),
            ) { Text(I18n.t("import.confirm_selected", "count" to selected.value.size)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(I18n.t("common.cancel")) } },
    )
}

/** The picker card's preview: the file's own thumbnail. */
@Composable
internal fun PickerPreview(file: ScannedMedia) {
    FileThumbnail(file.uri, file.displayName, file.kind, Modifier.fillMaxWidth())
}
