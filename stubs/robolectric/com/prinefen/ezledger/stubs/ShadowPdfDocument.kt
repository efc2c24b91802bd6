// Stands in for the native half of android.graphics.pdf.PdfDocument (Skia's PDF writer), which Robolectric does not
// have: each finished page keeps the text drawn on its canvas (Robolectric's legacy canvas records it), and writeTo
// writes a plain, uncompressed PDF 1.4 with that text at the drawn places, in one font and size (the canvas keeps the
// Paint itself, not its state at drawing time). Images and shapes are not kept.
// Tests turn it on with @Config(shadows = [ShadowPdfDocument::class]).
package com.prinefen.ezledger.stubs

import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument

    /** Each finished page: its size and its content stream. */
    private val pages = mutableListOf<Pair<PdfDocument.PageInfo, ByteArray>>()

    @Implementation protected fun nativeCreateDocument(): Long = 1L

    @Implementation protected fun finishPage(page: PdfDocument.Page) {
        val canvas = Shadow.extract<ShadowCanvas>(page.canvas)
        val content = ByteArrayOutputStream()
        for (i in 0 until canvas.textHistoryCount) {
            val event = canvas.getDrawnTextEvent(i)
            val text = event.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            content.write("BT /F1 10 Tf ${event.x} ${page.info.pageHeight - event.y} Td (".toByteArray())
            content.write(text.toByteArray(Charsets.UTF_8))
            content.write(") Tj ET\n".toByteArray())
        }
        pages += page.info to content.toByteArray()
        reflector(DocumentReflector::class.java, real).finishPage(page)
    }

    @Implementation protected fun nativeFinishPage(document: Long) = Unit

    @Implementation protected fun nativeClose(document: Long) = Unit

    @Implementation protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        // Objects: 1 catalog, 2 page tree, 3 font, then a page and its content stream for each page.
        val objects = mutableListOf(
            "<< /Type /Catalog /Pages 2 0 R >>".toByteArray(),
            "<< /Type /Pages /Kids [${pages.indices.joinToString(" ") { "${4 + it * 2} 0 R" }}] /Count ${pages.size} >>".toByteArray(),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>".toByteArray(),
        )
        pages.forEachIndexed { index, (info, content) ->
            objects += ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 ${info.pageWidth} ${info.pageHeight}] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${5 + index * 2} 0 R >>").toByteArray()
            objects += "<< /Length ${content.size} >>\nstream\n".toByteArray() + content + "\nendstream".toByteArray()
        }
        val file = ByteArrayOutputStream()
        file.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { index, body ->
            file.size().also { file.write("${index + 1} 0 obj\n".toByteArray() + body + "\nendobj\n".toByteArray()) }
        }
        val xref = file.size()
        file.write("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n".toByteArray())
        offsets.forEach { file.write("%010d 00000 n \n".format(it).toByteArray()) }
        file.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        file.writeTo(out)
    }

    @ForType(PdfDocument::class)
    private interface DocumentReflector {
        @Direct fun finishPage(page: PdfDocument.Page)
    }

    companion object {
        @JvmStatic @Implementation
        // A canvas handle of Robolectric's own, so the page canvas records what is drawn and can be released.
        fun nativeStartPage(document: Long, width: Int, height: Int, left: Int, top: Int, right: Int, bottom: Int): Long =
            ReflectionHelpers.callStaticMethod(Canvas::class.java, "nInitRaster", ClassParameter.from(Long::class.javaPrimitiveType, 0L))
    }
}
