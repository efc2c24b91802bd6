package com.prinefen.ezledger.data.local

import com.prinefen.ezledger.core.model.AssociationStatus
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.dao.upsertAll
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = AppDatabase.getInstance(RuntimeEnvironment.getApplication())

    private suspend fun media(uri: String): Long = db.mediaDao().insertIgnore(listOf(MediaFileEntity(
        identityHash = uri, uri = uri, displayName = "r.jpg", mimeType = "image/jpeg", kind = MediaKind.IMAGE,
        sizeBytes = 10, sourceCreatedAt = 1, discoveredAt = 1, importedAt = 1))).single()

    @Test fun mediaAndReceiptWithConfirmedAssociationRoundTrip() = runBlocking {
        // Opening validates all 42 tables of version 26; the open callback adds the file-number trigger.
        val id = media("content://media/1")
        val stored = db.mediaDao().getById(id)!!
        assertEquals("content://media/1", stored.uri)
        assertEquals("F" + id.toString().padStart(8, '0'), stored.fileUid)
        val evidence = media("content://media/2")
        val receiptId = db.receiptDao().insert(ReceiptEntity(sourceMediaId = id, receiptNumber = "7", receiptDate = 5,
            vendor = "Shop", amountMinor = 1250, createdAt = 5, updatedAt = 5))
        assertEquals(-1L, db.receiptDao().insert(ReceiptEntity(sourceMediaId = id, receiptNumber = "8", receiptDate = 5,
            vendor = "Shop", amountMinor = 1, createdAt = 5, updatedAt = 5)))
        db.associationDao().upsertAll(listOf(FileAssociationEntity(receiptId = receiptId, mediaId = evidence,
            status = AssociationStatus.CONFIRMED, score = 90, reason = "USER", createdAt = 6, updatedAt = 6)))
        assertEquals(1, db.associationDao().confirmedCount(receiptId))
        assertEquals(listOf(evidence), db.associationDao().observeAssociatedMedia(receiptId, AssociationStatus.CONFIRMED).first().map { it.id })
        assertEquals(receiptId, db.receiptDao().getBySourceMediaId(id)!!.id)
    }

    @Test fun claimedTaskIsMarkedDoneOnlyWhileItsLeaseIsOwned() = runBlocking {
        val tasks = db.processingTaskDao()
        val now = System.currentTimeMillis()
        listOf(media("content://media/3"), media("content://media/4")).forEach {
            tasks.enqueue(listOf(ProcessingTaskEntity(mediaId = it, taskType = TaskType.OCR, createdAt = now, updatedAt = now)))
        }
        val (kept, lost) = tasks.claim(TaskType.OCR, 2, 60_000L)
        assertEquals(TaskState.RUNNING, kept.state)
        assertEquals(0, tasks.readyCount(TaskType.OCR, now + 1))
        TaskWriteFence.run(db, kept) { tasks.markDone(kept.id) }
        var wrote = false
        TaskWriteFence.run(db, lost) {
            tasks.releaseOwned(lost.id, lost.leaseToken, System.currentTimeMillis()) // the lease goes elsewhere
            tasks.markDone(lost.id)
            wrote = true
        }
        assertFalse(wrote)
        // kept is DONE; lost is back to PENDING and claimable again.
        assertEquals(1, tasks.activeCount(TaskType.OCR))
        assertTrue(tasks.claim(TaskType.OCR, 2, 60_000L).map { it.id } == listOf(lost.id))
    }
}
