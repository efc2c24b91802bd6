package com.prinefen.ezledger.export

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri

import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.ReceiptListRow
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import com.prinefen.ezledger.util.formatDate
import com.prinefen.ezledger.util.formatMoney

import java.io.File

import kotlinx.coroutines.withContext

/**
 * Writes one receipt's expense PDF: the receipt fields, the association draft, then the receipt
 * image and each attachment with its caption. The file lives in cache/expense_pdf/, which the
 * FileProvider exposes for sharing.
 */
object ExpensePdfExporter {
    suspend fun create(
        context: Context,
        row: ReceiptListRow,
        draft: ExpenseAssociationDraft,
        attachments: List<MediaFileEntity>,
        captions: Map<Long, String>,
    ): File = withContext(ReportTaskDispatcher.dispatcher) {
        // Written beside the target and renamed over it, so a failed run leaves no half-written
        // file under the target name.
        val outputDir = File(context.cacheDir, "expense_pdf").apply { mkdirs() }
        val target = File(outputDir, "expense_${row.receipt.id}.pdf")
        val candidate = File(outputDir, "${target.name}.tmp")
        generate(context, candidate, row, draft, attachments, captions)
        check(candidate.renameTo(target) && target.length() > 0L) { "Expense PDF replace failed" }
        target
    }

    private fun generate(
        context: Context,
        file: File,
        row: ReceiptListRow,
        draft: ExpenseAssociationDraft,
        attachments: List<MediaFileEntity>,
        captions: Map<Long, String>,
    ) {
        val receipt = row.receipt
        // Blank values are left out; tax and subtotal only when the receipt has them.
        val fields = listOf(
            "关联编号" to draft.associationNumber,
            "票据编号" to receipt.receiptNumber,
            "日期" to formatDate(receipt.receiptDate),
            "商家" to receipt.vendor,
            "金额" to formatMoney(receipt.amountMinor, receipt.currency),
            "小计" to receipt.subtotalMinor?.let { formatMoney(it, receipt.currency) }.orEmpty(),
            "税额" to receipt.taxMinor?.let { formatMoney(it, receipt.currency) }.orEmpty(),
            "支付方式" to listOf(receipt.paymentMethod, receipt.cardLast4).filter { it.isNotBlank() }.joinToString(" · "),
            "发票号" to receipt.invoiceNumber,
            "科目" to BusinessText.subject(receipt.subject),
            "活动内容" to draft.activityContent,
            "采购经办人" to draft.purchaseHandler,
            "采购地址" to draft.purchaseAddress,
            "销售经办人" to draft.salesHandler,
            "项目" to draft.project,
            "客户" to draft.customer,
            "保修" to draft.warranty,
            "使用部门" to draft.userDepartment,
            "使用地址" to draft.useAddress,
            "产品明细" to draft.productDetails,
            "备注" to draft.remarks,
        ).filter { it.second.isNotBlank() }

        val document = PdfDocument()
        // US Letter at 72 points per inch, as the journal PDF.
        val pageWidth = 612
        val pageHeight = 792
        val margin = 36f
        val contentWidth = pageWidth - margin * 2f
        val coffee = Color.rgb(107, 67, 36)
        val muted = Color.rgb(112, 100, 92)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        var pageNumber = 0
        var page: PdfDocument.Page? = null
        var y = 0f

        fun ensureRoom(height: Float) {
            val current = page
            if (current != null && y + height <= pageHeight - margin) return
            if (current != null) document.finishPage(current)
            pageNumber++
            page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create())
            y = margin
        }

        fun text(value: String, size: Float, bold: Boolean = false, color: Int = coffee, indent: Float = 0f) {
            paint.textSize = size
            paint.color = color
            paint.typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
            // Wraps character by character, so text without spaces still breaks at the width.
            val lines = mutableListOf("")
            value.forEach { ch ->
                if (ch == '\n' || (lines.last().isNotEmpty() && paint.measureText(lines.last() + ch) > contentWidth - indent)) lines += ""
                if (ch != '\n') lines[lines.lastIndex] += ch
            }
            lines.forEach { line ->
                ensureRoom(size * 1.4f)
                y += size * 1.4f
                page!!.canvas.drawText(line, margin + indent, y - size * 0.3f, paint)
            }
        }

        fun image(media: MediaFileEntity, caption: String) {
            val bitmap = if (media.kind == MediaKind.IMAGE || media.kind == MediaKind.RECEIPT) loadBitmap(context, media.uri) else null
            if (bitmap != null) {
                val scale = minOf(contentWidth / bitmap.width, 320f / bitmap.height, 1f)
                ensureRoom(bitmap.height * scale + 8f)
                page!!.canvas.drawBitmap(bitmap, null, RectF(margin, y + 4f, margin + bitmap.width * scale, y + 4f + bitmap.height * scale), paint)
                y += bitmap.height * scale + 8f
                bitmap.recycle()
            }
            text(listOf(media.displayName, caption).filter { it.isNotBlank() }.joinToString("  "), 8f, color = muted)
        }

        text("费用报销单", 16f, bold = true)
        y += 6f
        fields.forEach { (label, value) -> text("$label：$value", 10f) }
        y += 10f
        text("票据及附件", 12f, bold = true)
        image(row.media, captions[row.media.id].orEmpty())
        attachments.filter { it.id != row.media.id }.forEach { image(it, captions[it.id].orEmpty()) }
        page?.let { document.finishPage(it) }
        try {
            file.outputStream().use { document.writeTo(it) }
        } finally {
            document.close()
        }
    }

    /**
     * Decodes at a power-of-two sample that keeps the longer side at or below 2048 px; any failure gives
     * null and the attachment is listed by name only.
     */
    private fun loadBitmap(context: Context, uri: String): Bitmap? = runCatching {
        val parsed = Uri.parse(uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > 2048) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()
}
