// Stands in for the native PDF engine behind android.graphics.pdf.PdfRenderer (PdfProcessor over pdfium), which Robolectric
// does not have: it opens a file that starts as a PDF, counts its pages and reads each page's size from its MediaBox, and
// renders nothing (a page stays as the caller cleared it). A file that is not a PDF or has no page is refused, as the
// real engine refuses it. Tests turn it on with @Config(shadows = [ShadowPdfProcessor::class]).
package com.prinefen.ezledger.stubs

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.LoadParams
import android.graphics.pdf.RenderParams
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
class ShadowPdfProcessor {
    /** Each page's width and height in points. */
    private var pages: List<Pair<Int, Int>> = emptyList()

    @Implementation protected fun __constructor__() = Unit

    @Implementation protected fun create(descriptor: ParcelFileDescriptor, params: LoadParams?) {
        val text = FileInputStream(descriptor.fileDescriptor).readBytes().toString(Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pages = Regex("""/Type\s*/Page(?![a-zA-Z])[^>]*""").findAll(text).map { page ->
            val box = Regex("""/MediaBox\s*\[\s*([\d.]+)\s+([\d.]+)\s+([\d.]+)\s+([\d.]+)""").find(page.value)
                ?.groupValues?.drop(1)?.map { it.toDouble() }
            if (box == null) 612 to 792 else (box[2] - box[0]).toInt() to (box[3] - box[1]).toInt()
        }.toList()
        if (pages.isEmpty()) throw IOException("file not in PDF format or corrupted")
    }

    @Implementation protected fun getNumPages(): Int = pages.size

    @Implementation protected fun getPageWidth(page: Int): Int = pages[page].first

    @Implementation protected fun getPageHeight(page: Int): Int = pages[page].second

    @Implementation protected fun retainPage(page: Int) = Unit

    @Implementation protected fun releasePage(page: Int) = Unit

    @Implementation protected fun renderPage(page: Int, bitmap: Bitmap, clip: Rect?, transform: Matrix?, params: RenderParams?, forPrinting: Boolean) = Unit

    @Implementation protected fun ensurePdfDestroyed() = Unit
}
