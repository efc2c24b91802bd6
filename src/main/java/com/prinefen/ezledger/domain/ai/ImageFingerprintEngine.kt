/*
 * Turns an image into a fingerprint: two 64-bit difference hashes for near-duplicate matching, a
 * few scores for the lower part of the frame that decide whether a timestamp watermark is likely,
 * and a quality score. fingerprint decodes the bitmap once and hands it to each helper. Each
 * helper scales its own copy of the image and recycles that copy in a finally block, so the
 * decoded bitmap stays usable until fingerprint recycles it at the end. hammingDistance compares
 * the hex hash strings that dHash produces.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Color
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import kotlin.math.max
import kotlin.math.min

class ImageFingerprintEngine(private val context: Context) {
    /**
     * Result of fingerprint; visualHash and contentHash are 16-digit hex strings meant for
     * hammingDistance, and qualityScore falls in 0..660.
     */
    data class Fingerprint(
        val visualHash: String,
        val contentHash: String,
        val timestampWatermarkLikely: Boolean,
        val watermarkVerificationSuggested: Boolean,
        val qualityScore: Int
    )

    /**
     * displayName only feeds the filename check and sizeBytes only feeds qualityScore; everything
     * else comes from the decoded pixels.
     */
    suspend fun fingerprint(uri: String, displayName: String, sizeBytes: Long): Fingerprint {
        val bitmap = BitmapDecoder.decode(context, uri, 512)
        try {
            val full = dHash(bitmap, 0f, 0f, 1f, 1f)
            // The inner crop spans x 4%–86% and y 4%–78%, so the band below 78%, where footer
            // overlays sit, does not change contentHash.
            val content = dHash(bitmap, 0.04f, 0.04f, 0.86f, 0.78f)
            val overlay = bottomOverlayScore(bitmap)
            val strongBottomText = bottomOutlinedTextScore(bitmap)
            val coloredFooterText = bottomColoredFooterTextScore(bitmap)
            val centerLowerEdges = regionEdgeScore(
                bitmap = bitmap,
                left = 0.15f,
                top = 0.55f,
                right = 0.85f,
                bottom = 0.90f
            )
            val lowerBandEdges = regionEdgeScore(
                bitmap = bitmap,
                left = 0.05f,
                top = 0.72f,
                right = 0.95f,
                bottom = 0.98f
            )
            val watermarkRules = EzLedgerRuleConfig.current().recognition.watermark
            // coloredFooterText is a per-mille share, so the configured minimum must be given in
            // per-mille too.
            val coloredFooterPrior =
                watermarkRules.coloredFooterPriorEnabled &&
                    coloredFooterText >= watermarkRules.compactFooterColorPriorMinPermille
            // This prior only widens watermarkVerificationSuggested. For example, strongBottomText
            // 1, centerLowerEdges 5 and lowerBandEdges 3 set it, yet none of the timestampLikely
            // clauses hold.
            val broadClockOverlayPrior =
                watermarkRules.broadClockVisualTriggerEnabled &&
                    ((strongBottomText >= 1 && centerLowerEdges >= 5 && lowerBandEdges >= 3) ||
                        (centerLowerEdges >= 6 && lowerBandEdges >= 4))
            // Units differ: overlay and both edge scores are percentages, while strongBottomText
            // is per mille.
            val timestampLikely =
                looksLikeTimestampName(displayName) ||
                    coloredFooterPrior ||
                    (strongBottomText >= 2 && overlay >= 3) ||
                    (centerLowerEdges >= 7 && lowerBandEdges >= 5)
            return Fingerprint(
                visualHash = full,
                contentHash = content,
                timestampWatermarkLikely = timestampLikely,
                watermarkVerificationSuggested = timestampLikely || broadClockOverlayPrior,
                qualityScore = qualityScore(bitmap, sizeBytes)
            )
        } finally {
            // This runs after every helper has returned, so no helper may keep the bitmap past
            // this call.
            if (!bitmap.isRecycled) bitmap.recycle()
        }
    }

    private fun dHash(
        source: android.graphics.Bitmap,
        leftFraction: Float,
        topFraction: Float,
        rightFraction: Float,
        bottomFraction: Float
    ): String {
        // The coercions keep the crop at least 1×1 and inside the bitmap. For a width of 512 with
        // fractions 0.04 and 0.86, left is 20, right is 440 and the crop width is 420.
        val left = (source.width * leftFraction).toInt().coerceIn(0, source.width - 1)
        val top = (source.height * topFraction).toInt().coerceIn(0, source.height - 1)
        val right = (source.width * rightFraction).toInt().coerceIn(left + 1, source.width)
        val bottom = (source.height * bottomFraction).toInt().coerceIn(top + 1, source.height)
        val cropped = android.graphics.Bitmap.createBitmap(source, left, top, right - left, bottom - top)
        // Nine columns give eight left-right comparisons per row, so eight rows yield exactly 64
        // bits.
        val scaled = android.graphics.Bitmap.createScaledBitmap(cropped, 9, 8, true)
        // createBitmap can return the source itself when the crop covers it whole, and the
        // identity check keeps the caller's bitmap from being recycled.
        if (cropped !== source && !cropped.isRecycled) cropped.recycle()
        var hash = 0L
        var bit = 0
        try {
            for (y in 0 until 8) {
                for (x in 0 until 8) {
                    val a = luminance(scaled.getPixel(x, y))
                    val b = luminance(scaled.getPixel(x + 1, y))
                    // The bit index is y*8+x, and a bit is set when a pixel is brighter than its
                    // right neighbour.
                    if (a > b) hash = hash or (1L shl bit)
                    bit++
                }
            }
            // Going through ULong keeps a set top bit from printing as a minus sign, and padding
            // gives the fixed 16 digits that hammingDistance requires.
            return hash.toULong().toString(16).padStart(16, '0')
        } finally {
            if (!scaled.isRecycled) scaled.recycle()
        }
    }

    private fun qualityScore(source: android.graphics.Bitmap, sizeBytes: Long): Int {
        val scaled = android.graphics.Bitmap.createScaledBitmap(source, 96, 96, true)
        var edge = 0L
        var brightness = 0L
        var samples = 0
        try {
            // Odd coordinates 1..93 give 47×47 = 2209 samples, and x+1 and y+1 stay inside the
            // 96-pixel image.
            for (y in 1 until 95 step 2) {
                for (x in 1 until 95 step 2) {
                    val center = luminance(scaled.getPixel(x, y))
                    val right = luminance(scaled.getPixel(x + 1, y))
                    val down = luminance(scaled.getPixel(x, y + 1))
                    edge += kotlin.math.abs(center - right) + kotlin.math.abs(center - down)
                    brightness += center
                    samples++
                }
            }
            // Sharpness is the mean luminance difference to the right and lower neighbours, capped
            // at 160, so it adds at most 480 to the score.
            val sharpness = (edge / max(1, samples)).coerceAtMost(160).toInt()
            val exposure = (brightness / max(1, samples)).toInt()
            val exposurePenalty = kotlin.math.abs(exposure - 128)
            // A mean brightness of 128 scores 100, and either extreme drops toward 0; for example,
            // a mean of 255 gives 100 - 127*100/128 = 1.
            val exposureScore = (100 - exposurePenalty * 100 / 128).coerceIn(0, 100)
            // One point per 256 KiB of file size, capped at 80, so the score can reach 480+100+80
            // = 660 at most.
            val sizeScore = (sizeBytes / 262_144L).toInt().coerceIn(0, 80)
            return (sharpness * 3 + exposureScore + sizeScore).coerceIn(0, 999)
        } finally {
            if (!scaled.isRecycled) scaled.recycle()
        }
    }

    private fun regionEdgeScore(
        bitmap: android.graphics.Bitmap,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float
    ): Int {
        // Returns the percentage of sampled pixels, every second row and column, whose luminance
        // differs by more than 45 from the pixel to the right or below; neighbours are clamped at
        // the image edge.
        val resolution = 160
        val scaled = android.graphics.Bitmap.createScaledBitmap(bitmap, resolution, resolution, true)
        try {
            val x0 = (resolution * left).toInt().coerceIn(0, resolution - 1)
            val x1 = (resolution * right).toInt().coerceIn(x0 + 1, resolution)
            val y0 = (resolution * top).toInt().coerceIn(0, resolution - 1)
            val y1 = (resolution * bottom).toInt().coerceIn(y0 + 1, resolution)
            var edgeHits = 0
            var samples = 0
            for (y in y0 until y1 step 2) {
                for (x in x0 until x1 step 2) {
                    val center = luminance(scaled.getPixel(x, y))
                    val rightPixel = luminance(scaled.getPixel((x + 1).coerceAtMost(resolution - 1), y))
                    val downPixel = luminance(scaled.getPixel(x, (y + 1).coerceAtMost(resolution - 1)))
                    if (kotlin.math.abs(center - rightPixel) > 45 || kotlin.math.abs(center - downPixel) > 45) {
                        edgeHits++
                    }
                    samples++
                }
            }
            return edgeHits * 100 / max(1, samples)
        } finally {
            if (!scaled.isRecycled) scaled.recycle()
        }
    }

    /**
     * Percentage of high-contrast local edges in the bottom band of the image, where camera
     * timestamp/location overlays usually sit.
     */
    private fun bottomOverlayScore(source: android.graphics.Bitmap): Int {
        // Rows 84..116 and columns 12..116, each stepped by 2, give 17×53 = 901 samples, covering
        // roughly 70%–97% of the height.
        val resolution = 120
        val scaled = android.graphics.Bitmap.createScaledBitmap(source, resolution, resolution, true)
        var edgeHits = 0
        var samples = 0
        try {
            for (y in 84 until 118 step 2) {
                for (x in 12 until 118 step 2) {
                    val center = luminance(scaled.getPixel(x, y))
                    val right = luminance(scaled.getPixel((x + 1).coerceAtMost(resolution - 1), y))
                    val down = luminance(scaled.getPixel(x, (y + 1).coerceAtMost(resolution - 1)))
                    if (kotlin.math.abs(center - right) > 45 || kotlin.math.abs(center - down) > 45) edgeHits++
                    samples++
                }
            }
            return edgeHits * 100 / max(1, samples)
        } finally {
            if (!scaled.isRecycled) scaled.recycle()
        }
    }

    /**
     * Per-mille share of near-white, low-chroma pixels (luminance at least 235, chroma at most 35)
     * that have a dark neighbour (luminance at most 160) within two pixels in any of the four
     * directions. At 192 pixels, this samples rows 80..187 and columns 9..187, each stepped by 2.
     */
    private fun bottomOutlinedTextScore(source: android.graphics.Bitmap): Int {
        val resolution = 192
        val scaled = android.graphics.Bitmap.createScaledBitmap(source, resolution, resolution, true)
        var strongHits = 0
        var samples = 0
        val yStart = (resolution * 0.42f).toInt()
        val yEnd = (resolution * 0.98f).toInt()
        val xStart = (resolution * 0.05f).toInt()
        val xEnd = (resolution * 0.98f).toInt()
        try {
            for (y in yStart until yEnd step 2) {
                for (x in xStart until xEnd step 2) {
                    val pixel = scaled.getPixel(x, y)
                    val lum = luminance(pixel)
                    val chroma = max(Color.red(pixel), max(Color.green(pixel), Color.blue(pixel))) -
                        min(Color.red(pixel), min(Color.green(pixel), Color.blue(pixel)))
                    // samples is counted before the skip, so the ratio is taken over every sampled
                    // pixel, not only the bright ones.
                    samples++
                    if (lum < 235 || chroma > 35) continue
                    val neighborMin = minOf(
                        sampleLuminance(scaled, resolution, x + 1, y),
                        sampleLuminance(scaled, resolution, x - 1, y),
                        sampleLuminance(scaled, resolution, x, y + 1),
                        sampleLuminance(scaled, resolution, x, y - 1),
                        sampleLuminance(scaled, resolution, x + 2, y),
                        sampleLuminance(scaled, resolution, x - 2, y),
                        sampleLuminance(scaled, resolution, x, y + 2),
                        sampleLuminance(scaled, resolution, x, y - 2)
                    )
                    if (neighborMin <= 160) strongHits++
                }
            }
            return strongHits * 1000 / max(1, samples)
        } finally {
            if (!scaled.isRecycled) scaled.recycle()
        }
    }

    /**
     * Clamping makes offsets near the border reuse edge pixels instead of reading out of bounds.
     */
    private fun sampleLuminance(scaled: android.graphics.Bitmap, resolution: Int, x: Int, y: Int): Int =
        luminance(scaled.getPixel(x.coerceIn(0, resolution - 1), y.coerceIn(0, resolution - 1)))

    /**
     * Per-mille share of bright, saturated pixels near the lower edge whose red and green
     * channels both clearly exceed blue, as seen in colored camera footer overlays.
     */
    private fun bottomColoredFooterTextScore(source: android.graphics.Bitmap): Int {
        val resolution = 192
        val scaled = android.graphics.Bitmap.createScaledBitmap(source, resolution, resolution, true)
        var candidateHits = 0
        var samples = 0
        // This scans every pixel in rows 134..188 and columns 7..183, which is 55×177 = 9735
        // samples.
        val yStart = (resolution * 0.70f).toInt()
        val yEnd = (resolution * 0.985f).toInt()
        val xStart = (resolution * 0.04f).toInt()
        val xEnd = (resolution * 0.96f).toInt()
        try {
            for (y in yStart until yEnd) {
                for (x in xStart until xEnd) {
                    val pixel = scaled.getPixel(x, y)
                    val r = Color.red(pixel)
                    val g = Color.green(pixel)
                    val b = Color.blue(pixel)
                    val chroma = max(r, max(g, b)) - min(r, min(g, b))
                    val lum = luminance(pixel)
                    samples++
                    val redOverlay = lum >= 120 && chroma >= 28 && r >= b + 18 && g >= b + 14
                    if (redOverlay) candidateHits++
                }
            }
            return candidateHits * 1000 / max(1, samples)
        } finally {
            if (!scaled.isRecycled) scaled.recycle()
        }
    }

    /**
     * Integer weights of 299, 587 and 114 per thousand keep the result in 0..255; pure white gives
     * 255.
     */
    private fun luminance(color: Int): Int =
        (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000

    /**
     * Besides the two keywords, this matches any eight-digit run that starts with 19 or 20, with
     * an optional - or _ between groups, or three two-digit groups that must be separated by - or
     * _.
     */
    private fun looksLikeTimestampName(displayName: String): Boolean {
        val name = displayName.lowercase()
        return name.contains("timestamp") || name.contains("watermark") ||
            name.contains(Regex("(?:19|20)\\d{2}[-_]?\\d{2}[-_]?\\d{2}")) ||
            name.contains(Regex("\\d{2}[-_]\\d{2}[-_]\\d{2}"))
    }

    companion object {
        /**
         * Counts the differing bits (0..64) between two dHash strings. A wrong length or a non-hex
         * string yields Int.MAX_VALUE, so a malformed hash never looks close to another.
         */
        fun hammingDistance(left: String, right: String): Int {
            if (left.length != 16 || right.length != 16) return Int.MAX_VALUE
            return runCatching {
                java.lang.Long.bitCount(
                    java.lang.Long.parseUnsignedLong(left, 16) xor
                        java.lang.Long.parseUnsignedLong(right, 16)
                )
            }.getOrDefault(Int.MAX_VALUE)
        }
    }
}
