package com.prinefen.ezledger.data.repository

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.prinefen.ezledger.auth.ReceiptSearchCriteria
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.OcrState
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.ExpenseSubjectRow
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.local.dao.deleteForReceipt
import com.prinefen.ezledger.data.local.dao.deleteOne
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.AssociationCaptionEntity
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.ExpenseAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import com.prinefen.ezledger.util.JournalLocationWeather
import com.prinefen.ezledger.work.WorkScheduler
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * The one door to the app's data: the screens and the workers read and write through it. Member
 * bodies that stand in their own files beside this one (extension functions, flows, collectors)
 * are this class's own code and are called from here.
 */
class EzLedgerRepository(
    val context: Context,
    val database: AppDatabase,
    val preferences: AppPreferences,
    val mediaStoreScanner: MediaStoreScanner,
) {
    val mediaDao = database.mediaDao()
    val receiptDao = database.receiptDao()
    val associationDao = database.associationDao()
    val expenseAssociationDao = database.expenseAssociationDao()
    val imageAnalysisDao = database.imageAnalysisDao()
    val documentAnalysisDao = database.documentAnalysisDao()
    val fileMetadataDao = database.fileMetadataDao()
    val watermarkEvidenceDao = database.watermarkEvidenceDao()
    val journalDao = database.journalDao()
    val customOptionDao = database.customOptionDao()
    val classificationFeedbackDao = database.classificationFeedbackDao()
    val mediaChangeQueueDao = database.mediaChangeQueueDao()
    val scanDao = database.scanSessionDao()
    val taskDao = database.processingTaskDao()

    // ---- A/B. Settings, language, account and session ----

    // ---- end of A/B ----

    // ---- C. Scanning, import and the dashboard ----

    // ---- end of C ----

    // ---- D. Analysis results and the pipeline ----

    // ---- end of D ----

    // ---- E. Receipts, materials, associations and the projects/customers directory ----
    val materialAttributeDao = database.materialAttributeDao()
    val fileDuplicateDao = database.fileDuplicateDao()

    /** The currency of the selected region; totals and directory sums are read in it. */
    val selectedCurrency: Flow<String> get() = SelectedCurrencyFlow(LocaleSettingsFlow(preferences.settings))

    fun totalExpense(): Flow<Long> = selectedCurrency.flatMapLatest(TotalExpenseQuery(receiptDao))

    fun totalRecognizedExpense(): Flow<Long> = selectedCurrency.flatMapLatest(TotalRecognizedExpenseQuery(receiptDao))

    /** Completed spending per accounting category in the selected currency, largest first. */
    fun expenseSubjects(limit: Int): Flow<List<ExpenseSubjectRow>> = AggregateExpenseSubjectsMapFlow(
        selectedCurrency.flatMapLatest { currency ->
            database.invalidationTracker.createFlow("receipt").map {
                database.openHelper.readableDatabase.query(
                    "SELECT subject, SUM(amountMinor) FROM receipt WHERE currency = ? AND reviewState = 'COMPLETED' GROUP BY subject",
                    arrayOf(currency)
                ).use { c -> buildList { while (c.moveToNext()) add(ExpenseSubjectRow(subject = c.getString(0), totalMinor = c.getLong(1))) } }
            }.flowOn(Dispatchers.IO)
        },
        limit
    )

    fun projectSummaries(): Flow<List<ProjectCustomerSummary>> = selectedCurrency.flatMapLatest(ProjectSummariesFunction(customOptionDao))

    fun customerSummaries(): Flow<List<ProjectCustomerSummary>> = selectedCurrency.flatMapLatest(EzLedgerRepositoryCustomerSummaries(customOptionDao))

    suspend fun addCustomOption(type: String, value: String): Long =
        customOptionDao.insert(CustomOptionEntity(optionType = type.uppercase(Locale.ROOT), value = value.trim(), createdAt = System.currentTimeMillis()))

    suspend fun deleteCustomOption(type: String, id: Long, value: String) =
        deleteCustomOption2(type.uppercase(Locale.ROOT), id, System.currentTimeMillis(), value)

    /** Adds (null id) or renames a project or customer, carrying the new name into the receipts that use the old one. */
    suspend fun saveDirectoryEntry(type: String, id: Long?, previousName: String, name: String, startDate: Long, endDate: Long, advisorName: String) {
        val normalizedType = type.uppercase(Locale.ROOT)
        val now = System.currentTimeMillis()
        val optionId = if (id == null) {
            addCustomOption(normalizedType, name)
        } else {
            if (name.trim() != previousName) {
                customOptionDao.rename(id, name.trim())
                if (normalizedType == "PROJECT") customOptionDao.renameProjectReferences(previousName, name.trim(), now)
                if (normalizedType == "CUSTOMER") customOptionDao.renameCustomerReferences(previousName, name.trim(), now)
            }
            id
        }
        require(optionId > 0) { I18n.t("error.update_failed") }
        val current = journalDao.getDirectoryMetadata(optionId)
        journalDao.upsertDirectoryMetadata(
            DirectoryMetadataEntity(
                optionId = optionId,
                optionType = normalizedType,
                recordUid = current?.recordUid ?: UUID.randomUUID().toString(),
                startDate = startDate,
                endDate = endDate,
                advisor = advisorName.trim(),
                createdAt = current?.createdAt ?: now,
                updatedAt = now
            )
        )
    }

    /** The user's override first, then the document type, the receipt, the image category and the file kind. */
    suspend fun resolveMaterialType(mediaId: Long): MaterialType {
        val media = mediaDao.getById(mediaId) ?: return MaterialType.OTHER
        materialAttributeDao.get(mediaId)?.materialTypeOverride
            ?.let { override -> MaterialType.entries.firstOrNull { it.name == override } }?.let { return it }
        when (documentAnalysisDao.get(mediaId)?.documentType?.name) {
            "BILL", "UTILITY_BILL", "CREDIT_CARD_STATEMENT" -> return MaterialType.BILL
            "QUOTE" -> return MaterialType.QUOTE
            "RECEIPT", "INVOICE" -> return MaterialType.RECEIPT
        }
        if (receiptDao.getBySourceMediaId(mediaId)?.takeIf { it.reviewState != ReviewState.NOT_RECEIPT } != null) return MaterialType.RECEIPT
        return when (media.kind) {
            MediaKind.IMAGE, MediaKind.RECEIPT ->
                if (imageAnalysisDao.get(mediaId)?.imageCategory == ImageCategory.SCREENSHOT) MaterialType.SCREENSHOT else MaterialType.PHOTO
            MediaKind.VIDEO -> MaterialType.VIDEO
            MediaKind.PDF -> MaterialType.PDF
            MediaKind.WORD -> MaterialType.WORD
            MediaKind.EXCEL -> MaterialType.EXCEL
            else -> MaterialType.OTHER
        }
    }

    suspend fun resolvedMaterialAddress(mediaId: Long): String = JournalLocationWeather.fullAddress(
        watermarkEvidenceDao.get(mediaId)?.resolvedLocation?.takeIf { it.isNotBlank() }
            ?: database.pipelineStateDao().get(mediaId)?.let { state ->
                listOf(state.geoAddress, state.ocrAddress, state.geoCity).firstOrNull { it.isNotBlank() }
            }
    )

    /** The user's type choice: it overrides every classifier, and a receipt keeps its row only while it is a receipt. */
    suspend fun forceAsMaterialType(mediaId: Long, type: MaterialType) {
        val media = mediaDao.getById(mediaId) ?: return
        val now = System.currentTimeMillis()
        materialAttributeDao.upsert(
            (materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now))
                .copy(materialTypeOverride = type.name, manualReviewedAt = now, updatedAt = now)
        )
        if (type == MaterialType.RECEIPT) {
            if (media.kind == MediaKind.IMAGE) mediaDao.forceReceiptManual(mediaId)
            receiptDao.getBySourceMediaId(mediaId)?.takeIf { it.reviewState == ReviewState.NOT_RECEIPT }
                ?.let { receiptDao.updateReviewState(it.id, ReviewState.NEEDS_CONFIRMATION, now) }
            ensureReceiptDetailProjection(mediaId)
            return
        }
        if (media.kind == MediaKind.RECEIPT) mediaDao.convertReceiptToImage(mediaId)
        if (type !in setOf(MaterialType.BILL, MaterialType.ORDER, MaterialType.QUOTE)) forceAsOrdinaryBlock(media, mediaId, now)
        receiptDao.getBySourceMediaId(mediaId)?.let { receiptDao.updateReviewState(it.id, ReviewState.NOT_RECEIPT, now) }
    }

    suspend fun updateMediaMaterialType(mediaId: Long, type: MaterialType) = forceAsMaterialType(mediaId, type)

    suspend fun updateMaterial(
        mediaId: Long, amountMinor: Long, currency: String, materialType: MaterialType, categoryCodes: Set<String>, project: String,
        seller: String, payee: String, contactValues: Set<String>, documentDate: Long, fileName: String, note: String
    ) = saveMaterialAttributes(
        mediaId, materialType, amountMinor, currency, categoryCodes.toList(), project, seller, payee, contactValues.toList(), documentDate, fileName, note
    )

    suspend fun saveMaterialAttributes(
        mediaId: Long, type: MaterialType, amountMinor: Long, currency: String, categories: List<String>, project: String,
        seller: String, payee: String, contacts: List<String>, documentDate: Long, fileName: String, note: String
    ) {
        if (resolveMaterialType(mediaId) != type) forceAsMaterialType(mediaId, type)
        val now = System.currentTimeMillis()
        materialAttributeDao.upsert(
            (materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now)).copy(
                amountMinor = amountMinor,
                currency = currency,
                categoryCode = categories.joinToString(","),
                project = project.trim(),
                seller = seller.trim(),
                payee = payee.trim(),
                contacts = contacts.joinToString(","),
                documentDate = documentDate,
                fileNameOverride = fileName.trim(),
                note = note,
                manualReviewedAt = now,
                updatedAt = now
            )
        )
    }

    /** A null amount or merchant keeps the stored one. */
    suspend fun updateMaterialInline(mediaId: Long, amountMinor: Long?, merchant: String?) {
        val now = System.currentTimeMillis()
        val current = materialAttributeDao.get(mediaId) ?: MaterialAttributeEntity(mediaId = mediaId, updatedAt = now)
        materialAttributeDao.upsert(
            current.copy(amountMinor = amountMinor ?: current.amountMinor, seller = merchant?.trim() ?: current.seller, updatedAt = now)
        )
        writeSql(
            "UPDATE receipt SET amountMinor = COALESCE(?, amountMinor), vendor = COALESCE(?, vendor), updatedAt = ? WHERE sourceMediaId = ?",
            amountMinor, merchant?.trim(), now, mediaId
        )
    }

    suspend fun updateReceiptCard(receiptId: Long, date: Long, amount: Long) =
        writeSql("UPDATE receipt SET receiptDate = ?, amountMinor = ?, updatedAt = ? WHERE id = ?", date, amount, System.currentTimeMillis(), receiptId)

    suspend fun updateReceiptExtendedFields(
        receiptId: Long, date: Long, merchant: String, amount: Long, currency: String, subject: String, tax: Long?, subtotal: Long?,
        paymentMethod: String, paymentReference: String, invoiceNumber: String
    ) {
        val before = receiptById(receiptId) ?: return
        val now = System.currentTimeMillis()
        writeSql(
            "UPDATE receipt SET receiptDate = ?, vendor = ?, amountMinor = ?, currency = ?, subject = ?, taxMinor = ?, subtotalMinor = ?, " +
                "paymentMethod = ?, cardLast4 = ?, invoiceNumber = ?, updatedAt = ? WHERE id = ?",
            date, merchant.trim(), amount, currency, BusinessText.subjectCode(subject), tax, subtotal,
            paymentMethod, paymentReference, invoiceNumber.trim(), now, receiptId
        )
        if (!before.currency.equals(currency, ignoreCase = true)) {
            expenseAssociationDao.syncReceiptCurrency(receiptId, before.currency, currency, now)
        }
    }

    /** keepNew keeps this image and hides the rest of its group; otherwise this one is hidden and the group's best member kept. */
    suspend fun resolveDuplicate(mediaId: Long, keepNew: Boolean) {
        val row = imageAnalysisDao.get(mediaId) ?: return
        val now = System.currentTimeMillis()
        val key = row.duplicateGroupKey
        if (keepNew) {
            imageAnalysisDao.updateDuplicateState(mediaId, DuplicateState.KEEP, now)
            if (key.isNotBlank()) imageAnalysisDao.updateOtherGroupMembers(key, mediaId, DuplicateState.DISCARDED, now)
            return
        }
        imageAnalysisDao.updateDuplicateState(mediaId, DuplicateState.DISCARDED, now)
        if (key.isBlank()) return
        imageAnalysisDao.groupMembers(key).filter { it.mediaId != mediaId && it.duplicateState != DuplicateState.DISCARDED }
            .sortedWith(ResolveDuplicateThenBy(ResolveDuplicateStateComparator())).firstOrNull()
            ?.let { imageAnalysisDao.updateDuplicateState(it.mediaId, DuplicateState.KEEP, now) }
    }

    /** The same choice for files other than images, over the exact-file duplicate groups. */
    suspend fun resolveFileDuplicate(mediaId: Long, keepNew: Boolean) {
        val row = fileDuplicateDao.get(mediaId) ?: return
        val now = System.currentTimeMillis()
        val others = if (row.duplicateGroupKey.isBlank()) emptyList() else fileDuplicateDao.groupMembers(row.duplicateGroupKey).filter { it.mediaId != mediaId }
        fileDuplicateDao.updateState(mediaId, if (keepNew) DuplicateState.KEEP else DuplicateState.DISCARDED, now)
        if (keepNew) {
            others.forEach { fileDuplicateDao.updateState(it.mediaId, DuplicateState.DISCARDED, now) }
        } else {
            others.filter { it.duplicateState != DuplicateState.DISCARDED }
                .sortedWith(ResolveFileDuplicateThenBy(ResolveFileDuplicateStateComparator())).firstOrNull()
                ?.let { fileDuplicateDao.updateState(it.mediaId, DuplicateState.KEEP, now) }
        }
    }

    suspend fun removeAssociation(receiptId: Long, mediaId: Long) {
        associationDao.deleteOne(receiptId, mediaId)
        expenseAssociationDao.deleteCaption(receiptId, mediaId)
    }

    /** Replaces the receipt's confirmed links with the user's selection; returns how many were linked. */
    suspend fun replaceSelectedObjects(receiptId: Long, mediaIds: Set<Long>): Int {
        val safeIds = validatedFinalAssociationIds(receiptId, mediaIds)
        require(mediaIds.isEmpty() || safeIds.isNotEmpty()) { I18n.t("error.hidden_material") }
        val now = System.currentTimeMillis()
        associationDao.deleteForReceipt(receiptId, AssociationStatus.CONFIRMED)
        associationDao.upsertAll(safeIds.map { mediaId ->
            FileAssociationEntity(
                receiptId = receiptId,
                mediaId = mediaId,
                status = AssociationStatus.CONFIRMED,
                score = 100,
                reason = "USER_SELECTED_OBJECT",
                createdAt = now,
                updatedAt = now,
                confirmedBy = "USER",
                createdBy = "USER"
            )
        })
        expenseAssociationDao.deleteMissingCaptions(receiptId, safeIds)
        return safeIds.size
    }

    /** Points the receipt at another picture and sends it back through OCR. */
    suspend fun replaceReceiptSource(receiptId: Long, uri: Uri) {
        val receipt = receiptById(receiptId) ?: return
        val resolver = context.contentResolver
        val (name, size) = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
            if (c.moveToFirst()) c.getString(0).orEmpty() to c.getLong(1) else null
        } ?: ("" to 0L)
        val now = System.currentTimeMillis()
        mediaDao.replaceSource(
            receipt.sourceMediaId, uri.toString(), uri.toString(), name.ifBlank { uri.lastPathSegment.orEmpty() },
            resolver.getType(uri) ?: "image/*", size, now
        )
        mediaDao.updateOcrState(receipt.sourceMediaId, OcrState.PENDING)
        taskDao.enqueue(listOf(ProcessingTaskEntity(mediaId = receipt.sourceMediaId, taskType = TaskType.OCR, priority = 90, createdAt = now, updatedAt = now)))
        WorkScheduler.enqueueOcr(context)
    }

    suspend fun saveExpenseAssociationDraft(receiptId: Long, draft: ExpenseAssociationDraft, captions: Map<Long, String>) {
        val now = System.currentTimeMillis()
        expenseAssociationDao.upsert(
            ExpenseAssociationEntity(
                receiptId = receiptId,
                associationNumber = draft.associationNumber,
                purchaseHandler = draft.purchaseHandler,
                purchaseAddress = draft.purchaseAddress,
                salesHandler = draft.salesHandler,
                merchant = draft.merchant,
                project = draft.project,
                customer = draft.customer,
                warranty = draft.warranty,
                userDepartment = draft.userDepartment,
                useAddress = draft.useAddress,
                productDetails = draft.productDetails,
                paymentCurrency = draft.paymentCurrency,
                paymentMethod = draft.paymentMethod,
                remarks = draft.remarks,
                updatedAt = now
            )
        )
        journalDao.getReceiptContext(receiptId)?.let { journalDao.upsertReceiptContext(it.copy(activityContent = draft.activityContent)) }
        expenseAssociationDao.upsertCaptions(captions.map { (mediaId, caption) -> AssociationCaptionEntity(receiptId, mediaId, caption.trim(), now) })
        expenseAssociationDao.deleteMissingCaptions(receiptId, captions.keys.toList())
    }

    /**
     * The ids that may be linked to the receipt: media of this library that are not deleted, not hidden
     * as a duplicate, not the receipt's own picture and not the source of another receipt.
     */
    suspend fun validatedFinalAssociationIds(receiptId: Long, mediaIds: Set<Long>): List<Long> {
        val receipt = receiptById(receiptId) ?: return emptyList()
        val hidden = setOf(DuplicateState.PENDING_REVIEW, DuplicateState.DISCARDED)
        return mediaIds.filter { mediaId ->
            mediaId != receipt.sourceMediaId &&
                mediaDao.getById(mediaId)?.takeIf { !it.isDeleted } != null &&
                receiptDao.getBySourceMediaId(mediaId) == null &&
                imageAnalysisDao.get(mediaId)?.duplicateState !in hidden &&
                fileDuplicateDao.get(mediaId)?.duplicateState !in hidden
        }
    }

    suspend fun expireNewReceiptBadges(now: Long) = receiptDao.clearAllActiveNewBadges(now)

    /** The receipt row behind a receipt-type material, made from its attributes when it has none yet. */
    suspend fun ensureReceiptDetailProjection(mediaId: Long): Long? {
        receiptDao.getBySourceMediaId(mediaId)?.let { return it.id }
        if (resolveMaterialType(mediaId) != MaterialType.RECEIPT) return null
        val media = mediaDao.getById(mediaId) ?: return null
        val attributes = materialAttributeDao.get(mediaId)
        val now = System.currentTimeMillis()
        receiptDao.insert(
            ReceiptEntity(
                sourceMediaId = mediaId,
                receiptNumber = "",
                receiptDate = attributes?.documentDate?.takeIf { it > 0 } ?: media.sourceCreatedAt,
                vendor = attributes?.seller.orEmpty(),
                amountMinor = attributes?.amountMinor ?: 0L,
                currency = attributes?.currency.orEmpty(),
                createdAt = now,
                updatedAt = now
            )
        )
        return receiptDao.getBySourceMediaId(mediaId)?.id
    }

    /** Sends the selected pictures without a receipt to OCR as receipt candidates; returns how many went. */
    suspend fun generateReceiptCandidatesFromImportQueue(ids: Set<Long>): Int {
        val now = System.currentTimeMillis()
        val queued = ids.filter { id ->
            mediaDao.getById(id)?.takeIf { !it.isDeleted && (it.kind == MediaKind.IMAGE || it.kind == MediaKind.RECEIPT) } != null &&
                receiptDao.getBySourceMediaId(id) == null
        }
        queued.forEach { id ->
            mediaDao.forceReceipt(id)
            mediaDao.updateOcrState(id, OcrState.PENDING)
        }
        taskDao.enqueue(queued.map { ProcessingTaskEntity(mediaId = it, taskType = TaskType.OCR, priority = 90, createdAt = now, updatedAt = now) })
        if (queued.isNotEmpty()) WorkScheduler.enqueueOcr(context)
        return queued.size
    }

    suspend fun mediaForPreview(mediaId: Long): MediaFileEntity? = mediaDao.getById(mediaId)?.takeUnless { it.isDeleted }

    /**
     * Reads dates (yyyy-MM-dd), an amount or amount range and leaves the rest as the vendor. Example:
     * "Cafe 10-20" gives vendor Cafe, amounts 10 to 20.
     */
    fun parseReceiptSearchLocally(query: String): ReceiptSearchCriteria {
        var rest = query
        val dates = Regex("""(\d{4})[-/.](\d{1,2})[-/.](\d{1,2})""").findAll(rest).map { m ->
            val (y, mo, d) = m.destructured
            "%s-%02d-%02d".format(Locale.ROOT, y, mo.toInt(), d.toInt())
        }.toList()
        rest = Regex("""\d{4}[-/.]\d{1,2}[-/.]\d{1,2}""").replace(rest, " ")
        val number = """(\d+(?:\.\d+)?)"""
        var minAmount: Double? = null
        var maxAmount: Double? = null
        Regex("""$number\s*(?:-|~|to|到|至)\s*$number""", RegexOption.IGNORE_CASE).find(rest)?.let { m ->
            minAmount = m.groupValues[1].toDouble(); maxAmount = m.groupValues[2].toDouble(); rest = rest.replace(m.value, " ")
        }
        Regex("""(?:>|over|above|more than|超过|大于)\s*$number""", RegexOption.IGNORE_CASE).find(rest)?.let { m ->
            minAmount = m.groupValues[1].toDouble(); rest = rest.replace(m.value, " ")
        }
        Regex("""(?:<|under|below|less than|低于|小于)\s*$number""", RegexOption.IGNORE_CASE).find(rest)?.let { m ->
            maxAmount = m.groupValues[1].toDouble(); rest = rest.replace(m.value, " ")
        }
        if (minAmount == null && maxAmount == null) {
            Regex("""(?<![\w.])$number(?![\w.])""").find(rest)?.let { m ->
                minAmount = m.groupValues[1].toDouble(); maxAmount = minAmount; rest = rest.replace(m.value, " ")
            }
        }
        val vendor = rest.replace(Regex("""[$¥€£]"""), " ").trim().replace(Regex("""\s+"""), " ")
        return ReceiptSearchCriteria(
            rawQuery = query,
            vendor = vendor,
            keywords = vendor,
            fromDateIso = dates.firstOrNull().orEmpty(),
            toDateIso = dates.lastOrNull().orEmpty(),
            minAmount = minAmount,
            maxAmount = maxAmount,
            source = "LOCAL"
        )
    }

    private suspend fun writeSql(sql: String, vararg args: Any?) = withContext(Dispatchers.IO) {
        database.openHelper.writableDatabase.execSQL(sql, args)
        database.invalidationTracker.refreshAsync()
    }

    private suspend fun receiptById(receiptId: Long): ReceiptEntity? {
        val sourceMediaId = withContext(Dispatchers.IO) {
            database.openHelper.readableDatabase.query("SELECT sourceMediaId FROM receipt WHERE id = ?", arrayOf(receiptId))
                .use { c -> if (c.moveToFirst()) c.getLong(0) else null }
        } ?: return null
        return receiptDao.getBySourceMediaId(sourceMediaId)
    }
    // ---- end of E ----

    // ---- F. Journals ----

    // ---- end of F ----
}
