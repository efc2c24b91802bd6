/*
 * Runs on-device ML Kit text recognition over one receipt image in several passes and returns the
 * parse that scores best. recognize decodes the image once and runs an upright pass. Rotated
 * passes follow when isGoodEnough fails, and enhanced and cropped focused passes follow when
 * needsEnhancement holds, each check made on the current best pass. Every pass goes into one list
 * scored by rank. The winner keeps its own fields, but its OCR text is merged with the lines of
 * the other passes. Bitmaps made for a pass are recycled in finally blocks, and close releases the
 * shared recognizer.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.prinefen.ezledger.domain.document.AccountingDocumentEvidenceAnalyzer
import com.prinefen.ezledger.domain.model.ParsedReceipt
import com.prinefen.ezledger.util.awaitResult
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 基于 ML Kit 的离线收据 OCR。
 */
class ReceiptOcrEngine(private val context: Context) : AutoCloseable {

    /**
     * Shared by every pass and released only in close, so recognize must not be called after
     * close.
     */
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * Starts from the parser's accuracy, adds points for each field found and subtracts for totals
     * that contradict tax or subtotal. Example: accuracy 60, receipt, amount 1200, vendor,
     * subtotal 1100, tax 100 gives 60+45+18+8+4+4+12 = 151.
     */
    private fun rank(result: PassResult): Int {
        val parsed = result.parsed
        var score = parsed.accuracy
        val document = AccountingDocumentEvidenceAnalyzer.analyze(parsed.ocrText)
        if (parsed.isReceipt) score += 45
        else if (document.isAccountingDocument) score += 30
        if (parsed.amountMinor > 0L) score += 18
        if (parsed.vendor.isNotBlank()) score += 8
        if (parsed.merchantAddress.isNotBlank()) score += 6
        val tax = parsed.taxMinor
        val subtotal = parsed.subtotalMinor
        if (tax != null) score += 4
        if (subtotal != null) score += 4
        // The 38 and 42 point penalties outweigh the 18 point amount bonus, so an amount not above
        // the tax or below the subtotal ranks lower than having no amount.
        if (tax != null && parsed.amountMinor <= tax) score -= 38
        if (subtotal != null && parsed.amountMinor < subtotal) score -= 42
        // Allows up to 2 minor units of rounding: subtotal 1100 plus tax 100 matches a total of
        // 1202 but not 1203.
        if (tax != null && subtotal != null && abs(parsed.amountMinor - (subtotal + tax)) <= 2L) {
            score += 12
        }
        if (parsed.cardLast4.isNotBlank()) score += 4
        if (parsed.invoiceNumber.isNotBlank()) score += 3
        // Small tie-breakers: between otherwise equal parses, a focused pass (+2) beats an
        // enhanced one (+1).
        if (result.enhanced) score += 1
        if (result.focused) score += 2
        return score
    }

    /**
     * Stop condition for the rotation retries; needs a receipt or accounting document, a positive
     * amount, a vendor of at least 3 chars and accuracy 64 or more.
     */
    private fun isGoodEnough(parsed: ParsedReceipt): Boolean {
        val document = AccountingDocumentEvidenceAnalyzer.analyze(parsed.ocrText)
        return (parsed.isReceipt || document.isAccountingDocument) &&
            parsed.amountMinor > 0L &&
            parsed.vendor.length >= 3 &&
            parsed.accuracy >= 64
    }

    private fun needsRetry(parsed: ParsedReceipt): Boolean {
        return !isGoodEnough(parsed)
    }

    /**
     * Looser than !isGoodEnough: accuracy 60 with every other field present still triggers
     * rotation retries, but not enhancement or cropping, which need accuracy below 58.
     */
    private fun needsEnhancement(parsed: ParsedReceipt): Boolean {
        val document = AccountingDocumentEvidenceAnalyzer.analyze(parsed.ocrText)
        return (!parsed.isReceipt && !document.isAccountingDocument) ||
            parsed.accuracy < 58 ||
            parsed.amountMinor <= 0L ||
            parsed.vendor.length < 3
    }

    suspend fun recognize(
        uri: String,
        fallbackDate: Long,
        fileName: String,
        allowFocusedRescue: Boolean = true,
    ): ParsedReceipt {
        // Up to five passes of 18 s each can exceed the 72 s total, in which case withTimeout
        // throws and no partial result is returned.
        return withContext(Dispatchers.IO) {
            withTimeout(OCR_TOTAL_TIMEOUT_MS) {
                val original = BitmapDecoder.decode(context, uri, maxEdge = 2400)
                try {
                    val passes = mutableListOf<PassResult>()
                    passes += runPass(original, 0, false, false, fallbackDate, fileName)
                    // Safe here because the list holds exactly one pass.
                    var best = passes.maxBy { rank(it) }

                    if (needsRetry(best.parsed)) {
                        // Landscape images try 90 then 270 degrees. Portrait images try 180 then
                        // 90.
                        val angles = if (original.width > original.height) listOf(90, 270) else listOf(180, 90)
                        for (angle in angles) {
                            val rotated = ReceiptImagePreprocessor.rotate(original, angle)
                            try {
                                passes += runPass(rotated, angle, false, false, fallbackDate, fileName)
                                best = passes.maxBy { rank(it) }
                            } finally {
                                // rotate may hand back the original instance, so only a distinct
                                // bitmap is recycled; otherwise later passes would read a recycled
                                // original.
                                if (rotated !== original && !rotated.isRecycled) rotated.recycle()
                            }
                            // best is refreshed after each rotated pass, so the loop stops as soon
                            // as any orientation is good enough.
                            if (isGoodEnough(best.parsed)) break
                        }
                    }

                    if (needsEnhancement(best.parsed)) {
                        // Enhancement is applied in the orientation of the best pass so far.
                        val oriented = if (best.angle == 0) original else ReceiptImagePreprocessor.rotate(original, best.angle)
                        val enhanced = ReceiptImagePreprocessor.enhanceForText(oriented)
                        try {
                            passes += runPass(enhanced, best.angle, true, false, fallbackDate, fileName)
                        } finally {
                            if (!enhanced.isRecycled) enhanced.recycle()
                            if (oriented !== original && !oriented.isRecycled) oriented.recycle()
                        }
                    }

                    // Recomputed so the enhanced pass counts when choosing the angle and check for
                    // cropping.
                    best = passes.maxBy { rank(it) }
                    // 整幅画面的文本若像截图或界面，则不做局部裁剪重试。
                    val fullFrameTextBeforeFocus = passes
                        .filterNot { pass -> pass.focused }
                        .joinToString("\n") { pass -> pass.parsed.ocrText }
                        .take(MAX_OCR_TEXT_CHARS)
                    // Built only from non-focused passes and capped at MAX_OCR_TEXT_CHARS before
                    // matching.
                    val focusedRescueBlockedByUi =
                        EzLedgerScreenshotText.matches(fullFrameTextBeforeFocus) ||
                            UiScreenshotText.matches(fullFrameTextBeforeFocus)
                    if (
                        allowFocusedRescue &&
                        !focusedRescueBlockedByUi &&
                        needsEnhancement(best.parsed)
                    ) {
                        val oriented = if (best.angle == 0) original else ReceiptImagePreprocessor.rotate(original, best.angle)
                        val cropped = ReceiptImagePreprocessor.cropLikelyReceiptColumn(oriented)
                        try {
                            if (cropped != null) {
                                val enhancedCrop = ReceiptImagePreprocessor.enhanceForText(cropped)
                                try {
                                    // Uses runOptionalPass, so a failed or timed-out crop pass is
                                    // dropped instead of failing the whole recognition.
                                    runOptionalPass(enhancedCrop, best.angle, true, true, fallbackDate, fileName)
                                        ?.let(passes::add)
                                } finally {
                                    if (!enhancedCrop.isRecycled) enhancedCrop.recycle()
                                }
                            }
                        } finally {
                            if (cropped != null && !cropped.isRecycled) cropped.recycle()
                            if (oriented !== original && !oriented.isRecycled) oriented.recycle()
                        }
                    }

                    val winner = passes.maxBy { rank(it) }
                    val fullFrameOcrText = passes
                        .filterNot { it.focused }
                        .joinToString(separator = "\n") { it.parsed.ocrText }
                        .take(MAX_OCR_TEXT_CHARS)
                    // Winner lines come first, then the other passes' lines. Lines are trimmed,
                    // blanks dropped and duplicates removed ignoring case, keeping the first copy,
                    // so the winner's wording survives.
                    val combinedOcrText = (sequenceOf(winner) + passes.asSequence().filterNot { it === winner })
                        .flatMap { pass -> pass.parsed.ocrText.lineSequence() }
                        .mapNotNull { line ->
                            val normalized = line.trim()
                            normalized.takeIf { it.isNotBlank() }
                        }
                        .distinctBy { it.lowercase() }
                        .joinToString(separator = "\n")
                        .take(MAX_OCR_TEXT_CHARS)
                    // Falls back to the winner's own text if merging left nothing.
                    winner.parsed.copy(
                        ocrText = combinedOcrText.ifBlank { winner.parsed.ocrText },
                        fullFrameText = fullFrameOcrText,
                        fullFrameUiShell = EzLedgerScreenshotText.matches(fullFrameOcrText) ||
                            UiScreenshotText.matches(fullFrameOcrText),
                        focusedResult = winner.focused,
                    )
                } finally {
                    // Runs even on timeout or failure, after every derived bitmap has already been
                    // handled in its own finally.
                    if (!original.isRecycled) original.recycle()
                }
            }
        }
    }

    private suspend fun runPass(
        bitmap: Bitmap,
        angle: Int,
        enhanced: Boolean,
        focused: Boolean,
        fallbackDate: Long,
        fileName: String,
    ): PassResult {
        // Rotation is passed as 0 because the bitmap is already rotated. A timeout or recognition
        // error here propagates and aborts recognize.
        val visionText = withTimeout(OCR_PASS_TIMEOUT_MS) {
            recognizer.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
        }
        return PassResult(
            angle = angle,
            enhanced = enhanced,
            focused = focused,
            parsed = OcrParser.parse(visionText.text, fallbackDate, fileName),
        )
    }

    private suspend fun runOptionalPass(
        bitmap: Bitmap,
        angle: Int,
        enhanced: Boolean,
        focused: Boolean,
        fallbackDate: Long,
        fileName: String,
    ): PassResult? {
        // withTimeoutOrNull yields null on this pass's own timeout. Cancellation from outside,
        // including the total timeout, is rethrown so the caller still stops.
        return try {
            withTimeoutOrNull(OCR_PASS_TIMEOUT_MS) {
                val visionText = recognizer.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
                PassResult(
                    angle = angle,
                    enhanced = enhanced,
                    focused = focused,
                    parsed = OcrParser.parse(visionText.text, fallbackDate, fileName),
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Throwable) {
            // Any other recognition or parsing error makes this optional pass count as absent.
            null
        }
    }

    override fun close() {
        recognizer.close()
    }

    /**
     * One recognition attempt: the angle applied, whether the image was enhanced or cropped
     * (focused), and the parsed result that rank scores.
     */
    private data class PassResult(
        val angle: Int,
        val enhanced: Boolean,
        val focused: Boolean,
        val parsed: ParsedReceipt,
    )

    private companion object {
        /**
         * Cap on both merged text fields, applied after joining.
         */
        const val MAX_OCR_TEXT_CHARS = 24_000
        const val OCR_PASS_TIMEOUT_MS = 18_000L
        const val OCR_TOTAL_TIMEOUT_MS = 72_000L
    }
}
