package com.prinefen.ezledger.ui.screens.categories

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.domain.ai.BitmapDecoder
import com.prinefen.ezledger.ui.theme.darkBrown

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Photos and screenshots grouped by their watermark values; a tap previews the file. */
@Composable
fun CategoriesScreen(repository: EzLedgerRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val files by remember { repository.database.categoryDao().observeAllCategoryFiles() }.collectAsState(initial = emptyList())
    val evidence by remember { repository.watermarkEvidenceDao.observeAll() }.collectAsState(initial = emptyList())
    val groups = remember(files, evidence) { buildWatermarkGroups(evidence, files.associateBy { it.mediaId }) }
    val previewMedia = remember { mutableStateOf<MediaFileEntity?>(null) }

    LazyColumn(Modifier.fillMaxSize().padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        item { TextButton(onClick = onBack) { Text(I18n.t("common.back")) } }
        items(groups, key = { it.first }) { (name, rows) ->
            Column(Modifier.fillMaxWidth()) {
                // The header previews the group's first file.
                Text(
                    "$name (${rows.size})",
                    Modifier.clickable { scope.launch { loadPreviewMediaSecond(repository, rows.first().mediaId, previewMedia) } },
                    color = darkBrown,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
                rows.forEach { row ->
                    Text(
                        row.displayName,
                        Modifier.fillMaxWidth().clickable { scope.launch { loadPreviewMediaFirst(repository, row.mediaId, previewMedia) } }.padding(4.dp),
                        color = darkBrown
                    )
                }
            }
        }
    }

    previewMedia.value?.let { media ->
        val bitmap by produceState<ImageBitmap?>(null, media.id) {
            value = withContext(Dispatchers.IO) { runCatching { BitmapDecoder.decode(context, media.uri, 1280).asImageBitmap() }.getOrNull() }
        }
        AlertDialog(
            onDismissRequest = { previewMedia.value = null },
            title = { Text(media.displayName) },
            text = { bitmap?.let { Image(it, media.displayName, Modifier.fillMaxWidth()) } },
            confirmButton = { TextButton(onClick = { previewMedia.value = null }) { Text(I18n.t("action.done")) } }
        )
    }
}
