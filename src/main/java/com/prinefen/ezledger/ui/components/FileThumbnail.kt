/*
 * Builds small preview thumbnails for attached files, picking a renderer from the MediaKind. Each
 * composable starts from a null bitmap or an empty list and loads the real content on
 * Dispatchers.IO through produceState, so the placeholder shows first and is swapped out when the
 * result arrives. Images go through Coil. If Coil fails, the file is tried as a video frame, then
 * a placeholder is shown. Videos and PDFs are rendered to size-capped bitmaps, while Word, Excel,
 * email and zip files are opened with openInput and read only up to a byte limit. Most loaders
 * catch failures and return null or an empty list, which the composables show as a placeholder
 * rather than an error.
 */
package com.prinefen.ezledger.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.ui.theme.brown
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.StringReader
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Sends each MediaKind to its own thumbnail composable. IMAGE and RECEIPT share the Coil path, and
 * any kind not listed gets a plain document icon.
 */
@Composable
fun FileThumbnail(
    uri: String,
    displayName: String,
    kind: MediaKind,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    when (kind) {
        MediaKind.IMAGE, MediaKind.RECEIPT -> {
            // The request is keyed on context and uri so recomposition reuses it. The size call
            // asks Coil to decode at about 320 by 320 px rather than full resolution.
            val request = remember(context, uri) {
                ImageRequest.Builder(context)
                    .data(uri)
                    .size(IMAGE_THUMBNAIL_PX, IMAGE_THUMBNAIL_PX)
                    .build()
            }
            // Keyed on uri, so a new file starts again on the Coil path even if the previous one
            // failed.
            var failed by remember(uri) { mutableStateOf(false) }
            if (failed) {
                // When Coil can't decode the file, it is tried as a video. The initial null shows
                // the icon placeholder while extraction runs and stays if renderVideoFrame returns
                // null.
                val fallbackBitmap by produceState<Bitmap?>(null, uri, failed) {
                    value = withContext(Dispatchers.IO) { renderVideoFrame(context, uri) }
                }
                fallbackBitmap?.let {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = displayName,
                        modifier = modifier,
                        contentScale = ContentScale.Crop,
                    )
                } ?: Box(modifier.background(Color(0xFFFFF7EE)), contentAlignment = Alignment.Center) {
                    // The placeholder for an image that neither Coil nor the video retriever could
                    // read.
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Description, displayName, Modifier.size(28.dp), tint = brown)
                        Text(I18n.t("common.click_select"), fontSize = 8.sp, color = brown, maxLines = 1)
                    }
                }
            } else {
                // onError sets failed, which recomposes this branch into the video-frame fallback
                // above.
                AsyncImage(
                    model = request,
                    contentDescription = displayName,
                    modifier = modifier,
                    onError = { failed = true },
                    contentScale = ContentScale.Crop,
                )
            }
        }
        MediaKind.VIDEO -> VideoThumbnail(uri, modifier)
        MediaKind.PDF -> PdfThumbnail(uri, modifier)
        // The mark letter and title feed the placeholder, and isExcel picks both the parser and a
        // grid-style placeholder.
        MediaKind.WORD -> OfficeThumbnail(uri, "W", "Word", isExcel = false, displayName, modifier)
        MediaKind.EXCEL -> OfficeThumbnail(uri, "X", "Excel", isExcel = true, displayName, modifier)
        // PowerPoint goes through the same generic text loader as plain documents, with only the
        // mark changed.
        MediaKind.POWERPOINT -> TextLikeThumbnail(uri, displayName, "P", modifier)
        MediaKind.DOCUMENT -> TextLikeThumbnail(uri, displayName, "TXT", modifier)
        MediaKind.EMAIL -> EmailThumbnail(uri, displayName, modifier)
        MediaKind.ARCHIVE -> ArchiveThumbnail(uri, displayName, modifier)
        else -> Box(modifier, contentAlignment = Alignment.Center) {
            // Fallback for media kinds without a dedicated preview.
            Icon(Icons.Default.Description, displayName, Modifier.size(42.dp), tint = brown)
        }
    }
}

/**
 * The dark box and play icon are always drawn. The frame is laid under the icon only once it has
 * loaded, so a failed extraction leaves just the icon.
 */
@Composable
private fun VideoThumbnail(uri: String, modifier: Modifier) {
    val context = LocalContext.current
    val frame by produceState<Bitmap?>(null, uri) {
        value = withContext(Dispatchers.IO) { renderVideoFrame(context, uri) }
    }
    Box(modifier.background(Color(0xFF211B17)), contentAlignment = Alignment.Center) {
        frame?.let {
            Image(it.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
        Icon(Icons.Default.PlayArrow, I18n.t("preview.video"), Modifier.size(34.dp), tint = Color.White)
    }
}

/**
 * Takes the sync frame nearest 1,000,000 µs (one second). runCatching turns any exception into
 * null, and the finally block releases the retriever even when setDataSource or extraction throws.
 */
internal fun renderVideoFrame(context: Context, uriText: String): Bitmap? = runCatching {
    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(context, Uri.parse(uriText))
        // getScaledFrameAtTime needs API 27 (O_MR1). Older versions decode the full frame and
        // shrink it afterwards with scaleVideoFrame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Missing or non-numeric metadata falls back to 320. coerceAtLeast(1) keeps a reported
            // 0 from dividing by zero below.
            val sourceWidth = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                ?.toIntOrNull()
                ?.coerceAtLeast(1)
                ?: VIDEO_THUMBNAIL_MAX_PX
            val sourceHeight = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                ?.toIntOrNull()
                ?.coerceAtLeast(1)
                ?: VIDEO_THUMBNAIL_MAX_PX
            // For example, 1920x1080 gives 320/1920 ≈ 0.167, producing a 320x180 frame. A 200x100
            // video gives 1.6, which is capped to 1, so small videos are never enlarged.
            val scale = (VIDEO_THUMBNAIL_MAX_PX.toFloat() / max(sourceWidth, sourceHeight)).coerceAtMost(1f)
            retriever.getScaledFrameAtTime(
                1_000_000,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                (sourceWidth * scale).toInt().coerceAtLeast(1),
                (sourceHeight * scale).toInt().coerceAtLeast(1),
            )
        } else {
            retriever.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                ?.scaleVideoFrame()
        }
    } finally {
        retriever.release()
    }
}.getOrNull()

/**
 * Returns the receiver unchanged when its longest side is already at most 320 px. Otherwise it
 * returns a scaled copy and recycles the receiver, so callers must use only the returned bitmap.
 * For example, 1280x720 scales by 0.25 to 320x180.
 */
private fun Bitmap.scaleVideoFrame(): Bitmap {
    val largestSide = max(width, height).coerceAtLeast(1)
    if (largestSide <= VIDEO_THUMBNAIL_MAX_PX) return this
    val scale = VIDEO_THUMBNAIL_MAX_PX.toFloat() / largestSide
    val scaledWidth = (width * scale).toInt().coerceAtLeast(1)
    val scaledHeight = (height * scale).toInt().coerceAtLeast(1)
    // createScaledBitmap can hand back the same instance, so the identity check keeps the bitmap
    // being returned from being recycled.
    return Bitmap.createScaledBitmap(this, scaledWidth, scaledHeight, true).also { scaled ->
        if (scaled !== this && !isRecycled) recycle()
    }
}

/**
 * Shows the first page letterboxed on white with Fit. While loading, or when rendering returns
 * null, a text-bar page placeholder is shown instead.
 */
@Composable
private fun PdfThumbnail(uri: String, modifier: Modifier) {
    val context = LocalContext.current
    val rendered by produceState<Bitmap?>(null, uri) {
        value = kotlinx.coroutines.withContext(Dispatchers.IO) { renderPdfFirstPage(context, uri) }
    }
    rendered?.let {
        Image(
            bitmap = it.asImageBitmap(),
            contentDescription = I18n.t("preview.pdf_first_page"),
            modifier = modifier.background(Color.White),
            contentScale = ContentScale.Fit,
        )
    } ?: PageFallback("PDF", I18n.t("preview.page_one"), grid = false, modifier)
}

/**
 * The descriptor, renderer and page are each closed by use, in reverse order of opening. A
 * document with no pages yields null. Any exception, such as a missing file or a corrupt or
 * password-protected PDF, also yields null through runCatching.
 */
internal fun renderPdfFirstPage(context: Context, uriText: String): Bitmap? = runCatching {
    openPdfDescriptor(context, uriText)?.use { descriptor ->
        PdfRenderer(descriptor).use { renderer ->
            if (renderer.pageCount == 0) return@use null
            renderer.openPage(0).use { page ->
                val width = PDF_THUMBNAIL_WIDTH_PX
                // The width is fixed at 240 and the height follows the page ratio. An A4 page of
                // 595x842 gives 240*842/595 ≈ 339. A landscape 842x595 gives 169, which is clamped
                // up to 180.
                val height = if (page.width > 0) {
                    (width * page.height.toFloat() / page.width).toInt()
                } else {
                    PDF_THUMBNAIL_MIN_HEIGHT_PX
                }
                Bitmap.createBitmap(
                    width,
                    height.coerceIn(PDF_THUMBNAIL_MIN_HEIGHT_PX, PDF_THUMBNAIL_MAX_HEIGHT_PX),
                    Bitmap.Config.ARGB_8888,
                ).also { bitmap ->
                    bitmap.eraseColor(android.graphics.Color.WHITE)
                    // The page is drawn over the white fill from eraseColor. With null clip and
                    // transform it fills the whole bitmap, so a clamped height changes the page's
                    // drawn proportions.
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                }
            }
        }
    }
}.getOrNull()

/**
 * Strings with no scheme or a file scheme are opened as filesystem paths, using the raw text if
 * the parsed path is null. Other schemes go through the ContentResolver, which may return null.
 */
internal fun openPdfDescriptor(context: Context, uriText: String): ParcelFileDescriptor? {
    val uri = Uri.parse(uriText)
    return when (uri.scheme) {
        null, "file" -> ParcelFileDescriptor.open(
            File(uri.path ?: uriText),
            ParcelFileDescriptor.MODE_READ_ONLY,
        )
        else -> context.contentResolver.openFileDescriptor(uri, "r")
    }
}

/**
 * Fixed pixel width of every PDF thumbnail bitmap.
 */
private const val PDF_THUMBNAIL_WIDTH_PX = 240

/**
 * Lower bound on the PDF bitmap height, also used when the page reports zero width.
 */
private const val PDF_THUMBNAIL_MIN_HEIGHT_PX = 180

/**
 * Upper bound on the PDF bitmap height, so very tall pages don't allocate large bitmaps.
 */
private const val PDF_THUMBNAIL_MAX_HEIGHT_PX = 360

/**
 * Decode size requested from Coil for both sides of image thumbnails.
 */
private const val IMAGE_THUMBNAIL_PX = 320

/**
 * Cap on the longest side of an extracted video frame, in pixels.
 */
private const val VIDEO_THUMBNAIL_MAX_PX = 320

@Composable
private fun OfficeThumbnail(uri: String, mark: String, title: String, isExcel: Boolean, displayName: String, modifier: Modifier) {
    val context = LocalContext.current
    val lines by produceState(emptyList<String>(), uri, isExcel) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                // The chosen reader closes the stream through use. An exception from openInput or
                // the parser ends in the empty list via runCatching.
                val bytes = openInput(context, uri)
                if (isExcel) readXlsxLines(bytes) else readDocxLines(bytes)
            }.getOrDefault(emptyList())
        }
    }
    // An empty result, whether from loading, from a file that can't be opened or parsed, or from
    // a file with no readable text, shows the placeholder page. A spreadsheet placeholder uses a
    // grid; a document placeholder uses text bars.
    if (lines.isEmpty()) PageFallback(mark, I18n.t("preview.office_home", "type" to title), isExcel, modifier)
    else Column(modifier.background(Color.White).padding(7.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(mark, color = brown, fontWeight = FontWeight.Black, fontSize = 15.sp)
        // The readers return up to 12 document lines or 10 spreadsheet rows, but only 7 fit. Each
        // is clipped to one line with an ellipsis.
        lines.take(7).forEach { Text(it, color = Color(0xFF504840), fontSize = 6.5.sp, lineHeight = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Unlike the Office path, there is no placeholder here. Until lines arrive, only the mark is
 * shown.
 */
@Composable
private fun TextLikeThumbnail(uri: String, displayName: String, mark: String, modifier: Modifier) {
    val context = LocalContext.current
    val lines by produceState(emptyList<String>(), uri, displayName) {
        value = withContext(Dispatchers.IO) { TextLinesLoader(context, uri).load() }
    }
    Column(modifier.background(Color.White).padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(mark, color = brown, fontWeight = FontWeight.Black, fontSize = 11.sp)
        lines.take(8).forEach { Text(it, color = Color(0xFF504840), fontSize = 5.5.sp, lineHeight = 7.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Reads the first 20 non-blank lines with readPlainLines. The same RTF-style stripping of
 * backslash words and braces is therefore applied to the email text.
 */
@Composable
private fun EmailThumbnail(uri: String, displayName: String, modifier: Modifier) {
    val context = LocalContext.current
    val lines by produceState(emptyList<String>(), uri, displayName) {
        value = withContext(Dispatchers.IO) { runCatching { readPlainLines(openInput(context, uri)) }.getOrDefault(emptyList()) }
    }
    // Headers are always shown in From, Date, Subject order, whatever their order in the file.
    // Each is the first line starting with that prefix in any case. A header that is missing, or
    // that falls beyond the first 20 lines, is dropped.
    val headers = listOf(
        lines.firstOrNull { it.startsWith("From:", ignoreCase = true) }.orEmpty(),
        lines.firstOrNull { it.startsWith("Date:", ignoreCase = true) }.orEmpty(),
        lines.firstOrNull { it.startsWith("Subject:", ignoreCase = true) }.orEmpty(),
    ).filter { it.isNotBlank() }
    Column(modifier.background(Color.White).padding(6.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text("EML", color = brown, fontWeight = FontWeight.Black, fontSize = 11.sp)
        headers.forEach { Text(it, color = Color(0xFF504840), fontSize = 5.5.sp, lineHeight = 7.sp, maxLines = 2, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Entry names are read only for names ending in .zip. For any other archive, for a failure, or for
 * a zip holding only directories, the display name is shown instead.
 */
@Composable
private fun ArchiveThumbnail(uri: String, displayName: String, modifier: Modifier) {
    val context = LocalContext.current
    val names by produceState(emptyList<String>(), uri, displayName) {
        value = withContext(Dispatchers.IO) { readZipEntryNames(context, uri, displayName) }
    }
    Column(modifier.background(Color.White).padding(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The title is the text after the last dot, upper-cased. For example, "receipts.tar.gz"
        // shows "GZ" and a name with no dot shows "ZIP".
        Text(displayName.substringAfterLast('.', "ZIP").uppercase(), color = brown, fontWeight = FontWeight.Black, fontSize = 10.sp)
        if (names.isEmpty()) Text(displayName, color = Color(0xFF504840), fontSize = 6.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        else names.take(8).forEach { Text(it, color = Color(0xFF504840), fontSize = 5.5.sp, lineHeight = 7.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

/**
 * Draws a mock page under the mark and title: a 5 by 4 grid of cells when grid is true, otherwise
 * 7 text bars.
 */
@Composable
private fun PageFallback(mark: String, title: String, grid: Boolean, modifier: Modifier) {
    Column(modifier.background(Color.White).padding(8.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(mark, color = brown, fontWeight = FontWeight.Black, fontSize = 17.sp)
        Text(title, color = Color(0xFF504840), fontWeight = FontWeight.Bold, fontSize = 7.sp)
        if (grid) repeat(5) { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) { repeat(4) { Box(Modifier.weight(1f).height(5.dp).background(Color(0xFFE5DED7))) } } }
        else repeat(7) { Box(Modifier.fillMaxWidth(if (it % 3 == 0) 0.66f else 1f).height(3.dp).background(Color(0xFFDCD5CE), RoundedCornerShape(2.dp))) }
    }
}

/**
 * Uses the same scheme rules as openPdfDescriptor. A null stream from the ContentResolver becomes
 * an exception with a localized message, and the caller owns and must close the returned stream.
 */
internal fun openInput(context: Context, uriText: String): InputStream {
    val uri = Uri.parse(uriText)
    return when (uri.scheme) {
        null, "file" -> FileInputStream(File(uri.path ?: uriText))
        else -> context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException(I18n.t("error.file_unreadable"))
    }
}

/**
 * Reads until end of stream or until maxBytes is reached, and doesn't close the stream. For
 * example, a limit of 20000 reads chunks of 8192, 8192 and 3616. The starting buffer is capped at
 * 32 KiB, however large the limit.
 */
private fun InputStream.readAtMost(maxBytes: Int): ByteArray {
    val output = ByteArrayOutputStream(minOf(maxBytes, 32 * 1024))
    val buffer = ByteArray(8 * 1024)
    var remaining = maxBytes
    while (remaining > 0) {
        val read = read(buffer, 0, min(buffer.size, remaining))
        // read returns -1 at the end of the stream. A zero-length read is also treated as the end,
        // so the loop can't spin.
        if (read <= 0) break
        output.write(buffer, 0, read)
        remaining -= read
    }
    return output.toByteArray()
}

// Strips RTF hex escapes, control words and braces so RTF files preview as plain text.
internal fun readPlainLines(input: InputStream, maxLines: Int = 20): List<String> = input.use {
    // Only the first 256 KiB is decoded, so a multi-byte character cut at that boundary decodes as
    // a replacement character. The second pattern removes a control word with its optional signed
    // number and one trailing space, so "\b bold\b0" becomes "  bold ".
    String(it.readAtMost(256 * 1024), Charsets.UTF_8)
        .replace(Regex("\\\\'[0-9a-fA-F]{2}"), " ")
        .replace(Regex("\\\\[a-zA-Z]+-?\\d* ?"), " ")
        .replace('{', ' ')
        .replace('}', ' ')
        .lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .take(maxLines)
        .toList()
}

/**
 * Only the extension of the display name is checked, case-insensitively. At most 50 file entries
 * are listed, directories are skipped, and any error gives an empty list.
 */
internal fun readZipEntryNames(context: Context, uriText: String, displayName: String): List<String> =
    if (!displayName.endsWith(".zip", true)) emptyList()
    else runCatching { openInput(context, uriText).use { input -> ZipInputStream(input).use { zip ->
            buildList { while (size < 50) { val entry = zip.nextEntry ?: break; if (!entry.isDirectory) add(entry.name); zip.closeEntry() } } } } }.getOrDefault(emptyList())

/**
 * Scans the zip forward until word/document.xml. If it is absent, the early return goes through
 * the inline use blocks, which still close both streams. The XML is never parsed, so text cut off
 * at 512 KiB is still stripped line by line. Up to 12 lines are returned.
 */
internal fun readDocxLines(input: InputStream): List<String> {
    return input.use { source -> ZipInputStream(source).use { stream ->
        var entry = stream.nextEntry; while (entry != null && entry.name != "word/document.xml") entry = stream.nextEntry
        if (entry == null) return emptyList(); val xml = String(stream.readAtMost(OFFICE_XML_PREVIEW_BYTES), Charsets.UTF_8)
        // Paragraph ends become line breaks and tab elements become tabs before all tags are
        // stripped. Only the `&amp;`, `&lt;` and `&gt;` entities are decoded.
        xml.replace("</w:p>", "\n").replace("<w:tab[^>]*/>".toRegex(), "\t").replace("<[^>]+>".toRegex(), "")
            .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").lines().map { it.trim() }.filter { it.isNotBlank() }.take(12)
    } }
}

/**
 * Both needed entries are collected in one pass because a ZipInputStream only moves forward and
 * the two files can come in either order. Only sheet1.xml is read, and the first 10 rows become
 * lines of cell values joined by " | ".
 */
internal fun readXlsxLines(input: InputStream): List<String> {
    val entries = mutableMapOf<String, ByteArray>()
    input.use { stream -> ZipInputStream(stream).use { zip -> while (true) { val e = zip.nextEntry ?: break; if (e.name == "xl/sharedStrings.xml" || e.name == "xl/worksheets/sheet1.xml") entries[e.name] = zip.readAtMost(OFFICE_XML_PREVIEW_BYTES) } } }
    // Without a shared-strings entry the list is empty, so shared-string cells show as blank.
    val shared = entries["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) }.orEmpty()
    // Unlike the docx reader, this path parses the XML, so a sheet cut off at the byte limit
    // throws. The calling runCatching turns that into an empty preview.
    val sheet = entries["xl/worksheets/sheet1.xml"] ?: return emptyList(); val rows = newDocumentBuilderFactory().newDocumentBuilder().parse(InputSource(StringReader(String(sheet, Charsets.UTF_8)))).getElementsByTagName("row")
    // A cell with t="s" holds an index into the shared strings. For example, v=2 with
    // ["Date","Item","Total"] gives "Total", and a bad index gives "". Cells without a v child
    // stay "". Cells omitted from the XML are not padded, and rows whose cells are all blank are
    // skipped.
    return buildList { for (i in 0 until minOf(rows.length, 10)) { val cells = rows.item(i).childNodes; val vals = mutableListOf<String>(); for(j in 0 until cells.length){ val c=cells.item(j); if(c.nodeName=="c"){ val type=c.attributes?.getNamedItem("t")?.nodeValue.orEmpty(); var v=""; val kids=c.childNodes; for(k in 0 until kids.length){ if(kids.item(k).nodeName=="v") v=kids.item(k).textContent.orEmpty() }; if(type=="s") v=shared.getOrNull(v.toIntOrNull()?:-1).orEmpty(); vals+=v } }; if (vals.any{it.isNotBlank()}) add(vals.joinToString(" | ")) }
    }
}

// Each <si> entry becomes the concatenation of all nested <t> texts.
private fun parseSharedStrings(bytes: ByteArray): List<String> {
    val nodes = newDocumentBuilderFactory().newDocumentBuilder().parse(InputSource(StringReader(String(bytes, Charsets.UTF_8)))).getElementsByTagName("si")
    return (0 until nodes.length).map { index ->
        buildList {
            // Walks every descendant depth-first, so rich-text runs are joined in document order,
            // along with any other nested t elements.
            fun collect(node: Node) {
                if (node.nodeName == "t") add(node.textContent.orEmpty())
                val children = node.childNodes
                for (child in 0 until children.length) collect(children.item(child))
            }
            collect(nodes.item(index))
        }.joinToString("")
    }
}

// Refuses DTDs and external entities where the platform parser supports these features.
private fun newDocumentBuilderFactory(): DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
    // Each feature is set separately, so one the parser rejects is skipped without preventing the
    // others from being set.
    runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
    runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
    runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
}

/**
 * Per-entry read cap for the Office XML parts.
 */
private const val OFFICE_XML_PREVIEW_BYTES = 512 * 1024
