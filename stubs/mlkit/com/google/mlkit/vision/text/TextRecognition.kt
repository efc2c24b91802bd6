// Stands in for ML Kit text recognition (com.google.mlkit.vision.text: TextRecognition, TextRecognizer, Text),
// which needs Android-native libraries: it runs the Tesseract command (Debian tesseract-ocr with the eng and
// chi_sim data) on a temporary PNG and builds the text, blocks and lines with their boxes from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor

/** Implemented by the Latin and Chinese options; languages is Tesseract's -l argument. */
interface TextRecognizerOptionsInterface {
    val languages: String
}

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TextRecognizer(options.languages)
}

class TextRecognizer internal constructor(private val languages: String) : AutoCloseable {
    /** The bitmap is written out before this returns, so the caller may recycle it at once. */
    fun process(image: InputImage): Task<Text> {
        val png = File.createTempFile("ocr", ".png")
        try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } catch (error: Throwable) {
            png.delete()
            throw error
        }
        return Tasks.call(Dispatchers.IO.asExecutor()) {
            try {
                val builder = ProcessBuilder("tesseract", png.path, "-", "-l", languages, "tsv")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                // Tesseract's OpenMP threads slow it down a hundredfold on a busy machine; one thread is fastest.
                builder.environment()["OMP_THREAD_LIMIT"] = "1"
                val process = builder.start()
                val tsv = process.inputStream.bufferedReader().use { it.readText() }
                val exit = process.waitFor()
                if (exit != 0) throw IOException("tesseract exited with $exit")
                parseTsv(tsv)
            } finally {
                png.delete()
            }
        }
    }

    /** Columns: level page block paragraph line word left top width height confidence text; words are level 5. */
    private fun parseTsv(tsv: String): Text {
        val words = tsv.lineSequence().drop(1).map { it.split('\t') }
            .filter { it.size >= 12 && it[0] == "5" && it[11].isNotBlank() }
            .toList()
        val blocks = words.groupBy { it[2] }.values.map { blockWords ->
            Text.TextBlock(
                blockWords.groupBy { it[3] to it[4] }.values.map { lineWords ->
                    val box = Rect()
                    lineWords.forEach {
                        val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
                        box.union(left, top, left + width, top + height)
                    }
                    // Tesseract splits Chinese text into single characters; ML Kit joins them without spaces.
                    val text = lineWords.joinToString(" ") { it[11].trim() }.replace(CJK_GAP, "")
                    Text.Line(text, box)
                },
            )
        }
        return Text(blocks.joinToString("\n") { block -> block.lines.joinToString("\n") { it.text } }, blocks)
    }

    override fun close() = Unit

    private companion object {
        val CJK_GAP = Regex("(?<=[\\u3000-\\u9fff\\uff00-\\uffef]) (?=[\\u3000-\\u9fff\\uff00-\\uffef])")
    }
}

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}
