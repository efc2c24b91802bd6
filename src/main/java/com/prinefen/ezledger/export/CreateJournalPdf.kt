/*
 * Builds the PDF journal report for one day, or returns the existing file when its cached
 * signature still matches the inputs. Each size plan writes a separate candidate file, and the
 * exporter moves that candidate over the target. A plan that fails has its candidate deleted, and
 * the next, smaller plan is tried. Leftover candidates are removed afterwards, and only a
 * non-empty generated target is marked reusable.
 */
package com.prinefen.ezledger.export

import android.content.Context

import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.util.JournalTimelineProjection

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

suspend fun create(
    context: Context,
    day: Long,
    journalType: String,
    title: String,
    participants: String,
    weatherLocation: String,
    rows: List<JournalSourceRow>,
): File = withContext(Dispatchers.IO) {
    val root = File(context.getExternalFilesDir(null) ?: context.filesDir, "journal_reports").apply { mkdirs() }
    // SimpleDateFormat uses the device's default time zone here.
    val year = SimpleDateFormat("yyyy", Locale.US).format(Date(day))
    val mmdd = SimpleDateFormat("MMdd", Locale.US).format(Date(day))
    // Any journal type other than BUSINESS, ignoring case, gets the FA prefix in the file name.
    val kind = if (journalType.equals("BUSINESS", true)) "BU" else "FA"
    val target = File(root, "DIARY_${kind}_${year}_$mmdd-001.pdf")
    val signature = ReportCachePolicy.signature(
        "journal_shared_projection_v03412_screenshot_guard",
        day,
        journalType,
        title,
        participants,
        weatherLocation,
        rows.sortedWith(compareBy<JournalSourceRow> { it.sourceCreatedAt }.thenBy { it.mediaId })
            .joinToString("\n") { it.toString() },
    )
    if (ReportCachePolicy.isReusable(target, signature)) return@withContext target
    // Removes candidates left over from earlier runs before generating new ones.
    ReportCachePolicy.cleanCandidates(root, target.nameWithoutExtension)
    // PDF attachments count toward the image total as well as image media.
    val imageCount = rows.count { it.kind == MediaKind.IMAGE || it.displayName.endsWith(".pdf", true) }
    // Maximum image sizes to try in turn; fewer and smaller when the journal holds many images.
    val plans = when {
        imageCount >= 100 -> listOf(240, 160)
        imageCount >= 60 -> listOf(340, 220)
        else -> listOf(520, 360, 260)
    }
    var lastError: Throwable? = null
    var generated = false
    // For example, 75 images gives the plans 340 and 220; if the 340 result is too large, 220 is
    // tried, and the last plan is kept whatever its size.
    for ((index, mediaLimit) in plans.withIndex()) {
        val candidate = File(root, "${target.nameWithoutExtension}_candidate_$mediaLimit.pdf")
        candidate.runCatching { delete() }
        val attempt = runCatching {
            JournalPdfExporter.generate(
                context,
                candidate,
                day,
                journalType,
                title,
                participants,
                weatherLocation,
                JournalTimelineProjection.canonicalRows(rows),
                mediaLimit,
            )
            // An empty or missing candidate counts as a failed attempt.
            check(candidate.isFile && candidate.length() > 0L) { "Journal PDF candidate was not generated" }
            JournalPdfExporter.replaceGeneratedFile(candidate, target)
            generated = true
        }
        if (attempt.isFailure) {
            lastError = attempt.exceptionOrNull()
            candidate.runCatching { delete() }
            continue
        }
        // Stop once the report fits in 15 MB or no smaller plan is left.
        if (target.length() <= JournalPdfExporter.MAX_REPORT_BYTES || index == plans.lastIndex) break
    }
    ReportCachePolicy.cleanCandidates(root, target.nameWithoutExtension)
    // When every plan failed, the last recorded error is rethrown.
    if (!generated || !target.isFile || target.length() <= 0L) throw (lastError ?: IllegalStateException("Journal PDF was not generated"))
    ReportCachePolicy.markReusable(target, signature)
    target
}
