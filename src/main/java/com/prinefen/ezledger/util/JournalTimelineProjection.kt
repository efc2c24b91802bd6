/*
 * Projects journal source rows into a timeline grouped first by location and then by event
 * session. Each row's time comes from timeEvidence, which chooses between user-confirmed dates,
 * screenshot file dates, the configured capture-time resolver and JournalTimePolicy fallbacks.
 * Each row's label comes from timelineEvent, which tries user or AI text, then keyword inference,
 * then fixed labels. timelineGroups runs canonicalRows to drop and collapse duplicates, then
 * journalLocationGroups to give each row an own or inherited identity location, then eventGroups
 * to split each location into sessions. Rule values and the time zone are read from
 * EzLedgerRuleConfig and I18n on every call, so results follow the configuration that is current
 * when the call is made.
 */
package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.rules.EzLedgerRuleConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs

object JournalTimelineProjection {
    /**
     * isGenericFileActivity repeats these three values as literals in its first set, so changing a
     * constant here without that set would stop the old label from counting as generic.
     */
    const val UNRECOGNIZED_EVENT = "未识别事件"
    const val DOCUMENT_ARCHIVE_EVENT = "资料归档"
    const val UNRECOGNIZED = "未识别"

    /**
     * fullText keeps only non-blank parts and drops a duplicate. For example, primary "A" with
     * secondary "A" gives "A", and two blank parts give an empty string.
     */
    data class JournalLocationHeader(
        val primary: String,
        val secondary: String = ""
    ) {
        val fullText: String
            get() = listOf(primary, secondary)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString("\n")
    }

    /**
     * One location bucket built by locationGroups; rows are canonical rows in the order
     * JournalLocationIdentity.group placed them.
     */
    data class LocationGroup(
        val key: String,
        val identityDisplay: String,
        val header: JournalLocationHeader,
        val rows: List<JournalSourceRow>
    )

    /**
     * A LocationGroup extended with eventGroups, where each inner list is one session from
     * eventGroups over the same rows.
     */
    data class TimelineGroup(
        val key: String,
        val identityDisplay: String,
        val header: JournalLocationHeader,
        val rows: List<JournalSourceRow>,
        val eventGroups: List<List<JournalSourceRow>>
    )

    /**
     * The result decides which branch timeEvidence, timelineEvent and the location and coordinate
     * functions take for a row.
     */
    fun isScreenshot(row: JournalSourceRow): Boolean =
        JournalScreenshotPolicy.isScreenshot(
            materialType = row.materialType,
            imageCategory = row.imageCategory?.name,
            sourceType = row.pipelineSourceType,
            path = row.sourceRelativePath,
            displayName = row.displayName
        )

    /**
     * Each call rebuilds the full evidence, including config lookups, so callers that also need
     * trustedClock compute it twice.
     */
    fun effectiveTime(row: JournalSourceRow): Long = timeEvidence(row).at

    fun timeEvidence(row: JournalSourceRow): JournalTimePolicy.Evidence {
        return when {
            isScreenshot(row) -> {
                // A confirmed date counts only when contextSource is "USER" and the date is
                // positive; a date supplied by any other source is ignored here.
                val userTime = row.contextConfirmedDate?.takeIf {
                    row.contextSource == "USER" && it > 0L
                }
                // Screenshot evidence always has trustedClock false, so formatTime shows "--:--"
                // for every screenshot even when a user confirmed its date.
                JournalTimePolicy.Evidence(
                    at = userTime ?: JournalScreenshotPolicy.archiveDate(
                        sourceCreated = row.sourceCreatedAt,
                        fileCreated = row.fileCreatedAt ?: 0L,
                        fileModified = row.fileModifiedAt ?: 0L,
                        discovered = row.discoveredAt
                    ),
                    source = if (userTime != null) {
                        "USER_CONFIRMED_DATE"
                    } else {
                        "SCREENSHOT_FILE_DATE"
                    },
                    trustedClock = false
                )
            }

            else -> {
                // 0 stands for no user time and is passed on to JournalTimePolicy.resolve in that
                // form.
                val userConfirmedAt = row.contextConfirmedDate?.takeIf {
                    row.contextSource == "USER" && it > 0L
                } ?: 0L
                // A verified watermark means the row is a marked copy; prefer the original's capture data
                val duplicateOriginalAt = row.watermarkVerified
                    .takeIf { it }
                    ?.let { row.duplicateOriginalExifTakenAt ?: 0L }
                    ?.takeIf { it > 0L }
                // If the watermark is verified but the original's EXIF time is missing or not
                // positive, this falls back to the row's own exifTakenAt.
                val exifAt = duplicateOriginalAt ?: row.exifTakenAt ?: 0L
                // The source tag follows whichever EXIF value was chosen, so trust is judged on
                // the same timestamp that exifAt holds.
                val captureTimeSource = if (duplicateOriginalAt != null) {
                    row.duplicateOriginalCaptureTimeSource
                } else {
                    row.captureTimeSource
                }
                // A capture source that matches neither tag leaves exifAt out of both EXIF slots
                // of resolveCaptureTime; it then reaches only JournalTimePolicy.resolve.
                val captureTimeTrusted = captureTimeSource.equals(
                    "EXIF_DATETIME_ORIGINAL",
                    ignoreCase = true
                )
                val isMediaStoreCaptureTime = captureTimeSource.equals(
                    "MEDIASTORE_DATE_TAKEN",
                    ignoreCase = true
                )
                // Only these kinds enter the capture-time resolver and always use file timestamps;
                // every other kind is treated as a document below.
                val physicalMedia = row.kind in setOf(MediaKind.IMAGE, MediaKind.RECEIPT, MediaKind.VIDEO)
                // A user-confirmed time skips the resolver, leaving JournalTimePolicy.resolve to
                // weigh it against the other times.
                if (userConfirmedAt <= 0L && physicalMedia) {
                    // The watermark time is parsed from stored watermark text in the configured
                    // zone; a parse result that is not positive counts as absent.
                    val watermarkAt = row.takeIf { it.watermarkVerified }
                        ?.let {
                            WatermarkEvidenceParser.timestampMillis(
                                verifiedWatermarkEvidence(it),
                                I18n.localeSettings().timeZoneId
                            )
                        }
                        ?.takeIf { it > 0L }
                    val resolution = EzLedgerRuleConfig.current().recognition.imageMetadata.resolveCaptureTime(
                        nativeExifTime = if (captureTimeTrusted) exifAt.takeIf { it > 0L } else null,
                        watermarkTime = watermarkAt,
                        mediaStoreTime = if (isMediaStoreCaptureTime) exifAt.takeIf { it > 0L } else null,
                        fileCreatedTime = row.fileCreatedAt,
                        fileModifiedTime = row.fileModifiedAt,
                        sourceCreatedTime = row.sourceCreatedAt
                    )
                    // A resolution with no positive time falls through to the generic resolver
                    // below instead of returning.
                    if (resolution.at > 0L) {
                        // Only the WATERMARK_CONFIRMED_TIME source is renamed; every other source
                        // string passes through unchanged.
                        return JournalTimePolicy.Evidence(
                            at = resolution.at,
                            source = when (resolution.source) {
                                "WATERMARK_CONFIRMED_TIME" -> "WATERMARK_OCR"
                                else -> resolution.source
                            },
                            trustedClock = resolution.trustedClock
                        )
                    }
                }

                val documentMetadata = EzLedgerRuleConfig.current().recognition.documentMetadata
                // For document kinds, file timestamps count only when the documentMetadata flags
                // enable them; otherwise 0 hides them from the resolver.
                val fileCreatedAt = if (physicalMedia || documentMetadata.extractCreatedTime) {
                    row.fileCreatedAt ?: 0L
                } else {
                    0L
                }
                val fileModifiedAt = if (physicalMedia || documentMetadata.extractModifiedTime) {
                    row.fileModifiedAt ?: 0L
                } else {
                    0L
                }

                // Final fallback, reached by screenshots never, by user-confirmed or non-physical
                // rows always, and by physical rows whose capture resolution found no time.
                JournalTimePolicy.resolve(
                    physical = physicalMedia,
                    userTime = userConfirmedAt,
                    exifTime = exifAt,
                    mediaTime = row.sourceCreatedAt,
                    fileCreated = fileCreatedAt,
                    fileModified = fileModifiedAt,
                    pipelineTime = row.pipelineSourceDate ?: 0L,
                    discovered = row.discoveredAt,
                    documentTime = row.materialDocumentDate ?: 0L,
                    receiptTime = row.receiptDate ?: 0L
                )
            }
        }
    }

    /**
     * Formats HH:mm in the configured zone, or returns "--:--" when the time is missing or its
     * clock is not trusted.
     */
    fun formatTime(row: JournalSourceRow): String {
        val at = effectiveTime(row)
        if (at <= 0L || !timeEvidence(row).trustedClock) return "--:--"
        return SimpleDateFormat("HH:mm", Locale.getDefault())
            .apply { timeZone = TimeZone.getTimeZone(I18n.localeSettings().timeZoneId) }
            .format(Date(at))
    }

    /**
     * The earliest trusted row wins. If there is none, a related peer may lend its time. Otherwise
     * the first row is formatted, which always gives "--:--" because no row here has a trusted
     * positive time.
     */
    fun formatTime(rows: List<JournalSourceRow>, peers: List<JournalSourceRow> = rows): String {
        if (rows.isEmpty()) return "--:--"
        rows.asSequence()
            .map { it to timeEvidence(it) }
            .filter { (_, evidence) -> evidence.at > 0L && evidence.trustedClock }
            .minByOrNull { (_, evidence) -> evidence.at }
            ?.let { (row, _) -> return formatTime(row) }

        // No trusted clock of its own: borrow the closest trusted time of a related peer on the same day
        val relationKeys = rows.mapNotNull(JournalTimelineProjection::timelineRelationKey).toSet()
        if (relationKeys.isNotEmpty()) {
            // The earliest positive time of the rows, trusted or not, anchors the peer search; 0
            // means the rows have no time at all.
            val rowAt = rows.map(JournalTimelineProjection::effectiveTime)
                .filter { it > 0L }
                .minOrNull() ?: 0L
            // With rowAt 0 the same-day filter is skipped and the earliest trusted peer wins.
            // Otherwise the closest peer on the same day wins: for rowAt 10:00, a peer at 09:30
            // beats one at 11:00. peers defaults to rows, which has no trusted entry here, so
            // borrowing helps only when a wider list is passed.
            peers.asSequence()
                .filter { candidate -> timelineRelationKey(candidate)?.let(relationKeys::contains) == true }
                .map { it to timeEvidence(it) }
                .filter { (_, evidence) -> evidence.at > 0L && evidence.trustedClock }
                .filter { (_, evidence) -> rowAt <= 0L || sameLocalDay(rowAt, evidence.at) }
                .minByOrNull { (_, evidence) ->
                    if (rowAt > 0L) abs(evidence.at - rowAt) else evidence.at
                }
                ?.let { (row, _) -> return formatTime(row) }
        }
        return formatTime(rows.first())
    }

    /**
     * Precedence is sourceReceiptId, then receiptId, then eventId. Both receipt ids share the
     * "receipt:" prefix, so a row with sourceReceiptId 5 relates to a row with receiptId 5.
     */
    private fun timelineRelationKey(row: JournalSourceRow): String? =
        when {
            row.sourceReceiptId != null -> "receipt:${row.sourceReceiptId}"
            row.receiptId != null -> "receipt:${row.receiptId}"
            row.eventId != null -> "event:${row.eventId}"
            else -> null
        }

    fun timelineEvent(row: JournalSourceRow): String {
        val activity = row.activityContent.orEmpty().trim()
        // Screenshots show only activity text the user wrote; all other screenshot text becomes
        // the archive label.
        if (isScreenshot(row)) {
            return activity.takeIf { row.contextSource == "USER" && it.isNotBlank() }
                ?: DOCUMENT_ARCHIVE_EVENT
        }
        // User text is returned whenever it is not blank; AI text is returned only when it is not
        // a generic file label.
        if (
            row.contextSource in setOf("USER", "AI") &&
            activity.isNotBlank() &&
            (row.contextSource == "USER" || !isGenericFileActivity(activity))
        ) return activity
        val isDocument = row.kind in setOf(
            MediaKind.PDF,
            MediaKind.WORD,
            MediaKind.EXCEL,
            MediaKind.POWERPOINT,
            MediaKind.DOCUMENT,
            MediaKind.EMAIL,
            MediaKind.ARCHIVE
        )
        // The business category text is used only to reject document activities that merely repeat
        // it.
        val fallback = row.businessCategoryCode?.let(BusinessText::businessCategory).orEmpty()
        // Activity text must look like real text rather than a file name. Documents also reject
        // the category text and one fixed label, which inferActivityFromLabels can produce.
        if (
            isActivityText(activity, row.displayName) &&
            !isGenericFileActivity(activity) &&
            (!isDocument || (activity != fallback && activity != "办公与资料"))
        ) return activity
        // Keyword inference runs for non-documents, and for documents only when they are linked to
        // a receipt.
        if (!isDocument || row.receiptId != null) {
            val text = listOf(row.vendor.orEmpty(), row.extractedText.orEmpty()).joinToString(" ")
            inferActivityFromText(text)?.let { return it }
        }
        // Visual labels are used only for non-documents.
        if (!isDocument) inferActivityFromLabels(row.localVisualLabels.orEmpty())?.let { return it }
        return when (row.materialType) {
            "BILL" -> I18n.t("journal.bill")
            "QUOTE" -> I18n.t("journal.quote")
            else -> if (isDocument && row.receiptId == null) DOCUMENT_ARCHIVE_EVENT else UNRECOGNIZED_EVENT
        }
    }

    /**
     * Drops PENDING_REVIEW and DISCARDED rows. It then keeps one survivor per duplicate group and
     * returns the rows newest first, with ties broken by mediaId.
     */
    fun canonicalRows(rows: List<JournalSourceRow>): List<JournalSourceRow> {
        return rows
            .asSequence()
            .filterNot { it.duplicateState?.name in setOf("PENDING_REVIEW", "DISCARDED") }
            .sortedWith(
                compareByDescending<JournalSourceRow> { it.materialType == "PHOTO" }
                    .thenByDescending { it.kind == MediaKind.RECEIPT }
                    .thenByDescending { effectiveTime(it) }
                    .thenBy { it.mediaId }
            )
            .distinctBy {
                when {
                    // KEEP rows are keyed by their own media id, so they never collapse into their
                    // duplicate group.
                    it.duplicateState?.name == "KEEP" -> "media:${it.mediaId}"
                    !it.duplicateGroupKey.isNullOrBlank() -> "group:${it.duplicateGroupKey}"
                    else -> "media:${it.mediaId}"
                }
            }
            .sortedWith(compareByDescending<JournalSourceRow> { effectiveTime(it) }.thenBy { it.mediaId })
            .toList()
    }

    /**
     * Rows are sorted ascending by time and then mediaId. Each row is compared only with the last
     * row of the open group, so sessions chain: with A–B and B–C both within the gap, A, B and C
     * form one group even if A–C exceeds it. Rows with time 0 sort first and never merge, because
     * every merge needs both times positive.
     */
    fun eventGroups(rows: List<JournalSourceRow>): List<List<JournalSourceRow>> {
        val sorted = rows.sortedWith(compareBy(JournalTimelineProjection::effectiveTime, JournalSourceRow::mediaId))
        if (sorted.isEmpty()) return emptyList()
        return sorted
            .fold(mutableListOf<MutableList<JournalSourceRow>>()) { groups, row ->
                val current = groups.lastOrNull()
                if (current == null || !sameVisibleEventSession(current.last(), row)) groups += mutableListOf(row)
                else current += row
                groups
            }
    }

    private fun sameVisibleEventSession(
        left: JournalSourceRow,
        right: JournalSourceRow
    ): Boolean {
        // Rows merge only if their displayed event labels normalize to the same type.
        val leftEventType = JournalLocationIdentity.normalizeEventType(timelineEvent(left))
        val rightEventType = JournalLocationIdentity.normalizeEventType(timelineEvent(right))
        if (leftEventType != rightEventType) return false
        val leftAt = effectiveTime(left)
        val rightAt = effectiveTime(right)
        val leftEvidence = timeEvidence(left)
        val rightEvidence = timeEvidence(right)
        val timeline = EzLedgerRuleConfig.current().timeline
        // When the flag is set and either clock is untrusted, the rows must fall on the same local
        // day and within weakEventMergeMs. With the flag off, untrusted rows use the same
        // sameEventMergeMs gap as trusted ones.
        if (
            timeline.sameTypeUnknownTimeMergeSameDay &&
            (!leftEvidence.trustedClock || !rightEvidence.trustedClock)
        ) return leftAt > 0L && rightAt > 0L &&
            sameLocalDay(leftAt, rightAt) &&
            abs(rightAt - leftAt) <= timeline.weakEventMergeMs
        return leftAt > 0L && rightAt > 0L &&
            abs(rightAt - leftAt) <= timeline.sameEventMergeMs
    }

    /**
     * Compares yyyyMMdd strings in the configured zone and falls back to the default zone only if
     * the lookup throws. java.util.TimeZone maps an unknown ID to GMT rather than throwing.
     * Non-positive inputs always give false.
     */
    private fun sameLocalDay(left: Long, right: Long): Boolean {
        if (left <= 0L || right <= 0L) return false
        val zone = runCatching {
            TimeZone.getTimeZone(I18n.localeSettings().timeZoneId)
        }.getOrDefault(TimeZone.getDefault())
        val format = SimpleDateFormat("yyyyMMdd", Locale.US).apply {
            timeZone = zone
        }
        return format.format(Date(left)) == format.format(Date(right))
    }

    /**
     * A blank header primary is replaced by the localized "not recorded" text, and identityDisplay
     * falls back to that header.
     */
    fun locationGroups(rows: List<JournalSourceRow>): List<LocationGroup> =
        journalLocationGroups(canonicalRows(rows))
            .map { group ->
                val header = journalLocationHeader(group).let { value ->
                    if (value.primary.isBlank()) {
                        value.copy(primary = I18n.t("journal.location_not_recorded"))
                    } else {
                        value
                    }
                }
                LocationGroup(
                    key = group.key,
                    identityDisplay = group.displayAddress.ifBlank { header.primary },
                    header = header,
                    rows = group.items
                )
            }
            .sortedWith(
                compareBy(
                    { group ->
                        group.identityDisplay
                            .takeUnless { it == I18n.t("journal.location_not_recorded") }
                            ?.lowercase(Locale.ROOT) ?: "~"
                    },
                    { group -> group.rows.minOfOrNull(JournalTimelineProjection::effectiveTime) ?: Long.MAX_VALUE }
                )
            )

    /**
     * Each location group's rows are split into sessions by eventGroups; key, header and rows are
     * copied unchanged.
     */
    fun timelineGroups(rows: List<JournalSourceRow>): List<TimelineGroup> =
        locationGroups(rows).map { group ->
            TimelineGroup(
                key = group.key,
                identityDisplay = group.identityDisplay,
                header = group.header,
                rows = group.rows,
                eventGroups = eventGroups(group.rows)
            )
        }

    fun journalRowLocation(row: JournalSourceRow): String? {
        // For a screenshot, only a location the user both set and sourced is used; none of the
        // other candidates below are used.
        if (isScreenshot(row)) {
            return row.location
                ?.takeIf { row.contextSource == "USER" && row.eventLocationSource == "USER" && it.isNotBlank() }
        }
        // Each candidate is kept only for receipts or for the location semantics listed. OCR and
        // receipt addresses count for receipts alone. relatedReceiptAddress is added separately by
        // journalRowIdentityLocation. A blank result becomes null.
        return JournalLocationProjection.resolve(
            location = row.location
                ?.takeIf { row.contextSource == "USER" || row.materialType == "RECEIPT" || row.eventLocationSemantic == "CAPTURE_LOCATION" },
            pipelineGeoAddress = row.pipelineGeoAddress
                ?.takeIf { row.materialType == "RECEIPT" || row.pipelineLocationSemantic in setOf("CAPTURE_LOCATION", "USER_LOCATION") },
            pipelineGeoCity = row.pipelineGeoCity
                ?.takeIf { row.materialType == "RECEIPT" || row.pipelineLocationSemantic in setOf("CAPTURE_LOCATION", "USER_LOCATION") },
            pipelineOcrAddress = row.pipelineOcrAddress
                ?.takeIf { row.materialType == "RECEIPT" },
            pipelineLocationSource = row.pipelineLocationSource,
            pipelineLocationSemantic = row.pipelineLocationSemantic,
            eventGeoAddress = row.eventGeoAddress
                ?.takeIf { row.materialType == "RECEIPT" || row.eventLocationSemantic in setOf("CAPTURE_LOCATION", "USER_LOCATION") },
            eventGeoCity = row.eventGeoCity
                ?.takeIf { row.materialType == "RECEIPT" || row.eventLocationSemantic in setOf("CAPTURE_LOCATION", "USER_LOCATION") },
            eventOcrAddress = row.eventOcrAddress
                ?.takeIf { row.materialType == "RECEIPT" },
            eventLocationSource = row.eventLocationSource,
            eventLocationSemantic = row.eventLocationSemantic,
            contextSource = row.contextSource,
            receiptPurchaseAddress = row.receiptPurchaseAddress
                ?.takeIf { row.materialType == "RECEIPT" },
            receiptUseAddress = row.receiptUseAddress
                ?.takeIf { row.materialType == "RECEIPT" },
            relatedReceiptAddress = null
        ).takeIf { it.isNotBlank() }
    }

    /**
     * Collapses whitespace, including no-break spaces, and caps the resolved text at 160
     * characters. It returns blank for unverified rows, screenshots, and a resolved value that
     * equals the raw text ignoring case, such as "Main St" against "main st".
     */
    fun watermarkLocation(row: JournalSourceRow): String {
        if (!row.watermarkVerified || isScreenshot(row)) return ""
        val resolved = row.watermarkResolvedLocation.orEmpty()
            .replace('\u00A0', ' ')
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(160)
        val evidence = row.watermarkLocationText.orEmpty().replace('\u00A0', ' ').replace(Regex("\\s+"), " ").trim()
        // Only a resolved location that adds something beyond the raw watermark text counts
        return resolved.takeUnless { it.isBlank() || it.equals(evidence, ignoreCase = true) }.orEmpty()
    }

    /**
     * Null watermark fields become empty strings before parsing.
     */
    private fun verifiedWatermarkEvidence(row: JournalSourceRow): WatermarkEvidenceParser.Evidence =
        WatermarkEvidenceParser.Evidence(
            date = row.watermarkDateText.orEmpty(),
            time = row.watermarkTimeText.orEmpty(),
            location = row.watermarkLocationText.orEmpty(),
            rawText = row.watermarkRawText.orEmpty()
        )

    /**
     * Returns the first non-blank fullAddress of the original's address, then its city; it returns
     * blank for screenshots.
     */
    fun duplicateOriginalCaptureLocation(row: JournalSourceRow): String {
        if (isScreenshot(row)) return ""
        return sequenceOf(row.duplicateOriginalGeoAddress, row.duplicateOriginalGeoCity)
            .map(JournalLocationWeather::fullAddress)
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
    }

    fun journalRowIdentityLocation(row: JournalSourceRow): String? {
        // The original's capture location takes part only for watermark-verified rows; the
        // resolver's empty watermark argument keeps it working from native addresses alone.
        val resolution = WatermarkEvidenceResolver.resolveLocation(
            watermark = "",
            nativeAddresses = listOf(
                duplicateOriginalCaptureLocation(row).takeIf { row.watermarkVerified }.orEmpty(),
                journalRowLocation(row).orEmpty()
            )
        )
        // Receipt addresses act as a last fallback only for rows tied to a receipt, using related,
        // then purchase, then use address.
        val eventAddressNeeded = row.receiptId != null || row.sourceReceiptId != null
        val associatedEventLocation = row.relatedReceiptAddress.orEmpty()
            .ifBlank { row.receiptPurchaseAddress.orEmpty() }
            .ifBlank { row.receiptUseAddress.orEmpty() }
            .takeIf { eventAddressNeeded }
            .orEmpty()
        // Order is native-address resolution, then watermark location, then the receipt fallback;
        // a blank result becomes null.
        return resolution.display
            .ifBlank { watermarkLocation(row) }
            .ifBlank { associatedEventLocation }
            .takeIf { it.isNotBlank() }
    }

    /**
     * Watermark-verified rows prefer the original's coordinate and fall back to their own when it
     * is null; screenshots have none.
     */
    fun journalRowIdentityLatitude(row: JournalSourceRow): Double? =
        if (isScreenshot(row)) null else row.duplicateOriginalExifLatitude.takeIf { row.watermarkVerified } ?: row.exifLatitude

    /**
     * Longitude follows the same rule as latitude.
     */
    fun journalRowIdentityLongitude(row: JournalSourceRow): Double? =
        if (isScreenshot(row)) null else row.duplicateOriginalExifLongitude.takeIf { row.watermarkVerified } ?: row.exifLongitude

    /**
     * primary is taken from the resolver over all rows' native addresses, then the first watermark
     * location, then the group address. secondary is always blank, so fullText equals primary.
     */
    fun journalLocationHeader(group: JournalLocationIdentity.Group<JournalSourceRow>): JournalLocationHeader {
        val watermark = group.items.asSequence()
            .map { row -> watermarkLocation(row) }
            .firstOrNull { it.isNotBlank() }
            .orEmpty()
        val exifCandidates = group.items.asSequence()
            .flatMap { row -> sequenceOf(duplicateOriginalCaptureLocation(row).takeIf { row.watermarkVerified }.orEmpty(), journalRowLocation(row).orEmpty()) }
            .filter { it.isNotBlank() }
            .toList()
        val address = group.displayAddress
        val exif = WatermarkEvidenceResolver.resolveLocation(
            watermark = "",
            nativeAddresses = exifCandidates
        ).display
        val primary = exif.ifBlank { watermark }.ifBlank { address }
        val detail = ""
        return JournalLocationHeader(primary = primary, secondary = detail)
    }

    fun journalLocationGroups(rows: List<JournalSourceRow>): List<JournalLocationIdentity.Group<JournalSourceRow>> {
        // Own locations are keyed by mediaId, so rows sharing a mediaId overwrite each other and
        // the last one wins.
        val rowLocations = rows.associate { it.mediaId to journalRowIdentityLocation(it).orEmpty() }
        // Rows without their own location inherit one from rows sharing the same receipt or event
        val relationLocations = rows
            .asSequence()
            .mapNotNull { row ->
                timelineRelationKey(row)
                    ?.let { key ->
                        rowLocations[row.mediaId].orEmpty().takeIf(String::isNotBlank)?.let { key to it }
                    }
            }
            .groupBy({ it.first }, { it.second })
            .mapValues { it.value.firstOrNull { location -> location.isNotBlank() }.orEmpty() }
        // A row's own location beats an inherited one. Because only non-blank locations were
        // collected, the inherited value per key is the first location in row order.
        return JournalLocationIdentity.group(
            rows.map { row ->
                val inheritedLocation = timelineRelationKey(row)?.let(relationLocations::get).orEmpty()
                val ownLocation = rowLocations[row.mediaId].orEmpty()
                JournalLocationIdentity.Evidence(
                    item = row,
                    displayAddress = ownLocation.ifBlank { inheritedLocation },
                    latitude = journalRowIdentityLatitude(row),
                    longitude = journalRowIdentityLongitude(row)
                )
            }
        )
    }

    /**
     * Patterns are checked in a fixed order and the first match wins. For example, "starbucks
     * airport" returns the dining label before transport is tried, and "apple store" hits the
     * office pattern before shopping. Word boundaries apply only to the English alternatives.
     */
    fun inferActivityFromText(text: String): String? {
        val value = text.lowercase(Locale.ROOT)
        if (value.isBlank()) return null
        return when {
            Regex("(?:\\b(restaurant|cafe|coffee|meal|lunch|dinner|breakfast|starbucks|mcdonald|doordash|grubhub)\\b|餐厅|餐饮|午餐|晚餐|早餐)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "餐饮活动"
            Regex("(?:\\b(uber|lyft|taxi|cab|flight|airport|train|bus|parking)\\b|交通|打车|出租车|航班|机场|停车)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "交通出行"
            Regex("(?:\\b(home depot|menards|lowe'?s|repair|maintenance|plumbing|construction|hvac)\\b|房屋|维修|施工|装修)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "房屋与维修"
            Regex("(?:\\b(hospital|clinic|pharmacy|medical|dental|cvs|walgreens)\\b|医院|诊所|药房|医疗|牙科)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "医疗活动"
            Regex("(?:\\b(hotel|travel|trip|vacation|airbnb|marriott|hilton)\\b|旅游|旅行|酒店|行程)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "旅行活动"
            Regex("(?:\\b(office supply|office depot|staples|computer|laptop|printer|monitor|best buy|apple)\\b|办公|设备)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "办公与采购"
            Regex("(?:\\b(costco|walmart|target|amazon|grocery|supermarket|retail|shopping|purchase|store|market)\\b|采购|购物|超市|商店)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "采购与购物"
            Regex("(?:\\b(family|school|park|museum|birthday)\\b|家庭|学校|公园|博物馆|生日)", RegexOption.IGNORE_CASE).containsMatchIn(value) -> "家庭活动"
            else -> null
        }
    }

    /**
     * Labels split on '|', ',' or ';' and must match a name exactly after trimming and
     * lowercasing. Order decides ties, so a set containing both "car" and "food" yields the dining
     * label.
     */
    fun inferActivityFromLabels(labels: String): String? {
        val values = labels.split('|', ',', ';')
            .map { it.trim().lowercase(Locale.ROOT) }
            .filter { it.isNotBlank() }
            .toSet()
        return when {
            values.anyOf("restaurant", "food", "meal", "cuisine", "dish", "tableware", "coffee", "cafe") -> "餐饮活动"
            values.anyOf("vehicle", "car", "road", "street", "train", "bus", "airplane", "airport", "bicycle", "transport") -> "交通出行"
            values.anyOf("shopping", "retail", "product", "supermarket", "store", "market", "cart") -> "采购与购物"
            values.anyOf("computer", "laptop", "printer", "office", "desk") -> "办公与资料"
            values.anyOf("house", "home", "room", "furniture", "kitchen", "bathroom", "building") -> "家庭与房屋"
            values.anyOf("family", "person", "people", "child", "baby", "party", "birthday") -> "家庭活动"
            values.anyOf("park", "mountain", "landscape", "nature", "beach", "lake", "forest", "garden") -> "户外活动"
            values.anyOf("hotel", "tourism", "travel", "landmark") -> "旅行活动"
            else -> null
        }
    }

    private fun Set<String>.anyOf(vararg names: String): Boolean = names.any(::contains)

    /**
     * Blank text and the three timeline constants count as generic. The final pattern accepts an
     * optional prefix from a fixed list followed by one of five nouns, so combinations of those
     * parts that are missing from the set are also generic.
     */
    fun isGenericFileActivity(value: String): Boolean {
        val activity = value.trim()
        if (activity.isBlank() || activity in setOf("未识别", "未识别事件", "资料归档")) return true
        if (
            activity in setOf(
                "普通截图", "截图", "下载截图", "业务截图", "手机照片", "现场照片", "照片", "图片",
                "家庭照片", "儿童照片", "车辆照片", "设备照片", "房间照片", "水印照片",
                "文件证据照片", "宣传素材照片", "其他照片", "普通照片", "文档", "文件"
            )
        ) return true
        return Regex(
            "^(?:普通|下载|业务|手机|现场|家庭|儿童|车辆|设备|房间|水印|文件证据|宣传素材|其他)?(?:照片|截图|图片|文件|文档)$"
        ).matches(activity)
    }

    /**
     * Rejects blank text, the UNRECOGNIZED label, text equal to the display name ignoring case,
     * and names ending in a listed media or office extension. It also rejects text starting with a
     * camera-style prefix and digits, so "IMG_1234 beach" is rejected. What remains needs at least
     * one letter or digit.
     */
    fun isActivityText(value: String, displayName: String): Boolean {
        val text = value.trim()
        if (text.isBlank() || text == UNRECOGNIZED || text.equals(displayName.trim(), ignoreCase = true)) return false
        if (Regex("(?i).+\\.(jpe?g|png|heic|heif|webp|pdf|docx?|xlsx?|pptx?|mp4|mov|avi|mkv)$").matches(text)) return false
        if (Regex("(?i)^(IMG|VID|Screenshot|Screen[_ -]?shot|PXL|DSC|WXIMG|mmexport)[_ -]?\\d+").containsMatchIn(text)) return false
        return text.any { it.isLetterOrDigit() }
    }

    fun timelineProcessLabel(items: List<JournalSourceRow>, journalType: String): String {
        val businessMode = journalType.equals("BUSINESS", ignoreCase = true)
        // A receipt counts only when both material type and receiptId agree; hasArchive counts
        // non-screenshot IMAGE or RECEIPT kinds.
        val hasReceipt = items.any { it.materialType == "RECEIPT" && it.receiptId != null }
        val hasBillQuote = items.any { it.materialType == "BILL" || it.materialType == "QUOTE" }
        val hasProjectOrCustomer = items.any { it.projectId != null || it.customerId != null }
        val hasArchive = items.any { !isScreenshot(it) && (it.kind == MediaKind.IMAGE || it.kind == MediaKind.RECEIPT) }
        return when {
            // In business mode, bills and quotes win first. Rows with neither a receipt nor an
            // archive item get the project/customer or field label, and any other mix gets the
            // receipt-file label.
            businessMode -> when {
                hasBillQuote -> I18n.t("journal.timeline.bill_quote_archive")
                !hasReceipt && !hasArchive -> if (hasProjectOrCustomer) {
                    I18n.t("journal.timeline.project_customer")
                } else {
                    I18n.t("journal.timeline.field_material")
                }
                else -> I18n.t("journal.timeline.receipt_file_archive")
            }
            // Outside business mode, precedence runs bill/quote, receipt, archive, and then the
            // photo-location label.
            hasBillQuote -> I18n.t("journal.timeline.bill_quote_archive")
            hasReceipt -> I18n.t("journal.timeline.receipt_material")
            hasArchive -> I18n.t("journal.timeline.material_archive")
            else -> I18n.t("journal.timeline.photo_location")
        }
    }
}
