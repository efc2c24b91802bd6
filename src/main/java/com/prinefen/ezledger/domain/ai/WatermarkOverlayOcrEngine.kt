/*
 * Detects a timestamp watermark in the lower part of a photo and returns a confirmation, the text
 * it read, a confidence and a reason code. recognize decodes the image, and readMergedLines runs
 * Latin OCR on the lower 60%, adding Chinese OCR only when the Latin pass shows a clock or date,
 * then merges duplicate boxes and optionally stitches split clock digits. analyzeLowerFrame tries
 * three templates in a fixed order: a compact footer, a calendar strip, and a large clock with
 * nearby supporting lines. The first template that confirms returns at once. Thresholds are read
 * from EzLedgerRuleConfig.current() on every call, and close releases both recognizer clients.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Bitmap
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import com.prinefen.ezledger.util.WatermarkEvidenceParser
import com.prinefen.ezledger.util.WatermarkSpatialEvidencePolicy
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** Reads fixed watermark metadata only in the known lower watermark band, not arbitrary bottom text. */
class WatermarkOverlayOcrEngine(private val context: Context) : AutoCloseable {
    /**
     * Defaults describe an unconfirmed result; every return in analyzeLowerFrame sets its own
     * reason. confidence is 0 unless confirmed, readableLineCount counts every merged lower-band
     * line rather than only the lines used, and rawText is newline-joined and cut to 2,000
     * characters.
     */
    data class Result(
        val confirmed: Boolean = false,
        val rawText: String = "",
        val confidence: Int = 0,
        val readableLineCount: Int = 0,
        val reason: String = "NO_OVERLAY"
    )

    /**
     * Coordinates are fractions of the full decoded image, with y measured from the top, so a line
     * in the cropped band has centerY of about 0.40 or more.
     */
    internal data class SpatialLine(
        val text: String,
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float
    ) {
        val centerX: Float get() = (left + right) / 2f
        val centerY: Float get() = (top + bottom) / 2f
        /**
         * Width and height are clamped at zero, so an inverted box gives zero size and keeps area
         * and height thresholds non-negative.
         */
        val width: Float get() = (right - left).coerceAtLeast(0f)
        val height: Float get() = (bottom - top).coerceAtLeast(0f)
    }

    /**
     * Both clients are created up front, but the Chinese one runs only when the Latin pass finds a
     * template hint.
     */
    private val latinRecognizer: TextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    private val chineseRecognizer: TextRecognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())

    /**
     * Runs on Dispatchers.IO. An OCR failure is rethrown to the caller, while a decode failure
     * becomes DECODE_FAILED.
     */
    suspend fun recognize(uri: String, visualPrior: Boolean = false): Result = withContext(Dispatchers.IO) {
        val source = runCatching { BitmapDecoder.decode(context, uri, maxEdge = 1900) }.getOrNull() ?: return@withContext Result(reason = "DECODE_FAILED")
        try {
            // Images narrower or shorter than 96 pixels are rejected before any OCR runs.
            if (source.width < 96 || source.height < 96) return@withContext Result(reason = "IMAGE_TOO_SMALL")
            // The crop starts 40% down the image, so the analysis only sees lines below that
            // point.
            val lower = readMergedLines(source, cropTopFraction = 0.40f)
            analyzeLowerFrame(lower, visualPrior)
        } finally {
            // The finally block recycles the decoded bitmap on every exit, including the early
            // size return and OCR exceptions.
            if (!source.isRecycled) source.recycle()
        }
    }

    /**
     * The three templates are tried in order: compact footer, then calendar strip, then clock
     * geometry. A later template runs only when the earlier ones do not confirm.
     */
    private fun analyzeLowerFrame(lower: List<SpatialLine>, visualPrior: Boolean): Result {
        if (lower.isEmpty()) return Result(reason = "NO_LOWER_FRAME_TEXT")
        val rules = EzLedgerRuleConfig.current().recognition.watermark

        if (rules.compactFooterTemplateEnabled) {
            // The anchor is the lowest, widest line above the configured height that the policy
            // accepts from its date, clock or timezone evidence. A timezone token adds 100 to
            // footerScore and outweighs position and width.
            val compactFooterAnchor = lower
                .filter { it.centerY >= rules.compactFooterMinCenterY.toFloat() }
                .filter {
                    WatermarkSpatialEvidencePolicy.compactFooterHasIndependentEvidence(
                        hasDate = WatermarkEvidenceParser.containsCalendarDate(it.text),
                        hasClock = WatermarkEvidenceParser.containsClock(it.text),
                        hasFooterToken = WatermarkEvidenceParser.containsFooterTimezoneToken(it.text)
                    )
                }
                .maxByOrNull { footerScore(it) }
            if (compactFooterAnchor != null) {
                // The window reaches 0.035 above and 0.105 below the anchor centre, capped at
                // 0.995, and 0.40 to either side. At most four lines are kept, from the top down.
                val footerLines = lower
                    .filter {
                        it.centerY >= compactFooterAnchor.centerY - 0.035f &&
                            it.centerY <= min(0.995f, compactFooterAnchor.centerY + 0.105f) &&
                            abs(it.centerX - compactFooterAnchor.centerX) <= 0.40f
                    }
                    .sortedBy { it.top }
                    .take(4)
                    .map { normalize(it.text) }
                    .filter { it.isNotBlank() }
                    .distinct()
                val rawText = footerLines.joinToString("\n").take(2_000)
                val evidence = WatermarkEvidenceParser.parse(rawText, spatialCluster = true)
                if (evidence.date.isNotBlank() && evidence.time.isNotBlank()) {
                    // Both footer paths need a parsed date and time; the anchor's timezone token
                    // only raises confidence from 80 to 88.
                    val confidence = if (WatermarkEvidenceParser.containsFooterTimezoneToken(compactFooterAnchor.text)) 88 else 80
                    return Result(
                        confirmed = true,
                        rawText = rawText,
                        confidence = confidence,
                        readableLineCount = lower.size,
                        reason = "COMPACT_FOOTER_DATETIME_CONFIRMED"
                    )
                }
            }
        }

        // This picks the first qualifying line in list order. That is the topmost merged line,
        // since stitched clock lines are appended after the merged ones.
        val calendarAnchor = lower
            .filter { it.centerY >= 0.56f }
            .firstOrNull { WatermarkEvidenceParser.containsCalendarStrip(it.text) }
        if (calendarAnchor != null) {
            // Up to eight lines are taken from 0.18 above to 0.14 below the anchor centre, with no
            // horizontal limit.
            val calendarLines = lower
                .filter { it.centerY >= calendarAnchor.centerY - 0.18f && it.centerY <= min(0.995f, calendarAnchor.centerY + 0.14f) }
                .sortedBy { it.top }
                .take(8)
                .map { normalize(it.text) }
                .filter { it.isNotBlank() }
                .distinct()
            val rawText = calendarLines.joinToString("\n").take(2_000)
            // The strip must still be found in the joined, normalized and truncated text before
            // any evidence is weighed.
            if (WatermarkEvidenceParser.containsCalendarStrip(rawText)) {
                val evidence = WatermarkEvidenceParser.parse(rawText, spatialCluster = true)
                val hasDateAndClock = evidence.date.isNotBlank() && evidence.time.isNotBlank()
                val hasBrand = calendarLines.any { WatermarkEvidenceParser.looksLikeWatermarkAppText(it) }
                if (visualPrior || hasDateAndClock || hasBrand) {
                    // For example, date and clock with visualPrior gives 92. A brand line or
                    // visualPrior alone gives 88. Date and clock with neither gives 84.
                    val confidence = when {
                        hasDateAndClock && visualPrior -> 92
                        hasBrand || visualPrior -> 88
                        else -> 84
                    }
                    return Result(
                        confirmed = true,
                        rawText = rawText,
                        confidence = confidence,
                        readableLineCount = lower.size,
                        reason = "LOWER_CALENDAR_STRIP_CONFIRMED"
                    )
                }
            }
        }

        // Candidates must be tall (height at least 0.028), short (at most 32 characters) and
        // inside the lower central band. The highest clockTemplateScore wins, and ties go to the
        // lower line (the larger top).
        val clock = lower
            .filter { line ->
                WatermarkEvidenceParser.containsClock(line.text) &&
                    line.centerY in 0.49f..0.95f &&
                    line.centerX in 0.08f..0.92f &&
                    line.height >= 0.028f &&
                    line.width in 0.08f..0.72f &&
                    line.text.length <= 32
            }
            .maxWithOrNull(compareBy<SpatialLine> { clockTemplateScore(it) }.thenBy { it.top })
            ?: return Result(readableLineCount = lower.size, reason = "NO_LARGE_LOWER_CLOCK")

        // The clock line itself can be the date candidate, and it then always wins. It scores 100,
        // while any other line scores at most 32 minus its distance.
        val dateCandidate = lower
            .filter { WatermarkEvidenceParser.containsCalendarDate(it.text) }
            .filter {
                it === clock ||
                    (it.centerY >= clock.centerY - 0.018f &&
                        it.centerY <= clock.bottom + 0.185f &&
                        abs(it.centerX - clock.centerX) <= 0.34f &&
                        it.height <= max(0.060f, clock.height * 0.92f))
            }
            .maxByOrNull { candidateTimeScore(it, clock) }
        // Among weekday lines in the band, the one vertically nearest the date candidate is
        // chosen, or the one nearest the clock bottom when there is no date.
        val weekday = lower
            .filter { WatermarkEvidenceParser.containsWeekday(it.text) }
            .filter {
                it.centerY >= clock.centerY - 0.018f &&
                    it.centerY <= clock.bottom + 0.19f &&
                    abs(it.centerX - clock.centerX) <= 0.38f
            }
            .minByOrNull { kotlin.math.abs(it.centerY - (dateCandidate?.centerY ?: clock.bottom)) }
        // The brand must sit in the lower-right quarter. The lowest such line wins, with a small
        // pull to the right.
        val brand = lower
            .filter { WatermarkEvidenceParser.looksLikeWatermarkAppText(it.text) }
            .filter { it.centerY >= 0.79f && it.centerX >= 0.50f }
            .maxByOrNull { it.centerY + it.centerX * 0.10f }
        // A custom label is searched for only beside a date or weekday line, never beside the
        // clock alone.
        val anchorForCustom = dateCandidate ?: weekday
        val custom = anchorForCustom?.let { anchor ->
            lower
                .filterNot { it === anchor || it === clock || it === dateCandidate || it === weekday || it === brand }
                .filter {
                    // The label must share the anchor's row, within 36% of the anchor height or
                    // 0.008, whichever is larger.
                    kotlin.math.abs(it.centerY - anchor.centerY) <= max(0.008f, anchor.height * 0.36f) &&
                        it.centerY in 0.68f..0.985f
                }
                .filter {
                    // The label must start right of the anchor centre, and its gap from the
                    // anchor's right edge must lie between 0.060 of overlap and 0.140 of space.
                    val horizontallyAttached =
                        it.centerX >= anchor.centerX &&
                            it.left >= anchor.centerX - 0.010f &&
                            (it.left - anchor.right) in -0.060f..0.140f
                    horizontallyAttached &&
                        it.width <= 0.42f &&
                        it.height <= max(0.032f, anchor.height * 1.12f)
                }
                .filter { WatermarkEvidenceParser.isPlausibleUserLabel(it.text) }
                .minByOrNull {
                    // Vertical misalignment weighs about six times more than horizontal gap, and
                    // the gap counts only up to 0.30.
                    kotlin.math.abs(it.centerY - anchor.centerY) * 1.40f +
                        kotlin.math.abs(it.left - anchor.right).coerceAtMost(0.30f) * 0.22f
                }
        }

        // The three tiers are nested in height: 0.036, 0.046 and 0.066. Each higher tier asks for
        // a lower and more central clock, but only the medium tier checks width.
        val mediumClock = clock.height >= 0.036f && clock.centerY >= 0.52f && clock.centerX in 0.10f..0.90f && clock.width in 0.07f..0.74f
        val strongClock = clock.height >= 0.046f && clock.centerY >= 0.55f && clock.centerX in 0.14f..0.86f
        val veryStrongClock = clock.height >= 0.066f && clock.centerY >= 0.58f && clock.centerX in 0.22f..0.78f
        // A large bare clock in the fixed lower band is accepted on its geometry alone.
        val largeBareClockRecovery =
            visualPrior &&
                clock.height >= rules.largeBareClockMinHeight.toFloat() &&
                clock.centerY in 0.60f..0.95f &&
                clock.centerX in 0.20f..0.80f &&
                clock.width in 0.08f..0.60f
        // The huge recovery, unlike the large one, does not need visualPrior, so a big enough
        // clock confirms with no other signal.
        val hugeBareClockRecovery =
            clock.height >= rules.hugeBareClockMinHeight.toFloat() &&
                clock.centerY in 0.62f..0.95f &&
                clock.centerX in 0.24f..0.76f &&
                clock.width in 0.09f..0.58f
        val extremeBareClockRecovery = largeBareClockRecovery || hugeBareClockRecovery
        // A date found inside the clock line itself does not count as a separate date signal.
        val hasDate = dateCandidate != null && dateCandidate !== clock
        fun nearClockBand(line: SpatialLine): Boolean = line.centerY >= clock.centerY - 0.020f && line.centerY <= clock.bottom + 0.20f
        // The last check scans every line from 0.020 above the clock centre to 0.20 below its
        // bottom, with no horizontal limit.
        val hasWeekday = weekday != null ||
            (dateCandidate != null && WatermarkEvidenceParser.containsWeekday(dateCandidate.text)) ||
            lower.any { nearClockBand(it) && WatermarkEvidenceParser.containsWeekday(it.text) }
        val hasRelativeDate = lower.any { nearClockBand(it) && WatermarkEvidenceParser.containsRelativeDateToken(it.text) }
        val hasBrand = brand != null
        // A line counts as a calendar when it holds at least four whole three-letter weekday
        // abbreviations. For example, "MON TUE WED THU" gives 4, and repeats also count.
        val hasCalendar = lower.any {
            it.centerY >= 0.55f &&
                Regex("\\b(SUN|MON|TUE|WED|THU|FRI|SAT)\\b").findAll(it.text.uppercase()).count() >= 4
        }
        val supportingSignals = listOf(hasDate, hasWeekday, hasRelativeDate, hasBrand, hasCalendar).count { it }

        // For example, a medium clock with a date and a weekday has two signals and is accepted. A
        // medium clock with only a brand is rejected unless it also reaches the strong tier.
        val accepted = (mediumClock && supportingSignals >= 2) ||
            (mediumClock && hasCalendar) ||
            (veryStrongClock && hasDate) ||
            (strongClock && hasDate && (visualPrior || hasWeekday || hasRelativeDate || hasBrand)) ||
            (strongClock && (hasBrand || hasCalendar || hasWeekday && hasRelativeDate)) ||
            (veryStrongClock && (hasWeekday || hasRelativeDate)) ||
            extremeBareClockRecovery
        if (!accepted) return Result(readableLineCount = lower.size, reason = "CLOCK_WITHOUT_FIXED_TEMPLATE")

        // The clock text always comes first. A weekday, label or brand already contained in an
        // earlier part is skipped, compared without case.
        val parts = mutableListOf<String>()
        parts.add(clock.text)
        if (dateCandidate != null) parts.add(dateCandidate.text)
        if (weekday != null && dateCandidate?.text?.contains(weekday.text, ignoreCase = true) != true) {
            parts.add(weekday.text)
        }
        if (custom != null &&
            dateCandidate?.text?.contains(custom.text, ignoreCase = true) != true &&
            weekday?.text?.contains(custom.text, ignoreCase = true) != true
        ) parts.add(custom.text)
        if (brand != null && dateCandidate?.text?.contains(brand.text, ignoreCase = true) != true) {
            parts.add(brand.text)
        }
        // Parts are normalized, blanks dropped, and duplicates removed without regard to case
        // before the 2,000-character cut.
        val raw = parts.map(::normalize).filter { it.isNotBlank() }.distinctBy { it.lowercase() }.joinToString("\n").take(2_000)
        val evidence = WatermarkEvidenceParser.parse(raw, spatialCluster = true)
        // Even an accepted clock fails here unless the parser finds a time in the joined text,
        // plus a date, app name or one of the listed flags.
        val hasStructure =
            evidence.time.isNotBlank() &&
                (
                    evidence.date.isNotBlank() ||
                        evidence.appName.isNotBlank() ||
                        hasWeekday ||
                        hasRelativeDate ||
                        extremeBareClockRecovery
                )
        if (!hasStructure) {
            return Result(
                rawText = raw,
                readableLineCount = lower.size,
                reason = "STRUCTURE_PARSE_FAILED"
            )
        }

        // For example, a strong but not very strong clock, a parsed date and a weekday in raw
        // gives 68+8+10+5 = 91. Every bonus together would reach 116, which the later coerceIn
        // cuts to 100.
        var confidence = 68
        if (strongClock) confidence += 8
        if (veryStrongClock) confidence += 4
        if (evidence.date.isNotBlank()) confidence += 10
        if (WatermarkEvidenceParser.containsWeekday(raw)) confidence += 5
        if (hasCalendar) confidence += 8
        if (hasRelativeDate) confidence += 4
        if (evidence.appName.isNotBlank()) confidence += 6
        if (custom != null || evidence.location.isNotBlank()) confidence += 3
        if (extremeBareClockRecovery && evidence.date.isBlank() && evidence.appName.isBlank()) {
            // Confirmation rests on the clock geometry only, so the confidence is capped.
            confidence = min(confidence, 76)
        }
        return Result(
            confirmed = true,
            rawText = raw,
            confidence = confidence.coerceIn(0, 100),
            readableLineCount = lower.size,
            reason = when {
                // The huge recovery takes precedence over the large one and over the template
                // reason, even when other signals also matched.
                hugeBareClockRecovery -> "FIXED_LOWER_HUGE_CLOCK_CONFIRMED"
                largeBareClockRecovery -> "FIXED_LOWER_LARGE_CLOCK_CONFIRMED"
                else -> "FIXED_LOWER_TEMPLATE_CONFIRMED"
            }
        )
    }

    /**
     * centerY and width add at most about 18 together, so any line with a timezone token outranks
     * any line without one.
     */
    private fun footerScore(line: SpatialLine): Float {
        val tokenBonus = if (WatermarkEvidenceParser.containsFooterTimezoneToken(line.text)) 100f else 0f
        return line.centerY * 10f + tokenBonus + line.width * 8f
    }

    /**
     * The distance is measured from the clock bottom down to the line top. For example, a gap of
     * 0.02 and a centre offset of 0.05 cost 2.6, so a weekday line scores 24 - 2.6 = 21.4.
     */
    private fun candidateTimeScore(line: SpatialLine, clock: SpatialLine): Float {
        if (line === clock) return 100f
        val weekdayBoost = if (WatermarkEvidenceParser.containsWeekday(line.text)) 24f else 0f
        val markerBoost = if (line.text.contains("📍") || line.text.contains("📌")) 8f else 0f
        val distance = abs(line.top - clock.bottom) * 100f + abs(line.centerX - clock.centerX) * 12f
        return weekdayBoost + markerBoost - distance
    }

    private suspend fun readMergedLines(source: Bitmap, cropTopFraction: Float): List<SpatialLine> {
        val rules = EzLedgerRuleConfig.current().recognition.watermark
        // Clamping to height - 1 keeps the crop at least one pixel tall.
        val cropTop = (source.height * cropTopFraction).toInt().coerceIn(0, source.height - 1)
        val crop = Bitmap.createBitmap(source, 0, cropTop, source.width, source.height - cropTop)
        try {
            val latin = recognizeLines(latinRecognizer, crop, cropTop, source.width, source.height)
            var merged = mergeSpatialLines(latin)
            if (rules.fragmentedClockStitchEnabled) merged = stitchClockFragments(merged)
            // The Chinese pass is skipped unless the Latin pass already shows a tall clock or a
            // date below 0.49.
            val latinHasTemplate = merged.any {
                it.centerY >= 0.49f &&
                    ((WatermarkEvidenceParser.containsClock(it.text) && it.height >= 0.028f) ||
                        WatermarkEvidenceParser.containsCalendarDate(it.text))
            }
            return if (!latinHasTemplate) {
                merged
            } else {
                val chinese = recognizeLines(chineseRecognizer, crop, cropTop, source.width, source.height)
                // Both passes are merged again from the raw Latin lines, so stitched lines from
                // the first merge are rebuilt rather than reused.
                var fullMerged = mergeSpatialLines(latin + chinese)
                if (rules.fragmentedClockStitchEnabled) fullMerged = stitchClockFragments(fullMerged)
                fullMerged
            }
        } finally {
            if (!crop.isRecycled) crop.recycle()
        }
    }

    private suspend fun recognizeLines(
        recognizer: TextRecognizer,
        crop: Bitmap,
        cropTop: Int,
        sourceWidth: Int,
        sourceHeight: Int
    ): List<SpatialLine> {
        // A recognizer that does not finish within 12 seconds yields an empty list. A recognizer
        // failure is thrown.
        val text = withTimeoutOrNull(12_000) {
            suspendCancellableCoroutine<Text> { continuation ->
                recognizer.process(InputImage.fromBitmap(crop, 0))
                    .addOnSuccessListener { continuation.resume(it) }
                    .addOnFailureListener { continuation.resumeWithException(it) }
            }
        } ?: return emptyList()
        // Box coordinates are relative to the crop, so cropTop is added before dividing by the
        // full height. For example, with a height of 1000 and cropTop 400, box.top 300 becomes
        // 0.70. The crop has the source width, so x needs no offset. Lines without a box or with
        // blank text are dropped.
        return text.textBlocks.flatMap { block ->
            block.lines.mapNotNull { line ->
                val box = line.boundingBox ?: return@mapNotNull null
                val normalized = normalize(line.text)
                if (normalized.isBlank()) null else SpatialLine(
                    text = normalized,
                    left = box.left.toFloat() / sourceWidth.coerceAtLeast(1),
                    top = (cropTop + box.top).toFloat() / sourceHeight.coerceAtLeast(1),
                    right = box.right.toFloat() / sourceWidth.coerceAtLeast(1),
                    bottom = (cropTop + box.bottom).toFloat() / sourceHeight.coerceAtLeast(1)
                )
            }
        }
    }

    /**
     * Lines are processed from the top, then from the left. A line whose centre and box overlap an
     * earlier kept line is treated as the same text seen twice, and only the richer text is kept
     * in that slot.
     */
    private fun mergeSpatialLines(input: List<SpatialLine>): List<SpatialLine> {
        val result = mutableListOf<SpatialLine>()
        input.sortedWith(compareBy<SpatialLine> { it.top }.thenBy { it.left }).forEach { candidate ->
            val duplicateIndex = result.indexOfFirst { existing ->
                abs(existing.centerX - candidate.centerX) <= 0.035f &&
                    abs(existing.centerY - candidate.centerY) <= 0.025f &&
                    overlapRatio(existing, candidate) >= 0.35f
            }
            if (duplicateIndex < 0) {
                result.add(candidate)
            } else if (textRichness(candidate.text) > textRichness(result[duplicateIndex].text)) {
                result[duplicateIndex] = candidate
            }
        }
        return result
    }

    /**
     * Stitched lines are added next to the original fragments, never in place of them. A
     * three-fragment cluster can add both its two-part and its three-part merge.
     */
    private fun stitchClockFragments(input: List<SpatialLine>): List<SpatialLine> {
        if (input.size < 2) return input
        val output = input.toMutableList()
        // Only short lines below 0.49 are candidates. They are sorted by row, then from the left,
        // so neighbouring digits are adjacent.
        val clockFragments = input
            .filter { it.centerY >= 0.49f && it.text.length <= 12 }
            .sortedWith(compareBy<SpatialLine> { it.centerY }.thenBy { it.left })
        val seen = LinkedHashSet<String>()
        for (index in clockFragments.indices) {
            val first = clockFragments[index]
            val cluster = mutableListOf(first)
            var right = first.right
            // Each fragment looks ahead at most three sorted candidates. An incompatible one is
            // skipped rather than ending the cluster.
            for (next in clockFragments.drop(index + 1).take(3)) {
                val compatibleBand = abs(next.centerY - cluster.first().centerY) <= max(0.014f, max(cluster.first().height, next.height) * 0.72f)
                val gap = next.left - right
                // Rows are compared against the first fragment's centre, and the gap is measured
                // from the cluster's furthest right edge. For example, "12" ending at 0.38 and
                // ":45" starting at 0.40 have a gap of 0.02 and join as "12:45".
                if (!compatibleBand || gap !in -0.025f..0.085f) continue
                cluster.add(next)
                right = max(right, next.right)
                if (cluster.size < 2) continue
                // The space-free join is tried first, then the spaced join, then digit inference.
                val compact = cluster.joinToString("") { it.text.trim().replace(" ", "") }
                val spaced = cluster.joinToString(" ") { it.text.trim() }
                val inferred = inferClockFromFragments(cluster)
                val mergedText = when {
                    WatermarkEvidenceParser.containsClock(compact) -> compact
                    WatermarkEvidenceParser.containsClock(spaced) -> spaced
                    inferred.isNotBlank() -> inferred
                    else -> ""
                }
                if (mergedText.isBlank()) continue
                val mergedLeft = cluster.minOf { it.left }
                val mergedTop = cluster.minOf { it.top }
                val mergedRight = cluster.maxOf { it.right }
                val mergedBottom = cluster.maxOf { it.bottom }
                val width = mergedRight - mergedLeft
                // The stitched width must fall in the same 0.07 to 0.74 range as the medium clock
                // tier.
                if (width !in 0.07f..0.74f) continue
                // The key uses the text plus position rounded to a thousandth, so the same merge
                // reached from different starts is added once.
                val key = "${mergedText.lowercase()}|${(mergedLeft * 1000).toInt()}|${(mergedTop * 1000).toInt()}"
                if (seen.add(key)) {
                    output.add(
                        SpatialLine(
                            text = mergedText,
                            left = mergedLeft,
                            top = mergedTop,
                            right = mergedRight,
                            bottom = mergedBottom
                        )
                    )
                }
            }
        }
        return output
    }

    private fun inferClockFromFragments(cluster: List<SpatialLine>): String {
        val tokens = cluster.mapNotNull { line ->
            val clean = line.text.trim().replace(" ", "")
            clean.takeIf { it.isNotBlank() }
        }
        if (tokens.isEmpty()) return ""
        // Full-width colons, semicolons and middle dots are read as colons before the first clock
        // check.
        val combined = tokens.joinToString("")
            .replace('：', ':')
            .replace(';', ':')
            .replace('·', ':')
        if (WatermarkEvidenceParser.containsClock(combined)) return combined
        // The hour is the first token holding digits, and the minute is the first later token with
        // exactly two digits. For example, "9", "05" and "PM" give "09:05 PM" when the joined text
        // is not recognised as a clock.
        val numericTokens = tokens.mapNotNull { token ->
            val digits = token.filter { it.isDigit() }
            digits.takeIf { it.isNotBlank() }
        }
        if (numericTokens.size < 2) return ""
        val hourToken = numericTokens.first()
        val minuteToken = numericTokens.drop(1).firstOrNull { it.length == 2 } ?: return ""
        if (hourToken.length !in 1..2) return ""
        val hour = hourToken.toIntOrNull() ?: return ""
        val minute = minuteToken.toIntOrNull() ?: return ""
        if (hour !in 0..23 || minute !in 0..59) return ""
        val suffix = when {
            // The suffix is added only when a whole token equals AM, PM, A.M. or P.M., not when it
            // is part of a longer token.
            tokens.any { it.equals("AM", ignoreCase = true) || it.equals("A.M.", ignoreCase = true) } -> " AM"
            tokens.any { it.equals("PM", ignoreCase = true) || it.equals("P.M.", ignoreCase = true) } -> " PM"
            else -> ""
        }
        return String.format("%02d:%02d%s", hour, minute, suffix)
    }

    /**
     * The ratio is the intersection over the smaller box's area, so a box lying fully inside
     * another scores 1. Boxes that do not overlap score 0.
     */
    private fun overlapRatio(a: SpatialLine, b: SpatialLine): Float {
        val l = max(a.left, b.left)
        val r = min(a.right, b.right)
        val t = max(a.top, b.top)
        val btm = min(a.bottom, b.bottom)
        if (r <= l || btm <= t) return 0f
        val intersection = (r - l) * (btm - t)
        // The floor avoids division by zero for boxes of zero area.
        val smallerArea = min(a.width * a.height, b.width * b.height).coerceAtLeast(0.00001f)
        return intersection / smallerArea
    }

    /**
     * Letters and digits weigh triple, and a weekday adds 12. For example, "12:30" scores 12+5 =
     * 17, and "12:30 Mon" scores 18+9+12 = 39.
     */
    private fun textRichness(value: String): Int = value.count { it.isLetterOrDigit() } * 3 + value.length + if (WatermarkEvidenceParser.containsWeekday(value)) 12 else 0

    /**
     * Scores a clock line by its height, horizontal centring and lower-frame position.
     */
    internal fun clockTemplateScore(line: SpatialLine): Float {
        // Height dominates: 0.01 of height is worth one point. Centring adds up to 5, and a centre
        // below 0.60 adds 2. For example, a height of 0.05 at centerX 0.5 and centerY 0.7 scores
        // 5+5+2 = 12.
        val horizontalStability = (0.5f - abs(line.centerX - 0.5f)).coerceAtLeast(0f) * 10f
        val verticalPrior = if (line.centerY >= 0.60f) 2f else 0f
        return line.height * 100f + horizontalStability + verticalPrior
    }

    private fun normalize(value: String): String {
        // Non-breaking spaces and full-width colons are made plain before whitespace runs collapse
        // to a single space.
        return value.replace('\u00A0', ' ').replace('：', ':').replace(Regex("\\s+"), " ").trim()
    }

    /**
     * Releases both ML Kit clients; call it once the engine is no longer used.
     */
    override fun close() {
        latinRecognizer.close()
        chineseRecognizer.close()
    }
}
