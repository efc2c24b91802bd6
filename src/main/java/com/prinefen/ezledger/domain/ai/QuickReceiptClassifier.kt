/*
 * Sorts an image, given by URI, into likely receipt, likely non-receipt or uncertain, using
 * on-device ML Kit labeling, barcode scanning and text recognition. classify decodes a small
 * bitmap, labels it, and scores the labels against strong, soft and negative sets together with a
 * layout check from ReceiptImagePreprocessor. Barcode scanning and the two text-recognition passes
 * run only when those cheaper signals make them worthwhile. The text helpers each decode their own
 * larger bitmap and treat any failure as false. The three ML Kit clients are shared by every call
 * and released together by close.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.domain.model.ClassificationResult
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.awaitResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class QuickReceiptClassifier(
    private val context: Context,
) : AutoCloseable {
    /**
     * Labels under 0.55 confidence are dropped, so each score below is either 0 or at least 0.55,
     * and thresholds such as 0.25 or 0.35 just mean a matching label exists.
     */
    private val labeler = ImageLabeling.getClient(
        ImageLabelerOptions.Builder()
            .setConfidenceThreshold(0.55f)
            .build(),
    )
    private val textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val barcodeScanner = BarcodeScanning.getClient()

    suspend fun classify(uri: String): ClassificationResult = withContext(Dispatchers.IO) {
        // This bitmap is recycled in the finally block, so nothing built from it may outlive this
        // call.
        val bitmap = BitmapDecoder.decode(context, uri, 320)
        try {
            // A timeout here is not caught and ends classify with an exception, though the finally
            // block still recycles the bitmap; sorting puts the most confident labels first for
            // take(8) below.
            val labels = withTimeout(15_000) {
                labeler.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
            }.sortedByDescending { it.confidence }
            val lowerLabels = labels.map { it.text.lowercase() }
            val rules = EzLedgerRuleConfig.current().classification
            val positive = rules.receiptVisualLabels + setOf("form", "credit card", "debit card", "banknote")
            val softPositive = setOf(
                "paper",
                "document",
                "menu",
                "money",
                "handwriting",
                "text",
                "screenshot",
                "web page",
                "mail",
                "newspaper",
                "computer screen",
            )
            val screenLabels = setOf("screenshot", "web page", "computer screen", "software", "mobile phone")
            val negative = rules.lifestyleLabels
            // Each score is the highest confidence among matching labels, or 0 when none match.
            val positiveScore = labels.filter { it.text.lowercase() in positive }.maxOfOrNull { it.confidence } ?: 0f
            val softPositiveScore = labels.filter { it.text.lowercase() in softPositive }.maxOfOrNull { it.confidence } ?: 0f
            val negativeScore = labels.filter { it.text.lowercase() in negative }.maxOfOrNull { it.confidence } ?: 0f
            // Counts matching labels rather than confidence, so two weak lifestyle labels can
            // outvote a missing strong one at the decision step.
            val negativeLabelCount = lowerLabels.count { it in negative }
            val imageScreenshotLabel = lowerLabels.any { it in screenLabels }
            val receiptLayoutLooking = ReceiptImagePreprocessor.looksLikeTextDocument(bitmap)
            // The rotated check runs only when the rescue rule is on and the upright check failed,
            // so at most one of the two layout tags is ever added.
            val rotatedReceiptLayoutLooking = rules.rotatedReceiptLayoutRescueEnabled &&
                !receiptLayoutLooking &&
                ReceiptImagePreprocessor.looksLikeRotatedTextDocument(bitmap)
            val receiptLayoutLooks = receiptLayoutLooking || rotatedReceiptLayoutLooking
            val barcodeCandidateLabels = setOf(
                "product",
                "package",
                "packaging",
                "box",
                "bottle",
                "label",
                "food",
                "drink",
                "beverage",
                "electronics",
                "computer",
                "device",
                "tool",
                "book",
                "parcel",
            )
            val shouldScanBarcode = receiptLayoutLooks ||
                positiveScore >= 0.25f ||
                softPositiveScore >= 0.35f ||
                lowerLabels.any { it in barcodeCandidateLabels }
            val barcodeHints = if (!shouldScanBarcode) {
                emptyList()
            } else {
                runCatching {
                    withTimeout(4_000) {
                        barcodeScanner.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
                    }.mapNotNull { barcode ->
                        val raw = barcode.rawValue?.trim()?.takeIf { it.length in 4..160 } ?: return@mapNotNull null
                        // Inner whitespace is removed and the value capped at 120 characters; a QR
                        // code reading "AB 12 34" becomes "qr:AB1234".
                        val sanitized = raw.replace(Regex("\\s+"), "").take(120)
                        val kind = when (barcode.format) {
                            Barcode.FORMAT_QR_CODE -> "qr"
                            Barcode.FORMAT_UPC_A,
                            Barcode.FORMAT_UPC_E,
                            Barcode.FORMAT_EAN_13,
                            Barcode.FORMAT_EAN_8,
                            -> "upc"
                            else -> "barcode"
                        }
                        "$kind:$sanitized"
                    }.distinct().take(6)
                }.getOrDefault(emptyList())
            }
            // Height over width, with width held at 1 or more to avoid dividing by zero; a 320x640
            // bitmap gives 2.0, which passes the 1.15 portrait check.
            val portraitAspect = bitmap.height.toFloat() / bitmap.width.coerceAtLeast(1).toFloat()
            // The cheap checks come first so the costly text recognition in detectUiScreenshot
            // runs only for tall images that already show screen or document hints.
            val attachedUiScreenshot = portraitAspect >= 1.15f &&
                (imageScreenshotLabel || receiptLayoutLooks || softPositiveScore >= 0.45f || positiveScore >= 0.35f) &&
                detectUiScreenshot(uri)
            // Skipped once the image counts as a UI screenshot, so at most one of the two text
            // passes returns true.
            val financialTextHint = attachedUiScreenshot.not() &&
                (receiptLayoutLooks || softPositiveScore >= 0.35f || positiveScore >= 0.25f) &&
                detectFinancialTextHint(uri)
            val obviousScreenCapture = attachedUiScreenshot ||
                (imageScreenshotLabel && receiptLayoutLooks.not() && positiveScore < 0.45f && softPositiveScore < 0.68f)
            // The first matching branch wins. A financial-text hit gives UNCERTAIN even with
            // strong receipt labels. Two lifestyle labels with a 0.60 positive score give
            // LIKELY_NON_RECEIPT even when the layout looks like a receipt.
            val state = when {
                obviousScreenCapture -> CandidateState.LIKELY_NON_RECEIPT
                financialTextHint -> CandidateState.UNCERTAIN
                negativeLabelCount >= 2 && positiveScore < 0.66f -> CandidateState.LIKELY_NON_RECEIPT
                positiveScore >= 0.66f && receiptLayoutLooks && negativeScore < 0.72f -> CandidateState.LIKELY_RECEIPT
                receiptLayoutLooks -> CandidateState.UNCERTAIN
                negativeScore >= 0.62f && positiveScore < 0.45f -> CandidateState.LIKELY_NON_RECEIPT
                softPositiveScore >= 0.68f -> CandidateState.UNCERTAIN
                negativeScore >= 0.50f -> CandidateState.LIKELY_NON_RECEIPT
                else -> CandidateState.UNCERTAIN
            }
            val score = when (state) {
                CandidateState.LIKELY_RECEIPT -> positiveScore
                // A screen capture with no lifestyle label has negativeScore 0 and so scores 1.0;
                // a 0.80 negative gives 0.20.
                CandidateState.LIKELY_NON_RECEIPT -> (1f - negativeScore).coerceIn(0f, 1f)
                else -> maxOf(positiveScore, softPositiveScore, 0.45f)
            }
            // The top eight labels, barcode hints and derived tags are merged, and distinct drops
            // repeats.
            ClassificationResult(
                state = state,
                score = score,
                labels = (lowerLabels.take(8) + barcodeHints + listOfNotNull(
                    if (receiptLayoutLooks) "receipt-layout" else null,
                    if (rotatedReceiptLayoutLooking) "rotated-receipt-layout" else null,
                    if (financialTextHint) "financial-text" else null,
                    when {
                        // attachedUiScreenshot always implies obviousScreenCapture, so this branch
                        // must come first for "ui-shell" to appear.
                        attachedUiScreenshot -> "ui-shell"
                        obviousScreenCapture -> "screen-capture"
                        else -> null
                    },
                )).distinct(),
                reason = "strong=${"%.2f".format(positiveScore)}, weak=${"%.2f".format(softPositiveScore)}, negative=${"%.2f".format(negativeScore)}, layout=$receiptLayoutLooks, rotated_layout=$rotatedReceiptLayoutLooking, financial_text=$financialTextHint, ui_screenshot=$attachedUiScreenshot",
                imageCategory = when {
                    // Screen captures always have state LIKELY_NON_RECEIPT, so this check must
                    // come before the PHOTO branch.
                    obviousScreenCapture -> ImageCategory.SCREENSHOT
                    state == CandidateState.LIKELY_RECEIPT -> ImageCategory.RECEIPT
                    state == CandidateState.LIKELY_NON_RECEIPT -> ImageCategory.PHOTO
                    else -> ImageCategory.UNCLASSIFIED
                },
            )
        } finally {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Uses a 960 bitmap for legible text. A decode failure returns false. An amount counts
     * alongside any keyword group, and money words also count with payment words: "total 12.50" is
     * true, "visa" alone is false.
     */
    private suspend fun detectFinancialTextHint(uri: String): Boolean {
        val bitmap = runCatching { BitmapDecoder.decode(context, uri, 960) }.getOrNull() ?: return false
        return try {
            val recognized = withTimeout(10_000) {
                textRecognizer.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
            }
            val text = recognized.text.lowercase()
            // Matches two-decimal numbers with or without a leading currency sign, such as "$
            // 4.99" or "12,00".
            val amount = Regex("""(?:[$€£¥]\s*\d+[.,]\d{2}|\b\d+[.,]\d{2}\b)""").containsMatchIn(text)
            val money = Regex("""\b(total|subtotal|amount|balance|tax|paid|payment)\b|合计|总计|金额|税""").containsMatchIn(text)
            val payment = Regex("""\b(visa|mastercard|amex|debit|credit|card|cash)\b|银行卡|信用卡|借记卡|现金""").containsMatchIn(text)
            val receipt = Regex("""\b(receipt|invoice|transaction|order)\b|票据|发票|交易""").containsMatchIn(text)
            (amount && (money || payment || receipt)) || (money && payment)
        } catch (error: Throwable) {
            // Recognition failures count as "no financial text".
            false
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Decodes and recognizes separately from detectFinancialTextHint; the matching rules live in
     * UiScreenshotText and EzLedgerScreenshotText.
     */
    private suspend fun detectUiScreenshot(uri: String): Boolean {
        val bitmap = runCatching { BitmapDecoder.decode(context, uri, 960) }.getOrNull() ?: return false
        return try {
            val text = withTimeout(12_000) {
                textRecognizer.process(InputImage.fromBitmap(bitmap, 0)).awaitResult()
            }.text
            UiScreenshotText.matches(text) || EzLedgerScreenshotText.matches(text)
        } catch (error: Throwable) {
            // Recognition failures count as "not a UI screenshot".
            false
        } finally {
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    /**
     * Closes all three shared clients, which classify and both helpers use.
     */
    override fun close() {
        labeler.close()
        textRecognizer.close()
        barcodeScanner.close()
    }

    companion object {
        const val MODEL_VERSION = 32
    }
}
