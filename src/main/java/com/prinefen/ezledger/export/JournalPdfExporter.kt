/*
 * Builds a one-day journal report as a PDF in the app cache, then copies, shares or prints that
 * file. create runs generate on ReportTaskDispatcher.dispatcher into a ".tmp" sibling and renames
 * it over the final name with replaceGeneratedFile. generate sorts the day's rows into groups and
 * turns each section into PdfBlock values whose heights are measured before any page exists. It
 * then lays them out in two independent columns across letter-size pages and appends grid pages of
 * receipt and photo thumbnails. All drawing shares one Paint, so each drawing step sets the paint
 * fields it needs before it draws.
 */
package com.prinefen.ezledger.export

import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.system.Os
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.i18n.LocalizedFormatters
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.domain.ai.MerchantNameSanitizer
import com.prinefen.ezledger.util.FileNumbering
import com.prinefen.ezledger.util.JournalLocationWeather
import com.prinefen.ezledger.util.JournalTimelineProjection
import com.prinefen.ezledger.util.formatMoney

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.withContext

/**
 * Keeps no mutable state of its own; every layout value is a local of generate and is passed down
 * to the helpers as parameters.
 */
object JournalPdfExporter {
    /**
     * Equals 15 × 1024 × 1024 = 15,728,640 bytes.
     */
    const val MAX_REPORT_BYTES: Long = 15L * 1024L * 1024L

    /**
     * The output name depends only on day, so repeated calls for the same day overwrite the same
     * cached file; the whole body runs on ReportTaskDispatcher.dispatcher.
     */
    suspend fun create(
        context: Context,
        day: Long,
        journalType: String,
        title: String,
        participants: String,
        weatherLocation: String,
        rows: List<JournalSourceRow>,
    ): File = withContext(ReportTaskDispatcher.dispatcher) {
        // mkdirs returns false when the directory already exists and its result is not checked; if
        // the directory really cannot be made, the failure shows up when generate opens its
        // FileOutputStream.
        val outputDir = File(context.cacheDir, "journal_pdf").apply { mkdirs() }
        val target = File(outputDir, "journal_$day.pdf")
        // Rendering into a temp file in the same directory means a generate that throws never
        // leaves a partial file under the final name, and the later rename stays within one
        // filesystem.
        val candidate = File(outputDir, "${target.name}.tmp")
        // 1024 is passed down as imageMaxPx, the cap in pixels on the longer side of every preview
        // bitmap.
        generate(context, candidate, day, journalType, title, participants, weatherLocation, rows, 1024)
        // Must run only after generate has returned, because the rename publishes whatever the
        // temp file holds at that moment.
        replaceGeneratedFile(candidate, target)
        target
    }

    /**
     * Returns the number of bytes copied, which is the value of copyTo; a provider that yields no
     * stream raises IllegalStateException.
     */
    suspend fun copyToUri(context: Context, file: File, uri: Uri): Long = withContext(
        ReportTaskDispatcher.dispatcher,
    ) {
        val output = context.contentResolver.openOutputStream(uri)
            ?: throw IllegalStateException("Cannot open output stream")
        // Both use blocks close their streams even when the copy throws, and the exception still
        // reaches the caller.
        output.use { stream -> FileInputStream(file).use { input -> input.copyTo(stream) } }
    }

    /**
     * Hands the PDF to any app that accepts a send intent, through the system chooser.
     */
    fun share(context: Context, file: File) {
        // The authority must match a FileProvider entry declared for this package; getUriForFile
        // throws for files outside its configured paths, and here that exception reaches the
        // caller.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            putExtra(Intent.EXTRA_TEXT, file.nameWithoutExtension)
            // Putting the same URI into clipData lets the read-grant flag carry through the
            // chooser to whichever app the user picks.
            clipData = ClipData.newRawUri("journal_pdf", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, "分享日志PDF"))
    }

    /**
     * Checks the file, builds a FileProvider URI, grants read access to every exported matching
     * activity in one hard-coded package, and launches one of them directly; a chooser limited to
     * that package is the fallback and a toast is the last resort.
     */
    fun shareToWechat(context: Context, file: File) {
        // A missing file or a zero-length file stops here with a toast and launches nothing.
        if (!file.isFile || file.length() <= 0L) {
            Toast.makeText(context, I18n.t("receipt.pdf_missing"), Toast.LENGTH_LONG).show()
            return
        }
        // Failures of getUriForFile are turned into null so they end in a toast rather than an
        // exception.
        val uri = runCatching {
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        }.getOrNull()
        if (uri == null) {
            Toast.makeText(context, I18n.t("receipt.pdf_prepare_failed"), Toast.LENGTH_LONG).show()
            return
        }

        // Sets the URI both as data with the PDF MIME type and as EXTRA_STREAM, and passes the
        // file name as subject, text and title.
        fun buildIntent(): Intent = Intent(Intent.ACTION_SEND).apply {
            setDataAndType(uri, "application/pdf")
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, file.nameWithoutExtension)
            putExtra(Intent.EXTRA_TEXT, file.nameWithoutExtension)
            putExtra(Intent.EXTRA_TITLE, file.name)
            clipData = ClipData.newRawUri("journal_pdf", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        val wechatPackage = "com.tencent.mm"
        // setPackage limits the activity query below and both later launches to the hard-coded
        // package.
        val wechatIntent = buildIntent().apply { setPackage(wechatPackage) }
        val resolveFlags = PackageManager.MATCH_DEFAULT_ONLY
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT; activities that
        // are not exported are then dropped because another app cannot start them.
        val wechatHandlers = context.packageManager.queryIntentActivities(wechatIntent, resolveFlags)
            .filter { it.activityInfo?.exported == true }
        // Grants are made per package with grantUriPermission, so they do not depend on the intent
        // flag reaching the launched activity; with an empty list nothing is granted.
        wechatHandlers.forEach { resolved ->
            context.grantUriPermission(
                resolved.activityInfo.packageName,
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        if (wechatHandlers.isEmpty()) {
            Toast.makeText(context, I18n.t("receipt.wechat_not_found"), Toast.LENGTH_LONG).show()
            return
        }
        // Prefers an activity whose class name contains "ShareImgUI", then one containing
        // "SendAppMessage", both case-insensitive, and otherwise takes the first handler.
        val target = wechatHandlers.firstOrNull { it.activityInfo.name.contains("ShareImgUI", ignoreCase = true) }
            ?: wechatHandlers.firstOrNull { it.activityInfo.name.contains("SendAppMessage", ignoreCase = true) }
            ?: wechatHandlers.first()
        // A thrown launch error, such as no matching activity or a security refusal, becomes false
        // instead of propagating.
        val directSent = runCatching {
            context.startActivity(
                Intent(wechatIntent).apply {
                    component = ComponentName(target.activityInfo.packageName, target.activityInfo.name)
                },
            )
        }.isSuccess
        if (directSent) return

        // The chooser gets a copy of the same package-restricted intent, so it can only offer that
        // package's activities.
        val chooserSent = runCatching {
            context.startActivity(
                Intent.createChooser(Intent(wechatIntent), I18n.t("receipt.send_pdf_wechat")).apply {
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                },
            )
        }.isSuccess
        if (!chooserSent) {
            Toast.makeText(context, I18n.t("receipt.wechat_share_failed"), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Uses default print attributes; the job name is the file name without its extension, and
     * FilePrintAdapter streams the finished PDF as is.
     */
    fun print(context: Context, file: File) {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.print(file.nameWithoutExtension, FilePrintAdapter(file), PrintAttributes.Builder().build())
    }

    /**
     * Renders the whole report into file synchronously; it writes to whatever file it is given,
     * and create supplies the temp file.
     */
    internal fun generate(
        context: Context,
        file: File,
        day: Long,
        journalType: String,
        title: String,
        participants: String,
        weatherLocation: String,
        rows: List<JournalSourceRow>,
        imageMaxPx: Int,
    ) {
        val document = PdfDocument()
        // 8.5 × 72 = 612 and 11 × 72 = 792 points, which is a US Letter page.
        val pageWidth = (8.5f * 72f).toInt()
        val pageHeight = (11f * 72f).toInt()
        val margin = 30f
        val gap = 16f
        // (612 − 60 − 16) / 2 = 268 points per column, so the right column starts at 30 + 268 + 16
        // = 314.
        val columnWidth = (pageWidth - margin * 2f - gap) / 2f
        val leftX = margin
        val rightX = margin + columnWidth + gap
        val coffee = Color.rgb(107, 67, 36)
        val muted = Color.rgb(112, 100, 92)
        val line = Color.rgb(226, 215, 205)
        val cream = Color.rgb(252, 248, 244)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Any journalType other than "BUSINESS", compared after upper-casing, gets the
        // family-diary label.
        val typeLabel = if (journalType.uppercase(Locale.US) == "BUSINESS") "经营日志" else "家庭日记账"
        // A blank display result falls back to the localized "location unrecognized" text.
        val locationWeather = JournalLocationWeather.display(weatherLocation, true)
            .ifBlank { I18n.t("journal.location_unrecognized") }

        val byTime = compareBy<JournalSourceRow> { effectiveTime(it) }
        // Receipts need both the RECEIPT type and a receiptId, and are deduplicated by receiptId,
        // so two rows for one receipt count once; a RECEIPT row with a null receiptId lands in
        // none of the groups below.
        val receipts = rows.filter { it.materialType == MaterialType.RECEIPT.name && it.receiptId != null }
            .distinctBy { it.receiptId }
        // These media ids keep receipt images out of the photo preview pages built below.
        val receiptMediaIds = receipts.mapTo(HashSet()) { it.mediaId }
        val bills = rows.filter { it.materialType == "BILL" || it.materialType == "QUOTE" }
            .distinctBy { it.mediaId }
        // Rows still awaiting analysis or marked PENDING_REVIEW or DISCARDED are excluded; a null
        // duplicateState passes, since null is not in the set.
        val visuals = rows.filter {
            (it.materialType == MaterialType.PHOTO.name || it.materialType == "SCREENSHOT") &&
                !it.semanticAnalysisPending &&
                it.duplicateState?.name !in setOf("PENDING_REVIEW", "DISCARDED")
        }.distinctBy { it.mediaId }
        // Everything that is not a receipt, bill, quote, photo or screenshot counts as other
        // material here.
        val materials = rows.filter {
            it.materialType != MaterialType.RECEIPT.name &&
                it.materialType != "BILL" &&
                it.materialType != "QUOTE" &&
                it.materialType != MaterialType.PHOTO.name &&
                it.materialType != "SCREENSHOT"
        }.distinctBy { it.mediaId }
        // Receipts come first, so when a bill shares a mediaId with a receipt, distinctBy keeps
        // the receipt row; the result is then ordered by effective time.
        val receiptExpenses = (receipts + bills).distinctBy { it.mediaId }.sortedWith(byTime)
        val receiptPreviews = receipts.sortedWith(byTime)
        // Selected by kind IMAGE rather than by material type, so image-kind bills or other
        // materials also get thumbnails, while rows that are receipts do not.
        val imagePreviews = rows.filter { row ->
            row.kind == MediaKind.IMAGE && row.mediaId !in receiptMediaIds && !row.semanticAnalysisPending &&
                row.duplicateState?.name !in setOf("PENDING_REVIEW", "DISCARDED")
        }.distinctBy { it.mediaId }.sortedWith(byTime)

        val modulePadding = 8f
        // 268 − 16 = 252 points of usable width inside each card.
        val moduleContentWidth = columnWidth - modulePadding * 2f

        val leftBlocks = mutableListOf<PdfBlock>()
        val timelineChildren = mutableListOf<PdfBlock>()
        // With no rows at all, the timeline card still gets a single placeholder line.
        if (rows.isEmpty()) {
            timelineChildren += generateTextBlock(coffee, moduleContentWidth, paint, "当天暂无资料", color = muted)
        } else {
            // Each location contributes one header block, followed by one event block per event
            // group at that location.
            for (locationGroup in generateLocationGroups(rows)) {
                val eventGroups = JournalTimelineProjection.eventGroups(locationGroup.rows)
                timelineChildren += generateTimelineLocationBlock(
                    moduleContentWidth,
                    coffee,
                    paint,
                    muted,
                    locationGroup.header.primary,
                    locationGroup.header.secondary,
                    eventGroups.size,
                )
                // The first row of each event group supplies its time and label; isLast drops the
                // connector line under the final event of a location.
                eventGroups.forEachIndexed { index, rowsAtMoment ->
                    timelineChildren += generateTimelineEventBlock(
                        moduleContentWidth,
                        coffee,
                        paint,
                        line,
                        muted,
                        cream,
                        JournalTimelineProjection.formatTime(rowsAtMoment.first()),
                        eventLabel(rowsAtMoment.first()),
                        generateTimelineChip(journalType, rowsAtMoment),
                        index == eventGroups.lastIndex,
                    )
                }
            }
        }
        // generateModuleBlocks may split the timeline into several cards, and all of them are
        // stacked in the left column.
        leftBlocks += generateModuleBlocks(
            modulePadding,
            muted,
            coffee,
            moduleContentWidth,
            paint,
            columnWidth,
            line,
            "活动时间轴",
            timelineChildren,
        )

        val rightBlocks = mutableListOf<PdfBlock>()
        val expenseChildren = mutableListOf<PdfBlock>()
        // Each receipt or bill becomes one line with time, merchant, amount and category.
        if (receiptExpenses.isEmpty()) {
            expenseChildren += generateTextBlock(coffee, moduleContentWidth, paint, "当天暂无资料", color = muted)
        } else {
            receiptExpenses.forEach { row ->
                val time = JournalTimelineProjection.formatTime(row)
                // The sanitized merchant name is used only when isContextText accepts it;
                // otherwise the line shows the "unrecognized" placeholder.
                val merchant = MerchantNameSanitizer.sanitize(row.vendor, row.displayName)
                    .takeIf { isContextText(it, row.displayName) } ?: "未识别"
                // A non-blank business category code wins, then the mapped subject, and then the
                // placeholder.
                val category = row.businessCategoryCode?.takeIf { it.isNotBlank() }?.let { BusinessText.businessCategory(it) }
                    ?: row.subject?.let { BusinessText.subject(it) }.orEmpty().ifBlank { "未识别" }
                // A missing amountMinor is printed as 0, and a missing currency is passed as an
                // empty string.
                expenseChildren += generateTextBlock(
                    coffee,
                    moduleContentWidth,
                    paint,
                    "$time  $merchant  ${formatMoney(row.amountMinor ?: 0L, row.currency.orEmpty())}  $category",
                    size = 7.2f,
                )
            }
        }
        rightBlocks += generateModuleBlocks(
            modulePadding,
            muted,
            coffee,
            moduleContentWidth,
            paint,
            columnWidth,
            line,
            "费用明细",
            expenseChildren,
        )

        val organizedChildren = mutableListOf<PdfBlock>()
        val receiptCount = receipts.size
        val billCount = bills.size
        val visualCount = visuals.size
        // Video and document counts come only from the other-material group, so bills, receipts
        // and photos never add to them.
        val videoCount = materials.count { it.kind == MediaKind.VIDEO }
        val archiveCount = materials.count { it.kind == MediaKind.PDF || it.kind == MediaKind.WORD || it.kind == MediaKind.EXCEL }
        organizedChildren += generateTextBlock(
            coffee,
            moduleContentWidth,
            paint,
            "相关票据 ${receiptCount}项；账单与报价 ${billCount}项；照片与截图 ${visualCount}项；视频 ${videoCount}项；PDF、Word和Excel ${archiveCount}项。",
            size = 7.5f,
        )
        // Bills come first, so a mediaId shared with another material keeps the bill row.
        val listedMaterials = (bills + materials).distinctBy { it.mediaId }.sortedWith(byTime)
        // MaterialType.valueOf throws for a name that is not an enum constant; that is caught, and
        // the label falls back to OTHER.
        listedMaterials.forEach { row ->
            val type = runCatching { MaterialType.valueOf(row.materialType) }.getOrDefault(MaterialType.OTHER)
            organizedChildren += generateTextBlock(
                coffee,
                moduleContentWidth,
                paint,
                "${type.label} · ${row.displayName}",
                size = 6.9f,
                color = muted,
            )
        }
        organizedChildren += generateTextBlock(
            coffee,
            moduleContentWidth,
            paint,
            "一票一物 · 一物一档：保留原始文件、识别结果、活动位置和修改记录。",
            size = 7f,
            color = muted,
        )
        rightBlocks += generateModuleBlocks(
            modulePadding,
            muted,
            coffee,
            moduleContentWidth,
            paint,
            columnWidth,
            line,
            "关联票据及附件",
            organizedChildren,
        )

        // 左右两列各自续排，当前页放不下的块顺延到下一页。
        var leftIndex = 0
        var rightIndex = 0
        var pageNumber = 0
        // A page is started while either column still has blocks, so one long column keeps adding
        // pages even after the other column is empty.
        while (leftIndex < leftBlocks.size || rightIndex < rightBlocks.size) {
            pageNumber++
            val page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            val canvas = page.canvas
            val top: Float
            // Only page 1 carries the title and the four info cards; generateDrawTopInfo returns
            // 128 as the column top.
            if (pageNumber == 1) {
                top = generateDrawTopInfo(
                    muted,
                    margin,
                    paint,
                    coffee,
                    title,
                    pageWidth,
                    day,
                    typeLabel,
                    participants,
                    locationWeather,
                    cream,
                    line,
                    canvas,
                )
            } else {
                // Later pages get a one-line running header and a rule at y 30, so the columns
                // start at 43.
                generateConfigureText(coffee, paint, 7.2f, false, muted)
                canvas.drawText("一秒记账 · $typeLabel · ${LocalizedFormatters.dateWithWeekday(day)}", margin, 22f, paint)
                paint.color = line
                paint.strokeWidth = 1f
                canvas.drawLine(margin, 30f, pageWidth - margin, 30f, paint)
                top = 43f
            }
            var leftY = top
            var rightY = top
            // 792 − 30 = 762 is the lowest y any block should reach.
            val bottomLimit = pageHeight - margin
            while (leftIndex < leftBlocks.size) {
                val block = leftBlocks[leftIndex]
                // The leftY > top test forces at least one block onto every page, so a block
                // taller than the page is drawn at the top and runs past the margin instead of
                // producing empty pages forever. Example: at leftY 700, a 90-point block breaks
                // because 790 > 762, and it moves to the next page.
                if (leftY + block.height > bottomLimit && leftY > top) break
                block.draw(canvas, leftX, leftY)
                leftY += block.height
                leftIndex++
            }
            // The right column keeps its own index and y, so a long timeline never pushes the
            // expense cards down or onto another page.
            while (rightIndex < rightBlocks.size) {
                val block = rightBlocks[rightIndex]
                if (rightY + block.height > bottomLimit && rightY > top) break
                block.draw(canvas, rightX, rightY)
                rightY += block.height
                rightIndex++
            }
            // PdfDocument allows only one open page at a time, so every page must be finished
            // before the next startPage.
            document.finishPage(page)
        }

        // 票据与照片分别生成独立的预览页。
        generateDrawDedicatedPreviewPages(
            pageWidth = pageWidth,
            margin = margin,
            pageHeight = pageHeight,
            pageNumberRef = { ++pageNumber },
            document = document,
            coffee = coffee,
            paint = paint,
            muted = muted,
            day = day,
            line = line,
            context = context,
            imageMaxPx = imageMaxPx,
            cream = cream,
            titleText = "票据预览",
            items = receiptPreviews,
            columns = RECEIPT_PREVIEW_COLUMNS,
            receiptMode = true,
        )
        // Photo pages follow the receipt pages; both calls bump the same pageNumber through the
        // lambda, so numbering continues from the last two-column page.
        generateDrawDedicatedPreviewPages(
            pageWidth = pageWidth,
            margin = margin,
            pageHeight = pageHeight,
            pageNumberRef = { ++pageNumber },
            document = document,
            coffee = coffee,
            paint = paint,
            muted = muted,
            day = day,
            line = line,
            context = context,
            imageMaxPx = imageMaxPx,
            cream = cream,
            titleText = "照片纪事",
            items = imagePreviews,
            columns = PHOTO_PREVIEW_COLUMNS,
            receiptMode = false,
        )
        // close runs in finally, so the document's native resources are released even when writeTo
        // or opening the file throws.
        try {
            FileOutputStream(file).use { output ->
                document.writeTo(output)
            }
        } finally {
            document.close()
        }
    }

    /**
     * Sets size, fill style, colour and a sans-serif typeface on the shared paint; coffee serves
     * only as the default colour.
     */
    private fun generateConfigureText(coffee: Int, paint: Paint, size: Float, bold: Boolean, color: Int = coffee) {
        paint.textSize = size
        paint.color = color
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Wraps greedily one character at a time rather than at word boundaries, so Latin words can
     * split mid-word. Example: if "abcd" is wider than width but "abc" is not, it yields "abc" and
     * "d". The paint is configured first so that measureText uses the target size and weight.
     */
    private fun generateWrapLines(coffee: Int, paint: Paint, text: String, width: Float, size: Float, bold: Boolean): List<String> {
        generateConfigureText(coffee, paint, size, bold)
        // Blank text still yields one empty line, so a block built from it keeps one line of
        // height.
        if (text.isBlank()) return listOf("")
        val lines = mutableListOf<String>()
        text.lines().forEach { paragraph ->
            var current = ""
            paragraph.forEach { char ->
                val test = current + char
                // The current.isNotEmpty() test places a single character that is wider than width
                // on its own line instead of emitting an empty line.
                if (current.isNotEmpty() && paint.measureText(test) > width) {
                    lines += current
                    current = char.toString()
                } else {
                    current = test
                }
            }
            if (current.isNotEmpty()) lines += current
            // A blank paragraph adds an empty line, so the vertical gap from a blank line in the
            // input is kept.
            if (paragraph.isBlank()) lines += ""
        }
        return lines.ifEmpty { listOf("") }
    }

    /**
     * Wraps the text when the block is built, so its height is known for pagination; the drawing
     * itself happens later when the block is placed.
     */
    private fun generateTextBlock(
        coffee: Int,
        moduleInnerWidth: Float,
        paint: Paint,
        text: String,
        size: Float = 8.2f,
        bold: Boolean = false,
        color: Int = coffee,
        inset: Float = 0f,
        blockWidth: Float = moduleInnerWidth,
    ): PdfBlock {
        // The inset both shrinks the wrap width and shifts every line right by the same amount.
        val lines = generateWrapLines(coffee, paint, text, blockWidth - inset, size, bold)
        val lineGap = 4f
        val lineHeight = size + lineGap
        // Height is lines × (size + 4) + 2; for example, two lines at 8.2 points give 2 × 12.2 + 2
        // = 26.4.
        return PdfBlock(lines.size * lineHeight + 2f) { canvas, x, y ->
            generateConfigureText(coffee, paint, size, bold, color)
            lines.forEachIndexed { index, line ->
                canvas.drawText(line, x + inset, y + size + index * lineHeight, paint)
            }
        }
    }

    /**
     * Draws a pin marker, up to two bold lines of location name, up to two detail lines, and the
     * event count right-aligned on the first line.
     */
    private fun generateTimelineLocationBlock(
        moduleInnerWidth: Float,
        coffee: Int,
        paint: Paint,
        muted: Int,
        primary: String,
        secondary: String,
        eventCount: Int,
        blockWidth: Float = moduleInnerWidth,
    ): PdfBlock {
        val locationRadius = 4.5f
        val locationTitleSize = 8.4f
        val locationMetaSize = 6.6f
        // 4.5 × 2 + 4 = 13 points from the block's left edge to the text.
        val locationTextInset = locationRadius * 2f + 4f
        val primaryText = primary.ifBlank { I18n.t("journal.location_not_recorded") }
        // Wrapping at blockWidth − 42 leaves room on the right for the count label; any text
        // beyond two lines is cut without an ellipsis.
        val primaryLines = generateWrapLines(coffee, paint, primaryText, blockWidth - 42f, locationTitleSize, true)
            .take(2)
        val detailLines = secondary.takeIf { it.isNotBlank() }
            ?.let { generateWrapLines(coffee, paint, it, blockWidth - 42f, locationMetaSize, false).take(2) }
            ?: emptyList()
        // Example: one title line and one detail line give 11 + 10 + 9 = 30 points.
        val height = primaryLines.size * 11f + 10f + detailLines.size * 9f
        return PdfBlock(height) { canvas, x, y ->
            paint.style = Paint.Style.FILL
            paint.color = Color.rgb(184, 69, 57)
            canvas.drawCircle(x + locationRadius, y + 7.5f, locationRadius - 1.5f, paint)
            paint.strokeWidth = 1.2f
            // Draws a short stem under the circle using the marker's colour and a 1.2-point
            // stroke.
            canvas.drawLine(x + locationRadius, y + locationRadius * 2f + 1.5f, x + locationRadius, y + locationRadius * 2f + 5f, paint)
            generateConfigureText(coffee, paint, locationTitleSize, true, coffee)
            primaryLines.forEachIndexed { index, line -> canvas.drawText(line, x + locationTextInset, y + 8.5f + index * 11f, paint) }
            val detailY = y + 8.5f + primaryLines.size * 11f
            if (detailLines.isNotEmpty()) {
                generateConfigureText(coffee, paint, locationMetaSize, false, muted)
                detailLines.forEachIndexed { index, line -> canvas.drawText(line, x + locationTextInset, detailY + index * 9f, paint) }
            }
            generateConfigureText(coffee, paint, 6.8f, true, muted)
            val label = "$eventCount ▼"
            // Right-aligns the label by subtracting its measured width from the block's right
            // edge.
            canvas.drawText(label, x + blockWidth - paint.measureText(label), y + 8.5f, paint)
        }
    }

    /**
     * A fixed 31-point row: time at the left, a dot marker, the activity in bold, and a rounded
     * chip holding the process label.
     */
    private fun generateTimelineEventBlock(
        moduleInnerWidth: Float,
        coffee: Int,
        paint: Paint,
        line: Int,
        muted: Int,
        cream: Int,
        time: String,
        activity: String,
        processLabel: String,
        isLast: Boolean,
        blockWidth: Float = moduleInnerWidth,
    ): PdfBlock {
        val height = 31f
        return PdfBlock(height) { canvas, x, y ->
            val labelWidth = 38f
            generateConfigureText(coffee, paint, 7.2f, true, coffee)
            canvas.drawText(time, x + 2f, y + 9f, paint)
            // With a 38-point label column the marker sits 31 points in from x.
            val markerX = x + labelWidth - 7f
            paint.style = Paint.Style.FILL
            paint.color = coffee
            canvas.drawCircle(markerX, y + 13f, 2.7f, paint)
            if (!isLast) {
                paint.style = Paint.Style.STROKE
                paint.color = line
                paint.strokeWidth = 1f
                // The connector runs from just below the dot to the block's bottom edge, so
                // consecutive event rows of one location read as one line.
                canvas.drawLine(markerX, y + 16f, markerX, y + height, paint)
                paint.style = Paint.Style.FILL
            }

            val contentX = x + labelWidth + 2f
            generateConfigureText(coffee, paint, 8.1f, true, coffee)
            // A blank activity gets the "unidentified event" placeholder and is ellipsized to the
            // width right of the label column.
            canvas.drawText(ellipsize(activity.ifBlank { "未识别事件" }, paint, blockWidth - labelWidth - 4f), contentX, y + 9f, paint)
            generateConfigureText(coffee, paint, 6.1f, false, muted)
            val chipText = processLabel.ifBlank { I18n.t("journal.timeline.photo_location") }
            // The chip width is the text width plus 10 points of padding, capped at the available
            // width; the text is then ellipsized to the chip width minus 8.
            val chipWidth = minOf(paint.measureText(chipText) + 10f, blockWidth - labelWidth - 4f)
            val chipTop = y + 15f
            val chipBottom = y + 27f
            paint.color = cream
            canvas.drawRoundRect(RectF(contentX, chipTop, contentX + chipWidth, chipBottom), 6f, 6f, paint)
            // Needed because the chip fill above overwrote the paint colour with cream.
            generateConfigureText(coffee, paint, 6.1f, false, muted)
            canvas.drawText(ellipsize(chipText, paint, chipWidth - 8f), contentX + 5f, y + 23.5f, paint)
        }
    }

    /**
     * Chooses the chip text from what the rows of one moment contain, with separate rules for
     * business journals.
     */
    private fun generateTimelineChip(journalType: String, items: List<JournalSourceRow>): String {
        val isBusiness = journalType.equals("BUSINESS", ignoreCase = true)
        val hasReceipt = items.any { it.materialType == MaterialType.RECEIPT.name && it.receiptId != null }
        val hasBillOrQuote = items.any {
            it.materialType == "BILL" || it.materialType == "QUOTE"
        }
        val hasProjectOrCustomer = items.any { it.projectId != null || it.customerId != null }
        // Any row whose kind is neither IMAGE nor RECEIPT counts, so VIDEO rows also match here.
        val hasDocumentOrAttachment = items.any { it.kind != MediaKind.IMAGE && it.kind != MediaKind.RECEIPT }
        // The first true branch wins and business journals never reach the family branches.
        // Example: a business moment with both a bill and a receipt gets the bill/quote text, and
        // a business moment with only photos gets the field-material text.
        return when {
            isBusiness && hasBillOrQuote -> I18n.t("journal.timeline.bill_quote_archive")
            isBusiness && (hasReceipt || hasDocumentOrAttachment) -> I18n.t("journal.timeline.receipt_file_archive")
            isBusiness && hasProjectOrCustomer -> I18n.t("journal.timeline.project_customer")
            isBusiness -> I18n.t("journal.timeline.field_material")
            hasBillOrQuote -> I18n.t("journal.timeline.bill_quote_archive")
            hasReceipt -> I18n.t("journal.timeline.receipt_material")
            hasDocumentOrAttachment -> I18n.t("journal.timeline.material_archive")
            else -> I18n.t("journal.timeline.photo_location")
        }
    }

    /**
     * Copies the projection's groups into private types, keeping its order, key, identity text,
     * header and rows.
     */
    private fun generateLocationGroups(sourceRows: List<JournalSourceRow>): List<PdfLocationGroup> =
        JournalTimelineProjection.locationGroups(sourceRows).map { group ->
            PdfLocationGroup(
                group.key,
                group.identityDisplay,
                PdfLocationHeader(group.header.primary, group.header.secondary),
                group.rows,
            )
        }

    private fun eventLabel(row: JournalSourceRow): String = JournalTimelineProjection.timelineEvent(row)

    /**
     * Draws up to two cards side by side, each with a thumbnail or a grey placeholder, a bold main
     * line and a date; the block is 122 + 8 = 130 points tall.
     */
    private fun generatePreviewPairBlock(
        moduleInnerWidth: Float,
        paint: Paint,
        cream: Int,
        line: Int,
        context: Context,
        imageMaxPx: Int,
        muted: Int,
        coffee: Int,
        pair: List<JournalSourceRow>,
        receiptMode: Boolean,
        blockWidth: Float = moduleInnerWidth,
    ): PdfBlock {
        val gap = 7f
        // With the default width, (252 − 7) / 2 = 122.5 points per card.
        val cardWidth = (blockWidth - gap) / 2f
        val cardHeight = 122f
        return PdfBlock(cardHeight + 8f) { canvas, x, y ->
            pair.forEachIndexed { col, row ->
                val cardLeft = x + col * (cardWidth + gap)
                val card = RectF(cardLeft, y, cardLeft + cardWidth, y + cardHeight)
                paint.style = Paint.Style.FILL
                paint.color = cream
                canvas.drawRoundRect(card, 6f, 6f, paint)
                paint.style = Paint.Style.STROKE
                paint.color = line
                paint.strokeWidth = 0.8f
                canvas.drawRoundRect(card, 6f, 6f, paint)
                paint.style = Paint.Style.FILL
                // Bitmaps are loaded only when the block is drawn and recycled right after, so
                // each card holds a decoded image only briefly.
                val bitmap = loadPreviewBitmap(context, row, imageMaxPx)
                val bitmapBounds = RectF(cardLeft + 5f, y + 5f, cardLeft + cardWidth - 5f, y + 82f)
                if (bitmap != null) {
                    drawBitmapFit(canvas, bitmap, bitmapBounds, paint)
                    bitmap.recycle()
                } else {
                    paint.color = Color.rgb(238, 232, 226)
                    canvas.drawRect(bitmapBounds, paint)
                    generateConfigureText(coffee, paint, 6.5f, false, muted)
                    canvas.drawText(ellipsize(row.displayName, paint, cardWidth - 14f), cardLeft + 7f, bitmapBounds.centerY(), paint)
                }
                generateConfigureText(coffee, paint, 6.8f, true, coffee)
                // In receipt mode the main line is "amount · vendor", with the vendor omitted when
                // isContextText rejects it; a blank result falls back to the display name.
                val mainText = if (receiptMode) {
                    listOf(
                        formatMoney(row.amountMinor ?: 0L, row.currency.orEmpty()),
                        row.vendor.orEmpty().takeIf { isContextText(it, row.displayName) }.orEmpty(),
                    ).filter(String::isNotBlank).joinToString(" · ")
                } else {
                    row.displayName
                }.ifBlank { row.displayName }
                canvas.drawText(ellipsize(mainText, paint, cardWidth - 10f), cardLeft + 5f, y + 94f, paint)
                generateConfigureText(coffee, paint, 6.2f, false, muted)
                // Times of zero or less are treated as missing and print no date.
                val dateText = effectiveTime(row).takeIf { it > 0L }
                    ?.let { SimpleDateFormat("yyyy/M/d", Locale.getDefault()).format(Date(it)) }
                    .orEmpty()
                canvas.drawText(ellipsize(dateText, paint, cardWidth - 10f), cardLeft + 5f, y + 106f, paint)
            }
        }
    }

    /**
     * 把子块装进带标题的卡片；内容超过 [maxCardHeight] 时拆成多张「续」卡片。
     */
    private fun generateModuleBlocks(
        modulePadding: Float,
        muted: Int,
        coffee: Int,
        moduleContentWidth: Float,
        paint: Paint,
        columnWidth: Float,
        line: Int,
        title: String,
        children: List<PdfBlock>,
        maxCardHeight: Float = 310f,
    ): List<PdfBlock> {
        val headerHeight = 25f
        val bottomPadding = 8f
        val childGap = 9f
        // 310 − 8 − 25 − 8 = 269 points of body per card; the floor of 60 keeps a small
        // maxCardHeight from producing an unusable body.
        val maxBodyHeight = (maxCardHeight - modulePadding - headerHeight - bottomPadding).coerceAtLeast(60f)
        val groups = mutableListOf<MutableList<PdfBlock>>()
        var current = mutableListOf<PdfBlock>()
        var currentHeight = 0f
        // Greedy packing in order: a child starts a new card when it would push the body past the
        // limit, and a child taller than the limit still gets a card of its own.
        for (child in children) {
            if (current.isNotEmpty() && currentHeight + child.height > maxBodyHeight) {
                groups += current
                current = mutableListOf()
                currentHeight = 0f
            }
            current += child
            currentHeight += child.height
        }
        if (current.isNotEmpty()) groups += current
        // With no children, the module still renders one card holding the placeholder line.
        if (groups.isEmpty()) groups += mutableListOf(generateTextBlock(coffee, moduleContentWidth, paint, "当天暂无资料", color = muted))

        return groups.mapIndexed { index, group ->
            val contentHeight = group.fold(0f) { sum, child -> sum + child.height }
            // Example: 100 points of children give a card 8 + 25 + 100 + 8 = 141 tall, and the
            // block takes 150 with the 9-point gap below it.
            val cardHeight = modulePadding + headerHeight + contentHeight + bottomPadding
            PdfBlock(cardHeight + childGap) { canvas, x, y ->
                val card = RectF(x, y, x + columnWidth, y + cardHeight)
                paint.style = Paint.Style.FILL
                paint.color = Color.WHITE
                canvas.drawRoundRect(card, 10f, 10f, paint)
                paint.style = Paint.Style.STROKE
                paint.color = line
                paint.strokeWidth = 1f
                canvas.drawRoundRect(card, 10f, 10f, paint)
                paint.style = Paint.Style.FILL
                generateConfigureText(coffee, paint, 10.5f, true, coffee)
                // Only the first card shows the bare title; later cards add the continuation
                // suffix.
                val heading = if (index == 0) title else "$title（续）"
                canvas.drawText(heading, x + modulePadding, y + modulePadding + 11f, paint)
                paint.color = line
                paint.strokeWidth = 0.8f
                canvas.drawLine(
                    x + modulePadding,
                    y + modulePadding + 18f,
                    x + columnWidth - modulePadding,
                    y + modulePadding + 18f,
                    paint,
                )
                // Children start 8 + 25 = 33 points below the card top, under the title and its
                // rule.
                var childY = y + modulePadding + headerHeight
                group.forEach { child ->
                    child.draw(canvas, x + modulePadding, childY)
                    childY += child.height
                }
            }
        }
    }

    /**
     * Draws the page-1 header and a row of four info cards, and returns the y where the columns
     * may start.
     */
    private fun generateDrawTopInfo(
        muted: Int,
        margin: Float,
        paint: Paint,
        coffee: Int,
        title: String,
        pageWidth: Int,
        day: Long,
        typeLabel: String,
        participants: String,
        locationWeather: String,
        cream: Int,
        line: Int,
        canvas: Canvas,
    ): Float {
        generateConfigureText(coffee, paint, 7.5f, false, muted)
        canvas.drawText("一秒记账 · 智能日记账", margin, 19f, paint)
        generateConfigureText(coffee, paint, 15f, true, coffee)
        canvas.drawText(title.ifBlank { LocalizedFormatters.dateWithWeekday(day) }, margin, 39f, paint)

        val cardGap = 7f
        // (612 − 60 − 21) / 4 = 132.75 points per card.
        val cardWidth = (pageWidth - margin * 2f - cardGap * 3f) / 4f
        val cardTop = 52f
        val cardHeight = 61f
        val items = listOf(
            "日期和星期" to LocalizedFormatters.dateWithWeekday(day),
            "日志类型" to typeLabel,
            "参与人" to participants.ifBlank { "未填写" },
            "地点和天气" to locationWeather,
        )
        items.forEachIndexed { index, item ->
            val left = margin + index * (cardWidth + cardGap)
            val card = RectF(left, cardTop, left + cardWidth, cardTop + cardHeight)
            paint.style = Paint.Style.FILL
            paint.color = cream
            canvas.drawRoundRect(card, 7f, 7f, paint)
            paint.style = Paint.Style.STROKE
            paint.color = line
            paint.strokeWidth = 0.8f
            canvas.drawRoundRect(card, 7f, 7f, paint)
            paint.style = Paint.Style.FILL
            generateConfigureText(coffee, paint, 7f, false, muted)
            canvas.drawText(item.first, left + 7f, cardTop + 14f, paint)
            generateConfigureText(coffee, paint, 8f, true, coffee)
            val valueLines = generateWrapLines(coffee, paint, item.second, cardWidth - 14f, 8f, true)
                .take(3)
            valueLines.forEachIndexed { valueIndex, valueLine ->
                canvas.drawText(valueLine, left + 7f, cardTop + 31f + valueIndex * 11f, paint)
            }
        }
        // 52 + 61 + 15 = 128.
        return cardTop + cardHeight + 15f
    }

    /**
     * Fills whole pages with a grid of thumbnail cards, numbering each page through pageNumberRef.
     */
    private fun generateDrawDedicatedPreviewPages(
        pageWidth: Int,
        margin: Float,
        pageHeight: Int,
        pageNumberRef: (PdfDocument) -> Int,
        document: PdfDocument,
        coffee: Int,
        paint: Paint,
        muted: Int,
        day: Long,
        line: Int,
        context: Context,
        imageMaxPx: Int,
        cream: Int,
        titleText: String,
        items: List<JournalSourceRow>,
        columns: Int,
        receiptMode: Boolean,
    ) {
        // An empty list adds no pages and consumes no page numbers.
        if (items.isEmpty()) return
        val gap = 5f
        val usableWidth = pageWidth - margin * 2f
        val cardWidth = (usableWidth - (columns - 1) * gap) / columns
        val cardHeight = if (receiptMode) 94f else 78f
        val headerHeight = 42f
        // Receipts: (792 − 30 − 42 − 30) / (94 + 5) = 6.97, so 6 rows and 36 cards per page with 6
        // columns; photos: 690 / 83 = 8.31, so 8 rows and 64 cards with 8 columns.
        val rows = ((pageHeight - margin - headerHeight - margin) / (cardHeight + gap)).toInt().coerceAtLeast(1)
        val perPage = rows * columns
        val pages = items.chunked(perPage)
        pages.forEachIndexed { pageIndex, pageItems ->
            val pageNumber = pageNumberRef(document)
            val page = document.startPage(
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create(),
            )
            val canvas = page.canvas
            generateConfigureText(coffee, paint, 12f, true, coffee)
            canvas.drawText(if (pageIndex == 0) titleText else "$titleText（续）", margin, 26f, paint)
            generateConfigureText(coffee, paint, 6.8f, false, muted)
            // Shows the cards on this page over the total, for example "36/40" and then "4/40".
            canvas.drawText(
                "${LocalizedFormatters.dateWithWeekday(day)} · ${pageItems.size}/${items.size} 项",
                margin,
                38f,
                paint,
            )
            pageItems.forEachIndexed { index, row ->
                val col = index % columns
                val r = index / columns
                val x = margin + col * (cardWidth + gap)
                // Rows begin at the 42-point header line rather than at the top margin.
                val y = headerHeight + r * (cardHeight + gap)
                val card = RectF(x, y, x + cardWidth, y + cardHeight)
                paint.style = Paint.Style.STROKE
                paint.color = line
                paint.strokeWidth = 0.7f
                canvas.drawRoundRect(card, 5f, 5f, paint)
                paint.style = Paint.Style.FILL
                // Receipt cards keep 28 points at the bottom for two text lines and photo cards
                // keep 18, and the image area shrinks by the same amount.
                val footer = if (receiptMode) 28f else 18f
                val bitmapBounds = RectF(x + 3f, y + 3f, x + cardWidth - 3f, y + cardHeight - footer)
                val bitmap = loadPreviewBitmap(context, row, imageMaxPx)
                if (bitmap != null) {
                    drawBitmapFit(canvas, bitmap, bitmapBounds, paint)
                    bitmap.recycle()
                } else {
                    paint.color = cream
                    canvas.drawRect(bitmapBounds, paint)
                }
                // The eight-column grid uses smaller type because its cards are only (552 − 35) /
                // 8 ≈ 64.6 points wide.
                generateConfigureText(coffee, paint, if (columns >= 8) 5.2f else 5.8f, true, coffee)
                val code = if (receiptMode) {
                    FileNumbering.typedLabel(MaterialType.RECEIPT, null, row.mediaId)
                } else {
                    // Material types are upper-cased before lookup, and unknown names are labelled
                    // as PHOTO.
                    val type = runCatching { MaterialType.valueOf(row.materialType.uppercase(Locale.US)) }
                        .getOrDefault(MaterialType.PHOTO)
                    FileNumbering.typedLabel(type, null, row.mediaId)
                }
                canvas.drawText(ellipsize(code, paint, cardWidth - 6f), x + 3f, y + cardHeight - footer + 9f, paint)
                generateConfigureText(coffee, paint, if (columns >= 8) 4.8f else 5.3f, false, muted)
                val date = effectiveTime(row).takeIf { it > 0L }
                    ?.let { SimpleDateFormat("M/d", Locale.getDefault()).format(Date(it)) }
                    .orEmpty()
                val amount = if (receiptMode) {
                    formatMoney(row.amountMinor ?: 0L, row.currency.orEmpty())
                } else {
                    ""
                }
                // Joins date and amount with " · ", skipping blank parts, so photo cards show only
                // the date.
                canvas.drawText(ellipsize(listOf(date, amount).filter(String::isNotBlank).joinToString(" · "), paint, cardWidth - 6f), x + 3f, y + cardHeight - 5f, paint)
            }
            document.finishPage(page)
        }
    }

    /**
     * Trims from the end one character at a time until text plus "…" fits, but always keeps at
     * least one character, even when that still overflows.
     */
    private fun ellipsize(value: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(value) <= maxWidth) return value
        val ellipsis = "…"
        var end = value.length
        while (end > 1 && paint.measureText(value.substring(0, end) + ellipsis) > maxWidth) end--
        return value.substring(0, end) + ellipsis
    }

    /**
     * Scales the bitmap uniformly to fit inside bounds and centres it. Example: 1000×500 into
     * 100×77 uses scale 0.1, giving 100×50 drawn 13.5 points down.
     */
    private fun drawBitmapFit(canvas: Canvas, bitmap: Bitmap, bounds: RectF, paint: Paint) {
        // Guards the divisions below against zero-size bitmaps.
        if (bitmap.width <= 0 || bitmap.height <= 0) return
        val scale = minOf(bounds.width() / bitmap.width, bounds.height() / bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val left = bounds.left + (bounds.width() - drawWidth) / 2f
        val top = bounds.top + (bounds.height() - drawHeight) / 2f
        canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawWidth, top + drawHeight), paint)
    }

    /**
     * Chooses the PDF path only by the display name's ".pdf" suffix, not by the URI or a MIME
     * type; an unparseable URI yields null.
     */
    private fun loadPreviewBitmap(context: Context, row: JournalSourceRow, maxPx: Int): Bitmap? {
        val uri = runCatching { Uri.parse(row.uri) }.getOrNull() ?: return null
        val isPdf = row.displayName.lowercase(Locale.ROOT).endsWith(".pdf")
        return if (isPdf) loadPdfFirstPage(context, uri, maxPx) else loadImageBitmap(context, uri, maxPx)
    }

    private fun loadPdfFirstPage(context: Context, uri: Uri, maxPx: Int): Bitmap? = runCatching {
        context.contentResolver.openFileDescriptor(uri, "r")?.use { descriptor ->
            PdfRenderer(descriptor).use { renderer ->
                if (renderer.pageCount <= 0) return@use null
                renderer.openPage(0).use { page ->
                    val scale = minOf(maxPx.toFloat() / page.width.coerceAtLeast(1), maxPx.toFloat() / page.height.coerceAtLeast(1), 1f)
                    val width = (page.width * scale).toInt().coerceAtLeast(1)
                    val height = (page.height * scale).toInt().coerceAtLeast(1)
                    // The new bitmap starts out zeroed, which is transparent. It is filled white
                    // before rendering so that transparent PDF areas come out white.
                    Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
                        it.eraseColor(Color.WHITE)
                        page.render(it, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    }
                }
            }
        }
    }.getOrNull()

    /**
     * Decodes in three passes over fresh streams (bounds, pixels, EXIF) because each decode
     * consumes its stream.
     */
    private fun loadImageBitmap(context: Context, uri: Uri, maxPx: Int): Bitmap? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // The bounds-only pass reads dimensions without allocating pixels.
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // This return leaves loadImageBitmap itself, since runCatching is inline; unreadable or
        // non-image content yields null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        // Doubles the power-of-two sample size until the longer side is at most 2 × maxPx.
        // Example: 4032×3024 with maxPx 1024 stops at 2, so it decodes at 2016×1512.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maxPx * 2) sampleSize *= 2
        // RGB_565 uses half the memory of ARGB_8888 and has no alpha channel.
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize; inPreferredConfig = Bitmap.Config.RGB_565 }
        val raw = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) } ?: return null
        // Only 90, 180 and 270 degree orientations rotate the image; other orientation values, or
        // any EXIF read failure, keep the bitmap as decoded.
        val rotated = runCatching {
            val orientation = resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
                ?: ExifInterface.ORIENTATION_NORMAL
            val degrees = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
            // createBitmap can return its source unchanged, so the source is recycled only when a
            // new bitmap came back.
            if (degrees == 0f) raw else Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(degrees) }, true)
                .also { if (it !== raw) raw.recycle() }
        }.getOrDefault(raw)
        // Final exact downscale. Example: 2016×1512 gives min(0.508, 0.677, 1) = 0.508, which
        // yields 1024×768; a scale of 0.999 or more skips the copy.
        val scale = minOf(maxPx.toFloat() / rotated.width.coerceAtLeast(1), maxPx.toFloat() / rotated.height.coerceAtLeast(1), 1f)
        if (scale >= 0.999f) rotated else {
            Bitmap.createScaledBitmap(rotated, (rotated.width * scale).toInt().coerceAtLeast(1), (rotated.height * scale).toInt().coerceAtLeast(1), true)
                .also { if (it !== rotated) rotated.recycle() }
        }
    }.getOrNull()

    /**
     * Os.rename replaces an existing target in one step within one filesystem and throws
     * ErrnoException on failure; the check then rejects a missing or empty result with
     * IllegalStateException.
     */
    internal fun replaceGeneratedFile(candidate: File, target: File) {
        Os.rename(candidate.absolutePath, target.absolutePath)
        check(target.isFile && target.length() > 0L) { "Journal PDF replace failed" }
    }

    /**
     * Six receipt columns give 36 cards per preview page.
     */
    private const val RECEIPT_PREVIEW_COLUMNS = 6

    /**
     * Eight photo columns give 64 cards per preview page.
     */
    private const val PHOTO_PREVIEW_COLUMNS = 8

    /**
     * Treats blank text, the placeholder, an exact entry of the set, or an optional listed prefix
     * followed by one listed noun as generic.
     */
    private fun isGenericFileActivity(value: String): Boolean {
        val text = value.trim()
        if (text.isBlank() || text == "未识别") return true
        val generic = setOf(
            "普通截图", "截图", "下载截图", "业务截图", "手机照片", "现场照片",
            "照片", "图片", "家庭照片", "儿童照片", "车辆照片", "设备照片",
            "房间照片", "水印照片", "文件证据照片", "宣传素材照片", "其他照片",
            "普通照片", "文档", "文件",
        )
        if (text in generic) return true
        // Matches combinations beyond the set; for example "现场截图" is not in the set but matches
        // the pattern.
        return Regex("^(?:普通|下载|业务|手机|现场|家庭|儿童|车辆|设备|房间|水印|文件证据|宣传素材|其他)?(?:照片|截图|图片|文件|文档)$")
            .matches(text)
    }

    /**
     * Delegates to the projection, so sorting and preview dates use the same time as the timeline.
     */
    private fun effectiveTime(row: JournalSourceRow): Long = JournalTimelineProjection.effectiveTime(row)

    private fun activityLabel(row: JournalSourceRow): String = JournalTimelineProjection.timelineEvent(row)

    /**
     * Lower-cases the text and returns the category of the first keyword group found as a whole
     * word, or null.
     */
    private fun inferActivityFromText(text: String): String? {
        val value = text.lowercase(Locale.ROOT)
        if (value.isBlank()) return null

        // The pattern is inserted without escaping, so "|" acts as alternation and "lowe'?s"
        // matches both "lowes" and "lowe's".
        fun matchesWord(pattern: String): Boolean =
            Regex("\\b($pattern)\\b", RegexOption.IGNORE_CASE).containsMatchIn(value)

        // Earlier groups win. Example: "airport hotel" matches the transport group before the
        // travel group is tried.
        return when {
            matchesWord("restaurant|cafe|coffee|meal|lunch|dinner|breakfast|starbucks|mcdonald|doordash|grubhub|餐厅|餐饮|午餐|晚餐|早餐") ->
                "餐饮活动"
            matchesWord("uber|lyft|taxi|cab|flight|airport|train|bus|parking|交通|打车|出租车|航班|机场|停车") ->
                "交通出行"
            matchesWord("home depot|menards|lowe'?s|repair|maintenance|plumbing|construction|hvac|房屋|维修|施工|装修") ->
                "房屋与维修"
            matchesWord("hospital|clinic|pharmacy|medical|dental|cvs|walgreens|医院|诊所|药房|医疗|牙科") ->
                "医疗活动"
            matchesWord("hotel|travel|trip|vacation|airbnb|marriott|hilton|旅游|旅行|酒店|行程") ->
                "旅行活动"
            matchesWord("office supply|office depot|staples|computer|laptop|printer|monitor|best buy|apple|invoice|business|办公|发票|设备|项目") ->
                "办公与采购"
            matchesWord("costco|walmart|target|amazon|grocery|supermarket|retail|shopping|purchase|store|market|采购|购物|超市|商店") ->
                "采购与购物"
            matchesWord("family|school|park|museum|birthday|家庭|学校|公园|博物馆|生日") ->
                "家庭活动"
            else -> null
        }
    }

    /**
     * Splits on "|", "," or ";", trims and lower-cases each tag, and returns the category of the
     * first group with an exact tag match, or null.
     */
    private fun inferActivityFromLabels(labels: String): String? {
        val tags = labels.split('|', ',', ';')
            .mapNotNull { raw -> raw.trim().lowercase(Locale.ROOT).takeIf(String::isNotBlank) }
            .toSet()

        // Exact set membership, so "computer screen" matches only a tag that is exactly that
        // phrase, and "cars" does not match "car".
        fun containsAny(vararg words: String): Boolean = words.any { it in tags }

        return when {
            containsAny("restaurant", "food", "meal", "cuisine", "dish", "tableware", "coffee", "cafe") ->
                "餐饮活动"
            containsAny("vehicle", "car", "road", "street", "train", "bus", "airplane", "airport", "bicycle", "transport") ->
                "交通出行"
            containsAny("shopping", "retail", "product", "supermarket", "store", "market", "cart") ->
                "采购与购物"
            containsAny("computer", "laptop", "printer", "office", "desk", "document", "paper", "text", "computer screen") ->
                "办公与资料"
            containsAny("house", "home", "room", "furniture", "kitchen", "bathroom", "building") ->
                "家庭与房屋"
            containsAny("family", "person", "people", "child", "baby", "party", "birthday") ->
                "家庭活动"
            containsAny("park", "mountain", "landscape", "nature", "beach", "lake", "forest", "garden") ->
                "户外活动"
            containsAny("hotel", "tourism", "travel", "landmark") ->
                "旅行活动"
            else -> null
        }
    }

    /**
     * Accepts text only when it is non-blank, not the placeholder, differs from the display name
     * ignoring case, does not end in a media or office file extension, does not start like a
     * camera or screenshot file name followed by digits, and contains a letter or digit.
     */
    private fun isContextText(value: String, displayName: String): Boolean {
        val text = value.trim()
        if (text.isBlank() || text == "未识别" || text.equals(displayName.trim(), ignoreCase = true)) return false
        return !text.matches(Regex("(?i).+\\.(jpe?g|png|heic|heif|webp|pdf|docx?|xlsx?|pptx?|mp4|mov|avi|mkv)$")) &&
            !text.contains(Regex("(?i)^(IMG|VID|Screenshot|Screen[_ -]?shot|PXL|DSC|WXIMG|mmexport)[_ -]?\\d+")) &&
            text.any { ch -> ch.isLetterOrDigit() }
    }

    /**
     * height must equal the space draw paints below y, because pagination and card sizes use
     * height alone.
     */
    private class PdfBlock(val height: Float, val draw: (Canvas, Float, Float) -> Unit)

    private class PdfLocationHeader(val primary: String, val secondary: String)

    private class PdfLocationGroup(
        val key: String,
        val identityDisplay: String,
        val header: PdfLocationHeader,
        val rows: List<JournalSourceRow>,
    )

    /**
     * Serves an already finished PDF to the print framework, without laying it out again.
     */
    private class FilePrintAdapter(private val file: File) : PrintDocumentAdapter() {

        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes?,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback?,
            extras: Bundle?,
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback?.onLayoutCancelled()
                return
            }
            // The adapter does not read the PDF, so the page count is reported as unknown; true
            // tells the framework that the content changed.
            callback?.onLayoutFinished(
                PrintDocumentInfo.Builder(file.name)
                    .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                    .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                    .build(),
                true,
            )
        }

        override fun onWrite(
            pages: Array<PageRange>?,
            destination: ParcelFileDescriptor?,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback?,
        ) {
            // A null destination is reported as a cancellation, the same as a cancelled signal.
            if (destination == null || cancellationSignal?.isCanceled == true) {
                callback?.onWriteCancelled()
                return
            }
            // Copies the whole file whatever page ranges were requested and reports all pages
            // written; any exception becomes onWriteFailed with its message.
            runCatching {
                FileInputStream(file).use { input ->
                    FileOutputStream(destination.fileDescriptor).use { output ->
                        input.copyTo(output)
                    }
                }
            }.onSuccess { callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES)) }
                .onFailure { error -> callback?.onWriteFailed(error.message) }
        }
    }
}
