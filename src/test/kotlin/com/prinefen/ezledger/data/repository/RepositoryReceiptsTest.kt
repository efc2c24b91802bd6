package com.prinefen.ezledger.data.repository

import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MaterialType
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.domain.model.ExpenseAssociationDraft
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RepositoryReceiptsTest {
    private val ctx = RuntimeEnvironment.getApplication().also { I18n.install(it) }
    private val db = AppDatabase.getInstance(ctx)
    private val repo = EzLedgerRepository(ctx, db, AppPreferences(ctx), MediaStoreScanner(ctx))

    private suspend fun media(name: String): Long = db.mediaDao().insertIgnore(listOf(MediaFileEntity(
        identityHash = name, uri = "content://media/$name", displayName = name, mimeType = "image/jpeg",
        kind = MediaKind.IMAGE, sizeBytes = 10, sourceCreatedAt = 1, discoveredAt = 1, importedAt = 1))).single()

    private suspend fun receipt(mediaId: Long, vendor: String = "Shop", currency: String = "USD", amountMinor: Long = 1000): Long =
        db.receiptDao().insert(ReceiptEntity(sourceMediaId = mediaId, receiptNumber = "", receiptDate = 5, vendor = vendor,
            amountMinor = amountMinor, currency = currency, createdAt = 5, updatedAt = 5))

    @Test fun editedReceiptCardReadsBack() = runBlocking {
        val source = media("card")
        val id = receipt(source)
        repo.updateReceiptCard(id, 86_400_000L, 2_550L)
        repo.updateReceiptExtendedFields(id, 90_000_000L, "Corner Cafe", 3_000L, "EUR", "", 200L, null, "CARD", "4242", "INV-1")
        val stored = db.receiptDao().getBySourceMediaId(source)!!
        assertEquals(listOf(90_000_000L, 3_000L, 200L), listOf(stored.receiptDate, stored.amountMinor, stored.taxMinor))
        assertEquals(listOf("Corner Cafe", "EUR", "4242", "INV-1"), listOf(stored.vendor, stored.currency, stored.cardLast4, stored.invoiceNumber))
    }

    @Test fun associationsKeepOnlyVisibleMediaOfThisLibrary() = runBlocking {
        val source = media("receipt")
        val id = receipt(source)
        val (first, second, hidden) = listOf(media("p1"), media("p2"), media("dup"))
        db.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = hidden, imageCategory = ImageCategory.PHOTO,
            duplicateGroupKey = "g", duplicateState = DuplicateState.DISCARDED, updatedAt = 1))
        assertEquals(2, repo.replaceSelectedObjects(id, setOf(first, second, hidden, 9_999L, source)))
        repo.removeAssociation(id, first)
        assertEquals(listOf(second), db.associationDao().getForReceipt(id).map { it.mediaId })
        assertTrue(repo.validatedFinalAssociationIds(id, setOf(hidden, 9_999L, source)).isEmpty())
        assertTrue(runCatching { repo.replaceSelectedObjects(id, setOf(hidden)) }.exceptionOrNull() is IllegalArgumentException)
    }

    @Test fun forcedMaterialTypeMovesTheMaterial() = runBlocking {
        val id = media("photo")
        assertEquals(MaterialType.PHOTO, repo.resolveMaterialType(id))
        repo.forceAsMaterialType(id, MaterialType.RECEIPT)
        assertEquals(MaterialType.RECEIPT, repo.resolveMaterialType(id))
        assertEquals(ReviewState.NEEDS_CONFIRMATION, db.receiptDao().getBySourceMediaId(id)!!.reviewState)
        repo.forceAsMaterialType(id, MaterialType.SCREENSHOT)
        assertEquals(MaterialType.SCREENSHOT, repo.resolveMaterialType(id))
        assertEquals(ReviewState.NOT_RECEIPT, db.receiptDao().getBySourceMediaId(id)!!.reviewState)
        assertTrue(repo.receiptListRows("ALL", null, 1, 20).none { it.receipt.sourceMediaId == id })
    }

    @Test fun directoryEntriesAddRenameAndDeleteWithTheirSummaries() = runBlocking {
        val id = receipt(media("project receipt"), currency = repo.selectedCurrency.first())
        repo.saveDirectoryEntry("PROJECT", null, "", "Alpha", 1L, 2L, "Kim")
        repo.saveExpenseAssociationDraft(id, ExpenseAssociationDraft(associationNumber = "A1", project = "Alpha"), emptyMap())
        val alpha = repo.projectSummaries().first().single()
        assertEquals(listOf("Alpha", "1", "1000"), listOf(alpha.name, "${alpha.receiptCount}", "${alpha.amountMinor}"))
        repo.saveDirectoryEntry("PROJECT", alpha.id, "Alpha", "Beta", 1L, 3L, "Kim")
        assertEquals(listOf("Beta" to 1), repo.projectSummaries().first().map { it.name to it.receiptCount })
        assertEquals(3L, db.journalDao().getDirectoryMetadata(alpha.id)!!.endDate)
        repo.deleteCustomOption("PROJECT", alpha.id, "Beta")
        assertTrue(repo.projectSummaries().first().isEmpty())
        assertEquals("", db.expenseAssociationDao().get(id)!!.project)
        repo.addCustomOption("CUSTOMER", "Acme")
        val acme = repo.customerSummaries().first().single()
        repo.saveDirectoryEntry("customer", acme.id, "Acme", "Acme Ltd", 0L, 0L, "")
        assertEquals(listOf("Acme Ltd"), repo.customerSummaries().first().map { it.name })
        repo.deleteCustomOption("customer", acme.id, "Acme Ltd")
        assertTrue(repo.customerSummaries().first().isEmpty())
    }

    @Test fun duplicateIsKeptOrHidden() = runBlocking {
        val (kept, other, hidden, survivor) = listOf(media("a"), media("b"), media("c"), media("d"))
        listOf(kept to "g1", other to "g1", hidden to "g2", survivor to "g2").forEach { (id, key) ->
            db.imageAnalysisDao().upsert(ImageAnalysisEntity(mediaId = id, imageCategory = ImageCategory.PHOTO,
                duplicateGroupKey = key, duplicateState = DuplicateState.PENDING_REVIEW, updatedAt = 1))
        }
        repo.resolveDuplicate(kept, keepNew = true)
        repo.resolveDuplicate(hidden, keepNew = false)
        val states = listOf(kept, other, hidden, survivor).map { db.imageAnalysisDao().get(it)!!.duplicateState }
        assertEquals(listOf(DuplicateState.KEEP, DuplicateState.DISCARDED, DuplicateState.DISCARDED, DuplicateState.KEEP), states)
    }

    @Test fun completedReceiptCountsInTotalsAndSubjects() = runBlocking {
        val id = receipt(media("completed"), currency = repo.selectedCurrency.first())
        db.receiptDao().updateReviewState(id, ReviewState.COMPLETED, 6)
        assertEquals(listOf(1_000L, 1_000L), listOf(repo.totalExpense().first(), repo.totalRecognizedExpense().first()))
        assertEquals(listOf(1_000L), repo.expenseSubjects(5).first().map { it.totalMinor })
    }

    @Test fun localSearchFindsReceiptByVendorAndAmountRange() = runBlocking {
        val found = receipt(media("cafe 15"), vendor = "Corner Cafe")
        receipt(media("cafe 30"), vendor = "Corner Cafe", amountMinor = 3_000)
        receipt(media("bakery"), vendor = "Bakery")
        val criteria = repo.parseReceiptSearchLocally("Corner Cafe 5-20")
        assertEquals(listOf("Corner Cafe", "5.0", "20.0", "LOCAL"),
            listOf(criteria.vendor, "${criteria.minAmount}", "${criteria.maxAmount}", criteria.source))
        assertEquals(listOf(found), repo.receiptListRows("ALL", criteria, 1, 20).map { it.receipt.id })
    }
}
