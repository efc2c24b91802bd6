/*
 * Prepares receipt photos for text recognition by rotating them, judging whether they look like a
 * light page of dark text in either orientation, cropping to the paper column, and stretching
 * grayscale contrast. Each function takes a Bitmap and returns a new bitmap or a verdict, and no
 * state is kept between calls. The crop runs the orientation-agnostic text check first and returns
 * null when any of its gates fails. Luminance uses integer weights 77/150/29, which sum to 256, so
 * shifting right by 8 gives a value from 0 to 255.
 */
package com.prinefen.ezledger.domain.ai

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

object ReceiptImagePreprocessor {

    /**
     * Returns the same instance for any multiple of 360, including -360, because Kotlin's % keeps
     * the sign and still gives 0. Otherwise it builds a new filtered bitmap, whose width and
     * height swap for 90 or 270.
     */
    fun rotate(source: Bitmap, degrees: Int): Bitmap {
        if (degrees % 360 == 0) return source
        val matrix = Matrix().apply {
            postRotate(degrees.toFloat())
        }
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    // Samples along rows: horizontal text lines show up as frequent luminance jumps within a row.
    fun looksLikeTextDocument(source: Bitmap): Boolean {
        // Clamping to 1 keeps width - 1 and height - 1 non-negative for the pixel clamp inside the
        // loop.
        val width = source.width.coerceAtLeast(1)
        val height = source.height.coerceAtLeast(1)
        // This aims for about 96 samples per row. For 1920x1080, xStep is 20 and yStep is 8, and
        // the scan starts at x 10 and y 4, so each sample sits mid-cell.
        val xStep = max(1, width / 96)
        val yStep = max(1, height / 128)
        var samples = 0
        var lightNeutral = 0
        var dark = 0
        var edges = 0
        var comparisons = 0
        var textLikeRows = 0
        var sampledRows = 0

        var y = yStep / 2
        while (y < height) {
            var previousLuma = -1
            var rowEdges = 0
            var rowComparisons = 0
            var x = xStep / 2
            while (x < width) {
                val color = source.getPixel(x.coerceAtMost(width - 1), y.coerceAtMost(height - 1))
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                val luma = (red * 77 + green * 150 + blue * 29) shr 8
                // Chroma is the spread between the largest and smallest channel, so a gray pixel
                // scores near 0.
                val chroma = max(red, max(green, blue)) - min(red, min(green, blue))

                // Bright, low-chroma pixels count as paper and dark ones count as ink. A jump of
                // 45 or more in luma between horizontal neighbours counts as an edge.
                if (luma >= 135 && chroma <= 95) lightNeutral++
                if (luma <= 92) dark++
                if (previousLuma >= 0) {
                    if (abs(luma - previousLuma) >= 45) {
                        edges++
                        rowEdges++
                    }
                    comparisons++
                    rowComparisons++
                }
                previousLuma = luma
                samples++
                x += xStep
            }
            if (rowComparisons > 0) {
                val rowEdgeDensity = rowEdges.toFloat() / rowComparisons
                // With 95 comparisons per row, a row needs 7 jumps (6.175 rounded up) to count as
                // text-like.
                if (rowEdgeDensity >= 0.065f) textLikeRows++
            }
            sampledRows++
            y += yStep
        }

        // Tiny images are rejected here. For example, 10x10 gives steps of 1 and only 100 samples.
        if (samples < 200 || comparisons == 0 || sampledRows == 0) return false
        val lightRatio = lightNeutral.toFloat() / samples
        val darkRatio = dark.toFloat() / samples
        val edgeDensity = edges.toFloat() / comparisons
        val textLikeRowRatio = textLikeRows.toFloat() / sampledRows
        // All four must hold: paper covers 25–92% of samples, ink 2.5–48%, the overall jump rate
        // is at least 5.5%, and at least 12% of rows are text-like. A blank white page fails the
        // ink floor.
        return lightRatio in 0.25f..0.92f &&
            darkRatio in 0.025f..0.48f &&
            edgeDensity >= 0.055f &&
            textLikeRowRatio >= 0.12f
    }

    // Same heuristic as looksLikeTextDocument, but scanning columns for text rotated by 90 degrees.
    fun looksLikeRotatedTextDocument(source: Bitmap): Boolean {
        val width = source.width.coerceAtLeast(1)
        val height = source.height.coerceAtLeast(1)
        // The steps are swapped relative to the row scan, giving about 96 samples down each of
        // about 128 columns. The thresholds below match the row version, so the two should change
        // together.
        val xStep = max(1, width / 128)
        val yStep = max(1, height / 96)
        var samples = 0
        var lightNeutral = 0
        var dark = 0
        var edges = 0
        var comparisons = 0
        var textLikeColumns = 0
        var sampledColumns = 0

        var x = xStep / 2
        while (x < width) {
            var previousLuma = -1
            var columnEdges = 0
            var columnComparisons = 0
            var y = yStep / 2
            while (y < height) {
                val color = source.getPixel(x.coerceAtMost(width - 1), y.coerceAtMost(height - 1))
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                val luma = (red * 77 + green * 150 + blue * 29) shr 8
                val chroma = max(red, max(green, blue)) - min(red, min(green, blue))

                if (luma >= 135 && chroma <= 95) lightNeutral++
                if (luma <= 92) dark++
                if (previousLuma >= 0) {
                    if (abs(luma - previousLuma) >= 45) {
                        edges++
                        columnEdges++
                    }
                    comparisons++
                    columnComparisons++
                }
                previousLuma = luma
                samples++
                y += yStep
            }
            if (columnComparisons > 0) {
                val columnEdgeDensity = columnEdges.toFloat() / columnComparisons
                if (columnEdgeDensity >= 0.065f) textLikeColumns++
            }
            sampledColumns++
            x += xStep
        }

        if (samples < 200 || comparisons == 0 || sampledColumns == 0) return false
        val lightRatio = lightNeutral.toFloat() / samples
        val darkRatio = dark.toFloat() / samples
        val edgeDensity = edges.toFloat() / comparisons
        val textLikeColumnRatio = textLikeColumns.toFloat() / sampledColumns
        return lightRatio in 0.25f..0.92f &&
            darkRatio in 0.025f..0.48f &&
            edgeDensity >= 0.055f &&
            textLikeColumnRatio >= 0.12f
    }

    /**
     * The column scan runs only when the row scan fails, so upright images cost a single pass.
     */
    fun looksLikeTextDocumentAnyOrientation(source: Bitmap): Boolean =
        looksLikeTextDocument(source) || looksLikeRotatedTextDocument(source)

    // Finds the widest run of paper-coloured vertical buckets and crops to it, falling back to fixed side margins.
    fun cropLikelyReceiptColumn(source: Bitmap): Bitmap? {
        val width = source.width
        val height = source.height
        // Both sides must be at least 640 pixels. The height minimum guarantees the later
        // 480-pixel crop check can pass, since 640 gives a crop height of 621.
        if (width < 640 || height < 640) return null
        if (!looksLikeTextDocumentAnyOrientation(source)) return null

        // The width is split into 72 vertical strips, and each is probed at its centre x at 120
        // evenly spaced heights.
        val bucketCount = 72
        val sampleRows = 120
        val active = BooleanArray(bucketCount) { index ->
            val sampleX = (((index + 0.5f) / bucketCount) * width).toInt().coerceIn(0, width - 1)
            var paper = 0
            var total = 0
            repeat(sampleRows) { row ->
                val sampleY = (((row + 0.5f) / sampleRows) * height).toInt().coerceIn(0, height - 1)
                val color = source.getPixel(sampleX, sampleY)
                val red = Color.red(color)
                val green = Color.green(color)
                val blue = Color.blue(color)
                val luma = (red * 77 + green * 150 + blue * 29) shr 8
                val chroma = max(red, max(green, blue)) - min(red, min(green, blue))
                // Paper here is looser than in the text check: moderately bright and low-chroma,
                // or very bright at any chroma. A strip is active at 36%, so 44 of 120 probes
                // (0.367) pass and 43 (0.358) fail.
                if ((luma >= 115 && chroma <= 105) || luma >= 178) paper++
                total++
            }
            total > 0 && paper.toFloat() / total >= 0.36f
        }

        var bestStart = -1
        var bestEnd = -1
        var runStart = -1
        // The loop runs one past the last bucket so that a run touching the right edge still gets
        // closed. The strict comparison keeps the earlier run on ties. Active buckets 10..49 give
        // bestStart 10 and bestEnd 49.
        for (index in 0..bucketCount) {
            val on = index < bucketCount && active[index]
            if (on && runStart < 0) runStart = index
            if ((!on || index == bucketCount) && runStart >= 0) {
                val runEnd = index - 1
                if (bestStart < 0 || runEnd - runStart > bestEnd - bestStart) {
                    bestStart = runStart
                    bestEnd = runEnd
                }
                runStart = -1
            }
        }

        val sideMarginFraction = 0.09f
        // Buckets 10..49 give 40/72 ≈ 0.556, which is inside 0.30–0.92, so the detected band is
        // used. Narrower or near-full-width bands fall back to fixed 9%/91% margins, roughly 82%
        // of the width.
        val bandFraction = if (bestStart < 0 || bestEnd < bestStart) {
            0f
        } else {
            (bestEnd - bestStart + 1).toFloat() / bucketCount
        }
        val useDetectedBandCrop = bandFraction in 0.30f..0.92f
        val cropTop = (height * 0.015f).toInt().coerceAtLeast(0)
        val cropBottom = (height * 0.985f).toInt().coerceAtMost(height)
        val cropLeft: Int
        val cropRight: Int
        if (useDetectedBandCrop) {
            val horizontalPadding = (width * 0.045f).toInt()
            // At width 1920 with band 10..49, the padding is 86, left is 266 - 86 = 180 and right
            // is 1333 + 86 = 1419. That gives a crop width of 1239, about 64.5% of the width.
            cropLeft = ((bestStart.toFloat() / bucketCount) * width).toInt() - horizontalPadding
            cropRight = ((bestEnd + 1).toFloat() / bucketCount * width).toInt() + horizontalPadding
        } else {
            cropLeft = (width * sideMarginFraction).toInt()
            cropRight = (width * 0.91f).toInt()
        }
        val left = cropLeft.coerceAtLeast(0)
        val right = cropRight.coerceAtMost(width)
        val cropWidth = right - left
        val cropHeight = cropBottom - cropTop
        // Crops narrower than 34% of the width, at least 95% of it, or shorter than 480 pixels are
        // rejected. Returning null here means no useful trim was found.
        if (cropWidth < width * 0.34f || cropWidth >= width * 0.95f || cropHeight < 480) return null
        return Bitmap.createBitmap(source, left, cropTop, cropWidth, cropHeight)
    }

    // Converts to grayscale and stretches contrast between the 2nd and 98th luminance percentiles.
    fun enhanceForText(source: Bitmap): Bitmap {
        val width = source.width
        val height = source.height
        // The whole image is copied into an IntArray, one Int per pixel, and rewritten in place.
        val pixels = IntArray(width * height)
        source.getPixels(pixels, 0, width, 0, 0, width, height)

        val histogram = IntArray(256)
        // The histogram samples about 180,000 pixels evenly by index. A 12,000,000-pixel image
        // uses a step of 66, and any image under 360,000 pixels samples every pixel.
        val step = max(1, pixels.size / 180_000)
        var sampled = 0
        var i = 0
        while (i < pixels.size) {
            val color = pixels[i]
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            val luma = (red * 77 + green * 150 + blue * 29) shr 8
            histogram[luma]++
            sampled++
            i += step
        }

        // These are the cumulative counts for the 2nd and 98th percentiles. With fewer than 50
        // samples, lowTarget is 0 and low ends at 0.
        val lowTarget = (sampled * 0.02f).toInt()
        val highTarget = (sampled * 0.98f).toInt()
        var cumulative = 0
        var low = 0
        for (value in 0..255) {
            cumulative += histogram[value]
            if (cumulative >= lowTarget) {
                low = value
                break
            }
        }
        cumulative = 0
        var high = 255
        for (value in 0..255) {
            cumulative += histogram[value]
            if (cumulative >= highTarget) {
                high = value
                break
            }
        }
        // Narrow ranges are widened by 18 on each side to limit the gain. For example, 120..140
        // becomes 102..158, cutting the multiplier from about 12.75 to about 4.6.
        if (high - low < 36) {
            low = (low - 18).coerceAtLeast(0)
            high = (high + 18).coerceAtMost(255)
        }
        val range = (high - low).coerceAtLeast(1)

        for (index in pixels.indices) {
            val color = pixels[index]
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            val luma = (red * 77 + green * 150 + blue * 29) shr 8
            // Low maps to 0 and high to 255, with clamping outside the range. Values under 96 are
            // then darkened by 18%, and anything above 176 is stretched by 12%. For example, 60
            // becomes 49 and 220 becomes 225.
            var outputLuma = ((luma - low) * 255 / range).coerceIn(0, 255)
            outputLuma = if (outputLuma < 96) {
                (outputLuma * 0.82f).toInt()
            } else if (outputLuma > 176) {
                (176f + (outputLuma - 176) * 1.12f).toInt().coerceAtMost(255)
            } else {
                outputLuma
            }
            pixels[index] = Color.rgb(outputLuma, outputLuma, outputLuma)
        }
        // The result is always an opaque ARGB_8888 gray bitmap, whatever the source config or
        // alpha.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
