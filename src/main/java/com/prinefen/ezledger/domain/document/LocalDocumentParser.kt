/*
 * Pulls searchable text out of a stored media file, picking a reader from the media kind and the
 * file extension and turning any exception a reader throws into a FAILED result. Plain text, CSV
 * and EML files are decoded and cleaned, and RTF files have their control words and braces
 * stripped. DOCX, XLSX and PPTX files are read as ZIP archives, and only their matching XML
 * entries are tag-stripped. PDFs first try the literal text-show strings in the raw bytes, then
 * fall back to rendering pages and running ML Kit text recognition. The companion constants cap
 * bytes, entries, pages, time per page and stored text length, and every path passes through
 * sanitize.
 */
package com.prinefen.ezledger.domain.document

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.util.awaitResult
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class LocalDocumentParser(
    private val context: Context,
) {
    /**
     * Runs on the IO dispatcher because every reader does blocking stream or file-descriptor work.
     * Kinds with no matching branch get NOT_REQUIRED with empty text.
     */
    suspend fun extract(media: MediaFileEntity): DocumentExtractionResult = withContext(Dispatchers.IO) {
        // Example: "Report.DOCX" gives "docx". A name with no dot gives an empty string, so it
        // falls to the unsupported branches.
        val extension = media.displayName.substringAfterLast('.', "").lowercase(Locale.US)
        // A SecurityException from the content resolver gets its own reason code. Any other
        // failure, such as a corrupt ZIP or a PdfRenderer error, gets the generic one. Both keep
        // the exception message.
        runCatching {
            when (media.kind) {
                MediaKind.PDF -> extractPdf(media)
                MediaKind.WORD -> {
                    // Headers and footers use prefix matching, so "word/header1.xml" and
                    // "word/footer2.xml" are included along with the main body.
                    if (extension == "docx") extractOoxml(media, setOf("word/document.xml", "word/header", "word/footer"))
                    else unsupportedLegacy("Legacy Word format requires a dedicated binary parser")
                }
                MediaKind.EXCEL -> {
                    when (extension) {
                        "xlsx" -> extractOoxml(media, setOf("xl/sharedstrings.xml", "xl/worksheets/"))
                        "csv" -> extractPlainText(media)
                        else -> unsupportedLegacy("Legacy Excel format requires a dedicated binary parser")
                    }
                }
                MediaKind.POWERPOINT -> {
                    if (extension == "pptx") extractOoxml(media, setOf("ppt/slides/")) else unsupportedLegacy("Legacy PowerPoint format requires a dedicated binary parser")
                }
                MediaKind.DOCUMENT -> {
                    when (extension) {
                        "txt" -> extractPlainText(media)
                        "rtf" -> extractRtf(media)
                        else -> unsupportedLegacy("Unsupported text format")
                    }
                }
                MediaKind.EMAIL -> {
                    if (extension == "eml") extractPlainText(media) else unsupportedLegacy("Outlook MSG requires a dedicated binary parser")
                }
                else -> DocumentExtractionResult(TextParseState.NOT_REQUIRED, "", mimeType = media.mimeType)
            }
        }.getOrElse { error ->
            when (error) {
                is SecurityException -> DocumentExtractionResult(
                    state = TextParseState.FAILED,
                    text = "",
                    reason = 4L,
                    message = error.message.orEmpty(),
                    mimeType = media.mimeType,
                )
                else -> DocumentExtractionResult(
                    state = TextParseState.FAILED,
                    text = "",
                    reason = 36L,
                    message = error.message.orEmpty(),
                    mimeType = media.mimeType,
                )
            }
        }
    }

    /**
     * No mimeType is passed here, so these results keep whatever default DocumentExtractionResult
     * declares.
     */
    private fun unsupportedLegacy(message: String) = DocumentExtractionResult(
        state = TextParseState.UNSUPPORTED,
        text = "",
        reason = 4096L,
        message = message,
    )

    /**
     * The stored uri string is re-parsed on each call. A null stream from the resolver becomes an
     * IllegalStateException, which extract turns into a FAILED result.
     */
    private fun open(media: MediaFileEntity) = context.contentResolver.openInputStream(Uri.parse(media.uri))
        ?: error("Unable to open ${media.displayName}")

    private fun extractPlainText(media: MediaFileEntity): DocumentExtractionResult {
        // Only the first MAX_TEXT_BYTES are read, so larger files are silently cut off rather than
        // rejected.
        val bytes = open(media).use { it.readBounded(MAX_TEXT_BYTES) }
        return resultForText(sanitize(bytes.decodeText()), media.mimeType)
    }

    private fun extractRtf(media: MediaFileEntity): DocumentExtractionResult {
        val bytes = open(media).use { it.readBounded(MAX_TEXT_BYTES) }
        // Hex escapes such as \'e9 are removed before the control-word pass. Otherwise the
        // control-word regex would leave the two hex digits behind as text.
        val text = bytes.decodeText()
            .replace(Regex("\\\\'[0-9a-fA-F]{2}"), " ")
            .replace(Regex("\\\\[a-zA-Z]+-?\\d* ?"), " ")
            .replace('{', ' ')
            .replace('}', ' ')
        return resultForText(sanitize(text), media.mimeType)
    }

    /**
     * Entry names are lowercased before the prefix test, which is why the accepted prefixes are
     * written in lowercase, for example "xl/sharedstrings.xml".
     */
    private fun extractOoxml(media: MediaFileEntity, acceptedPrefixes: Set<String>): DocumentExtractionResult {
        val output = ArrayList<String>()
        var total = 0
        var entries = 0
        open(media).use { source ->
            ZipInputStream(source.buffered()).use { zip ->
                while (entries < MAX_ZIP_ENTRIES) {
                    // A null nextEntry means the archive has ended. The MAX_ZIP_ENTRIES limit
                    // counts every entry, matched or not.
                    val entry = zip.nextEntry ?: break
                    entries++
                    val name = entry.name.lowercase(Locale.US)
                    if (!entry.isDirectory && acceptedPrefixes.any { name.startsWith(it) }) {
                        // The limit passed in shrinks as text builds up, so all matched entries
                        // together never exceed MAX_ZIP_TEXT_BYTES. Once the budget is spent,
                        // readBounded returns an empty array.
                        val bytes = zip.readBounded(MAX_ZIP_TEXT_BYTES - total)
                        total += bytes.size
                        output.add(xmlToText(bytes.toString(Charsets.UTF_8)))
                        // Stops as soon as the shared byte budget is used up, so later entries are
                        // never opened.
                        if (total >= MAX_ZIP_TEXT_BYTES) break
                    }
                    zip.closeEntry()
                }
            }
        }
        // Keeps the text from each entry on its own line, joined in archive order.
        val text = sanitize(output.joinToString("\n"))
        // An archive that opens but yields no text is marked PARTIAL, not FAILED as with plain
        // text.
        return DocumentExtractionResult(
            state = if (text.isBlank()) TextParseState.PARTIAL else TextParseState.SUCCESS,
            text = text.take(MAX_PERSISTED_TEXT),
            mimeType = media.mimeType,
            reason = if (text.isBlank()) 8192L else 0L,
        )
    }

    private suspend fun extractPdf(media: MediaFileEntity): DocumentExtractionResult {
        val bytes = open(media).use { it.readBounded(MAX_PDF_BYTES) }
        // The "%PDF" check looks only at the first eight bytes. ISO-8859-1 maps each byte to
        // exactly one character.
        val header = bytes.take(8).toByteArray().toString(Charsets.ISO_8859_1)
        if (!header.startsWith("%PDF")) {
            return DocumentExtractionResult(TextParseState.FAILED, "", mimeType = media.mimeType, reason = 68L, message = "PDF signature missing")
        }
        // Decoding the whole buffer as ISO-8859-1 keeps one character per byte, so the binary PDF
        // operators stay searchable as text.
        val raw = String(bytes, Charsets.ISO_8859_1)
        // This is a plain substring test on the raw bytes, so any occurrence of "/Encrypt"
        // anywhere in the first 20 MB stops extraction.
        if ("/Encrypt" in raw) {
            return DocumentExtractionResult(TextParseState.FAILED, "", mimeType = media.mimeType, reason = 16L, message = "Encrypted PDF")
        }
        val textLayer = sanitize(extractPdfLiteralText(raw))
        // With 80 or more characters from the text layer, OCR is skipped entirely.
        if (textLayer.length >= MIN_USEFUL_TEXT) {
            return DocumentExtractionResult(TextParseState.SUCCESS, textLayer.take(MAX_PERSISTED_TEXT), mimeType = media.mimeType)
        }
        // Any short text-layer result is passed on as seed text, so OCR output is added after it
        // rather than replacing it.
        return ocrPdf(media, textLayer)
    }

    private suspend fun ocrPdf(media: MediaFileEntity, seedText: String): DocumentExtractionResult {
        // A second handle is opened here because PdfRenderer needs a seekable file descriptor, not
        // the stream used above.
        val descriptor = context.contentResolver.openFileDescriptor(Uri.parse(media.uri), "r")
            ?: return DocumentExtractionResult(TextParseState.FAILED, seedText, mimeType = media.mimeType, reason = 2L, message = "Unable to open PDF descriptor")
        descriptor.use { pfd ->
            val renderer = PdfRenderer(pfd)
            renderer.use { pdf ->
                val pageCount = pdf.pageCount
                val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
                try {
                    // Only the first MAX_PDF_OCR_PAGES pages are recognised. The full page count
                    // is kept so a PARTIAL result can be reported later.
                    val pages = minOf(pageCount, MAX_PDF_OCR_PAGES)
                    val text = StringBuilder(seedText)
                    for (index in 0 until pages) {
                        // Each page gets its own 20-second limit. A TimeoutCancellationException
                        // escapes to extract's catch, which drops all text gathered so far.
                        withTimeout(PDF_PAGE_TIMEOUT_MS) {
                            pdf.openPage(index).use { page ->
                                val scale = minOf(
                                    MAX_RENDER_DIMENSION / page.width.coerceAtLeast(1).toFloat(),
                                    MAX_RENDER_DIMENSION / page.height.coerceAtLeast(1).toFloat(),
                                    2f,
                                ).coerceAtLeast(1f)
                                // The scale fits the page within 1800 px, at most doubled and
                                // never shrunk. For example, 612×792 gives min(2.94, 2.27, 2) = 2,
                                // so the bitmap is 1224×1584. A 2000×3000 page gives 0.6, which is
                                // raised to 1.
                                val bitmap = Bitmap.createBitmap(
                                    (page.width * scale).toInt().coerceAtLeast(1),
                                    (page.height * scale).toInt().coerceAtLeast(1),
                                    Bitmap.Config.ARGB_8888,
                                )
                                // Fills the bitmap with white first, because render draws onto the
                                // existing pixels and transparent areas would otherwise stay
                                // unfilled.
                                bitmap.eraseColor(Color.WHITE)
                                try {
                                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                                    val result = recognizer.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
                                    if (result.text.isNotBlank()) {
                                        text.appendLine().append(result.text)
                                    }
                                } finally {
                                    // Recycles each bitmap after its page, so at most one
                                    // full-size bitmap is held at a time.
                                    bitmap.recycle()
                                }
                            }
                        }
                    }
                    val cleaned = sanitize(text.toString())
                    return DocumentExtractionResult(
                        state = when {
                            cleaned.isBlank() -> TextParseState.FAILED
                            // A blank result outranks truncation: no text means FAILED even when
                            // pages were skipped.
                            pageCount > pages -> TextParseState.PARTIAL
                            else -> TextParseState.SUCCESS
                        },
                        text = cleaned.take(MAX_PERSISTED_TEXT),
                        pageCount = pageCount,
                        reason = if (cleaned.isBlank()) 8194L else 0L,
                        message = if (pageCount > pages) {
                            "Only first $pages pages parsed locally"
                        } else {
                            ""
                        },
                        mimeType = media.mimeType,
                    )
                } finally {
                    // Closes the recognizer whether recognition succeeds, times out or throws.
                    recognizer.close()
                }
            }
        }
    }

    private fun extractPdfLiteralText(raw: String): String {
        val output = StringBuilder()
        // Matches a parenthesised string of 2 to 500 characters (escaped pairs count as one)
        // followed by a Tj, ' or " operator. For example, "(Total 12) Tj" yields "Total 12". Hex
        // strings and TJ arrays are not matched.
        val regex = Regex("\\((?:\\\\.|[^\\)]){2,500}\\)\\s*(?:Tj|'|\")")
        // At most 5,000 matches are examined, whatever the size of the file.
        for (match in regex.findAll(raw).take(5_000)) {
            val source = match.value.substringAfter('(').substringBeforeLast(')')
            // The escapes \n and \r become newlines and \t becomes a space. The escaped characters
            // (, ) and \ become themselves. Any other backslash sequence is left as it is.
            val decoded = Regex("\\\\([nrt()\\\\])").replace(source) {
                when (val c = it.groupValues[1]) {
                    "n", "r" -> "\n"
                    "t" -> " "
                    else -> c
                }
            }
            // Skips fragments with fewer than two letters or digits, such as lone punctuation or
            // single glyph codes.
            if (decoded.count { it.isLetterOrDigit() } >= 2) output.append(decoded).append('\n')
        }
        return output.toString()
    }

    private fun resultForText(text: String, mime: String) = DocumentExtractionResult(
        state = if (text.isBlank()) TextParseState.FAILED else TextParseState.SUCCESS,
        text = text.take(MAX_PERSISTED_TEXT),
        reason = if (text.isBlank()) 8196L else 0L,
        mimeType = mime,
    )

    private fun InputStream.readBounded(maxBytes: Int): ByteArray {
        // A non-positive limit reads nothing. extractOoxml relies on this once its budget is
        // spent.
        if (maxBytes <= 0) return ByteArray(0)
        val output = ByteArrayOutputStream(minOf(maxBytes, 64 * 1024))
        val buffer = ByteArray(16 * 1024)
        var total = 0
        while (total < maxBytes) {
            // Never asks for more than the remaining allowance, so the result is at most maxBytes
            // long.
            val read = read(buffer, 0, minOf(buffer.size, maxBytes - total))
            if (read <= 0) break
            output.write(buffer, 0, read)
            total += read
        }
        return output.toByteArray()
    }

    private fun ByteArray.decodeText(): String {
        if (isEmpty()) return ""
        // The byte-order mark picks UTF-8, UTF-16LE or UTF-16BE. Without a mark, UTF-8 is assumed.
        val charset = when {
            size >= 3 && this[0] == 0xEF.toByte() && this[1] == 0xBB.toByte() && this[2] == 0xBF.toByte() -> Charsets.UTF_8
            size >= 2 && this[0] == 0xFF.toByte() && this[1] == 0xFE.toByte() -> Charsets.UTF_16LE
            size >= 2 && this[0] == 0xFE.toByte() && this[1] == 0xFF.toByte() -> Charsets.UTF_16BE
            else -> Charsets.UTF_8
        }
        // A fresh decoder reports malformed input instead of replacing it. On any error, the bytes
        // are decoded as ISO-8859-1, which accepts every byte.
        return runCatching { charset.newDecoder().decode(ByteBuffer.wrap(this)).toString() }.getOrElse { String(this, Charsets.ISO_8859_1) }
    }

    /**
     * Paragraph and row closing tags become newlines before all other tags become spaces. "&amp;"
     * is replaced last, so "&amp;lt;" ends up as the text "&lt;" rather than "<".
     */
    private fun xmlToText(xml: String): String = xml
        .replace(Regex("<w:tab[^>]*/>"), "\t")
        .replace(Regex("</(?:w:p|a:p|row|text:p)>"), "\n")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&")

    /**
     * Example: "a \t b\n\n\n\nc " becomes "a b\n\nc". Tabs and spaces collapse to a single space,
     * and runs of three or more newlines shrink to one blank line.
     */
    private fun sanitize(value: String): String = value
        .replace('\u0000', ' ')
        .replace(Regex("[\\t ]+"), " ")
        .replace(Regex("\\n{3,}"), "\n\n")
        .trim()

    /**
     * Byte limits are in bytes, MAX_PERSISTED_TEXT and MIN_USEFUL_TEXT are in characters, and the
     * timeout is in milliseconds.
     */
    companion object {
        private const val MIN_USEFUL_TEXT = 80
        private const val MAX_PDF_OCR_PAGES = 3
        private const val MAX_PDF_BYTES = 20 * 1024 * 1024
        private const val MAX_TEXT_BYTES = 5 * 1024 * 1024
        private const val MAX_ZIP_TEXT_BYTES = 5 * 1024 * 1024
        private const val MAX_ZIP_ENTRIES = 300
        private const val MAX_RENDER_DIMENSION = 1800
        private const val PDF_PAGE_TIMEOUT_MS = 20_000L
        private const val MAX_PERSISTED_TEXT = 120_000
    }
}
