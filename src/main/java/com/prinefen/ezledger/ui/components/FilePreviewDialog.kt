package com.prinefen.ezledger.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color as AndroidColor
import android.graphics.Matrix
import android.graphics.pdf.PdfRenderer
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.util.formatFileSize
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Shows a file's name, size and date and, by its kind, its text, first PDF page, archive entries, office text, image or video. */
@Composable
fun FilePreviewDialog(media: MediaFileEntity, onDismiss: () -> Unit, actions: @Composable () -> Unit = {}) {
    val context = LocalContext.current
    val metadata = produceState(emptyList<Pair<String, String>>(), media.id) { value = loadPreviewMetadata(context, media) }.value
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(media.displayName, maxLines = 2) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                metadata.forEach { (label, value) -> Text("$label: $value", fontSize = 12.sp) }
                PreviewContent(context, media)
                actions()
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(I18n.t("common.back")) } },
    )
}

@Composable
private fun PreviewContent(context: Context, media: MediaFileEntity) {
    when (media.kind) {
        MediaKind.IMAGE, MediaKind.RECEIPT -> FileThumbnail(media.uri, media.displayName, media.kind, Modifier.fillMaxWidth().aspectRatio(0.75f))
        MediaKind.VIDEO -> VideoPreview(context, media.uri)
        MediaKind.PDF -> {
            val pageIndex = remember(media.id) { mutableIntStateOf(0) }
            val page = produceState<PdfPageData?>(null, media.id) { value = loadPdfPage(context, media.uri, pageIndex) }.value ?: return
            page.bitmap?.let { Image(it.asImageBitmap(), I18n.t("preview.pdf_first_page"), Modifier.fillMaxWidth()) }
            Text(if (page.error.isNotBlank()) page.error else I18n.t("pagination.page_number", "page" to "${pageIndex.intValue + 1} / ${page.pageCount}"))
        }
        MediaKind.ARCHIVE -> {
            val entries = produceState(emptyList<String>(), media.id) { value = loadArchiveEntries(context, media) }.value
            entries.forEach { Text(it, fontSize = 12.sp) }
        }
        MediaKind.WORD, MediaKind.EXCEL -> {
            val type = if (media.kind == MediaKind.WORD) OfficeType.WORD else OfficeType.EXCEL
            Text(produceState("", media.id) { value = loadOfficePreview(context, media, type) }.value, fontSize = 12.sp)
        }
        else -> Text(produceState("", media.id) { value = loadTextPreview(context, media) }.value, fontSize = 12.sp)
    }
}

@Composable
private fun VideoPreview(context: Context, uri: String) {
    val player = remember(uri) { mutableStateOf<MediaPlayer?>(null) }
    val surface = remember(uri) { mutableStateOf<Surface?>(null) }
    val error = remember(uri) { mutableStateOf("") }
    val playing = remember(uri) { mutableStateOf(false) }
    val prepared = remember(uri) { mutableStateOf(false) }
    val durationMs = remember(uri) { mutableIntStateOf(1) }
    val positionMs = remember(uri) { mutableIntStateOf(0) }
    DisposableEffect(uri) { VideoContentDisposableEffect(this, player, surface) }
    AndroidView(
        factory = { TextureView(it).apply { surfaceTextureListener = VideoSurfaceListener(surface, context, uri, player, this, durationMs, prepared, error, playing, positionMs) } },
        modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
    )
    if (error.value.isNotBlank()) Text(error.value)
}

/** Scales the texture so the video keeps its aspect ratio, centred in the view. */
internal fun updateVideoTransform(texture: TextureView, videoWidth: Int, videoHeight: Int) {
    if (videoWidth <= 0 || videoHeight <= 0 || texture.width <= 0 || texture.height <= 0) return
    val viewRatio = texture.width.toFloat() / texture.height
    val videoRatio = videoWidth.toFloat() / videoHeight
    val scaleX = if (videoRatio < viewRatio) videoRatio / viewRatio else 1f
    val scaleY = if (videoRatio > viewRatio) viewRatio / videoRatio else 1f
    texture.setTransform(Matrix().apply { setScale(scaleX, scaleY, texture.width / 2f, texture.height / 2f) })
}

internal suspend fun readPreviewMetadata(context: Context, media: MediaFileEntity): List<Pair<String, String>> = listOf(
    I18n.t("preview.file_type") to media.mimeType.ifBlank { media.kind.name },
    I18n.t("preview.file_size") to formatFileSize(media.sizeBytes),
    I18n.t("journal.family_date") to DateFormat.getDateTimeInstance().format(Date(media.sourceCreatedAt)),
)

/** The file as text (RTF control words stripped); an unreadable file gives the error message. */
internal suspend fun readPlainPreview(context: Context, media: MediaFileEntity): String = withContext(Dispatchers.IO) {
    runCatching { readPlainLines(openInput(context, media.uri), Int.MAX_VALUE).joinToString("\n") }
        .getOrElse { I18n.t("error.file_unreadable") }
}

internal suspend fun readArchiveEntries(context: Context, media: MediaFileEntity): List<String> =
    withContext(Dispatchers.IO) { readZipEntryNames(context, media.uri, media.displayName) }

internal suspend fun readOfficePreview(context: Context, media: MediaFileEntity, type: OfficeType): String = withContext(Dispatchers.IO) {
    runCatching {
        val input = openInput(context, media.uri)
        when (type) {
            OfficeType.WORD -> readDocxLines(input)
            OfficeType.EXCEL -> readXlsxLines(input)
            OfficeType.GENERIC -> readPlainLines(input, Int.MAX_VALUE)
        }.joinToString("\n")
    }.getOrElse { I18n.t("error.file_unreadable") }
}

/** Renders page [pageIndex] at most 1200 px wide on white; a failure gives its message instead of a bitmap. */
internal suspend fun renderPdfPage(context: Context, uri: String, pageIndex: Int): PdfPageData = withContext(Dispatchers.IO) {
    runCatching {
        val descriptor = openPdfDescriptor(context, uri) ?: return@runCatching PdfPageData(error = I18n.t("error.file_unreadable"))
        PdfRenderer(descriptor).use { renderer ->
            renderer.openPage(pageIndex.coerceIn(0, (renderer.pageCount - 1).coerceAtLeast(0))).use { page ->
                val scale = (1200f / page.width).coerceAtMost(2f)
                val bitmap = Bitmap.createBitmap((page.width * scale).toInt().coerceAtLeast(1), (page.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                bitmap.eraseColor(AndroidColor.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                PdfPageData(bitmap, renderer.pageCount)
            }
        }
    }.getOrElse { PdfPageData(error = I18n.t("error.file_unreadable")) }
}
