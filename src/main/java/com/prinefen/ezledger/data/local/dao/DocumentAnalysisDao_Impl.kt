package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.CloudAiState
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.core.model.TextParseState
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Room implementation of DocumentAnalysisDao over document_analysis, keyed by mediaId.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DocumentAnalysisDao_Impl(
  __db: RoomDatabase,
) : DocumentAnalysisDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfDocumentAnalysisEntity: EntityInsertAdapter<DocumentAnalysisEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfDocumentAnalysisEntity = object : EntityInsertAdapter<DocumentAnalysisEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `document_analysis` (`mediaId`,`parseState`,`documentType`,`confidence`,`extractedText`,`localVisualLabels`,`userCategoryCode`,`canonicalAccountCode`,`quickBooksAccount`,`xeroAccount`,`zohoBooksAccount`,`needsManual`,`manualReasonMask`,`parserVersion`,`userCorrected`,`userAiLockMask`,`cloudState`,`cloudModel`,`cloudConfidence`,`cloudRequestUid`,`aiResultVersion`,`aiProcessedAt`,`aiError`,`aiAssociationReviewState`,`contentType`,`businessCategoryCode`,`relationType`,`classificationSource`,`classificationConfidence`,`userConfirmed`,`manualReviewResolvedBy`,`manualReviewResolvedAt`,`privacyLevel`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DocumentAnalysisEntity) {
        statement.bindLong(1, entity.mediaId)
        statement.bindText(2, __roomConverters.fromTextParseState(entity.parseState))
        statement.bindText(3, __roomConverters.fromDocumentType(entity.documentType))
        statement.bindLong(4, entity.confidence.toLong())
        statement.bindText(5, entity.extractedText)
        statement.bindText(6, entity.localVisualLabels)
        statement.bindText(7, entity.userCategoryCode)
        statement.bindText(8, entity.canonicalAccountCode)
        statement.bindText(9, entity.quickBooksAccount)
        statement.bindText(10, entity.xeroAccount)
        statement.bindText(11, entity.zohoBooksAccount)
        statement.bindLong(12, if (entity.needsManual) 1L else 0L)
        statement.bindLong(13, entity.manualReasonMask)
        statement.bindLong(14, entity.parserVersion.toLong())
        statement.bindLong(15, if (entity.userCorrected) 1L else 0L)
        statement.bindLong(16, entity.userAiLockMask)
        statement.bindText(17, __roomConverters.fromCloudAiState(entity.cloudState))
        statement.bindText(18, entity.cloudModel)
        statement.bindLong(19, entity.cloudConfidence.toLong())
        statement.bindText(20, entity.cloudRequestUid)
        statement.bindLong(21, entity.aiResultVersion.toLong())
        statement.bindLong(22, entity.aiProcessedAt)
        statement.bindText(23, entity.aiError)
        statement.bindText(24, entity.aiAssociationReviewState)
        statement.bindText(25, __roomConverters.fromContentType(entity.contentType))
        statement.bindText(26, entity.businessCategoryCode)
        statement.bindText(27, entity.relationType)
        statement.bindText(28, __roomConverters.fromClassificationSource(entity.classificationSource))
        statement.bindLong(29, entity.classificationConfidence.toLong())
        statement.bindLong(30, if (entity.userConfirmed) 1L else 0L)
        statement.bindText(31, entity.manualReviewResolvedBy)
        statement.bindLong(32, entity.manualReviewResolvedAt)
        statement.bindText(33, __roomConverters.fromPrivacyLevel(entity.privacyLevel))
        statement.bindLong(34, entity.updatedAt)
      }
    }
  }

  // True only while the claim in the named queue is RUNNING, holds this token and its lease ends
  // strictly after now (TaskWriteFence.OWNERSHIP_SQL).
  public override suspend fun fenceOwnsClaim(taskType: String, targetId: Long, ownerToken: String, claimEpoch: Long): Boolean {
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, taskType)
        _argIndex++
        _stmt.bindLong(_argIndex, targetId)
        _argIndex++
        _stmt.bindText(_argIndex, ownerToken)
        _argIndex++
        _stmt.bindLong(_argIndex, claimEpoch)
        _argIndex++
        _stmt.bindText(_argIndex, taskType)
        _argIndex++
        _stmt.bindLong(_argIndex, targetId)
        _argIndex++
        _stmt.bindText(_argIndex, ownerToken)
        _argIndex++
        _stmt.bindLong(_argIndex, claimEpoch)
        _argIndex++
        val _result: Boolean
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt() != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun get(mediaId: Long): DocumentAnalysisEntity? {
    val _sql: String = "SELECT * FROM document_analysis WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfParseState: Int = getColumnIndexOrThrow(_stmt, "parseState")
        val _columnIndexOfDocumentType: Int = getColumnIndexOrThrow(_stmt, "documentType")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extractedText")
        val _columnIndexOfLocalVisualLabels: Int = getColumnIndexOrThrow(_stmt, "localVisualLabels")
        val _columnIndexOfUserCategoryCode: Int = getColumnIndexOrThrow(_stmt, "userCategoryCode")
        val _columnIndexOfCanonicalAccountCode: Int = getColumnIndexOrThrow(_stmt, "canonicalAccountCode")
        val _columnIndexOfQuickBooksAccount: Int = getColumnIndexOrThrow(_stmt, "quickBooksAccount")
        val _columnIndexOfXeroAccount: Int = getColumnIndexOrThrow(_stmt, "xeroAccount")
        val _columnIndexOfZohoBooksAccount: Int = getColumnIndexOrThrow(_stmt, "zohoBooksAccount")
        val _columnIndexOfNeedsManual: Int = getColumnIndexOrThrow(_stmt, "needsManual")
        val _columnIndexOfManualReasonMask: Int = getColumnIndexOrThrow(_stmt, "manualReasonMask")
        val _columnIndexOfParserVersion: Int = getColumnIndexOrThrow(_stmt, "parserVersion")
        val _columnIndexOfUserCorrected: Int = getColumnIndexOrThrow(_stmt, "userCorrected")
        val _columnIndexOfUserAiLockMask: Int = getColumnIndexOrThrow(_stmt, "userAiLockMask")
        val _columnIndexOfCloudState: Int = getColumnIndexOrThrow(_stmt, "cloudState")
        val _columnIndexOfCloudModel: Int = getColumnIndexOrThrow(_stmt, "cloudModel")
        val _columnIndexOfCloudConfidence: Int = getColumnIndexOrThrow(_stmt, "cloudConfidence")
        val _columnIndexOfCloudRequestUid: Int = getColumnIndexOrThrow(_stmt, "cloudRequestUid")
        val _columnIndexOfAiResultVersion: Int = getColumnIndexOrThrow(_stmt, "aiResultVersion")
        val _columnIndexOfAiProcessedAt: Int = getColumnIndexOrThrow(_stmt, "aiProcessedAt")
        val _columnIndexOfAiError: Int = getColumnIndexOrThrow(_stmt, "aiError")
        val _columnIndexOfAiAssociationReviewState: Int = getColumnIndexOrThrow(_stmt, "aiAssociationReviewState")
        val _columnIndexOfContentType: Int = getColumnIndexOrThrow(_stmt, "contentType")
        val _columnIndexOfBusinessCategoryCode: Int = getColumnIndexOrThrow(_stmt, "businessCategoryCode")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfClassificationSource: Int = getColumnIndexOrThrow(_stmt, "classificationSource")
        val _columnIndexOfClassificationConfidence: Int = getColumnIndexOrThrow(_stmt, "classificationConfidence")
        val _columnIndexOfUserConfirmed: Int = getColumnIndexOrThrow(_stmt, "userConfirmed")
        val _columnIndexOfManualReviewResolvedBy: Int = getColumnIndexOrThrow(_stmt, "manualReviewResolvedBy")
        val _columnIndexOfManualReviewResolvedAt: Int = getColumnIndexOrThrow(_stmt, "manualReviewResolvedAt")
        val _columnIndexOfPrivacyLevel: Int = getColumnIndexOrThrow(_stmt, "privacyLevel")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DocumentAnalysisEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpParseState: TextParseState = __roomConverters.toTextParseState(_stmt.getText(_columnIndexOfParseState))
          val _tmpDocumentType: DocumentType = __roomConverters.toDocumentType(_stmt.getText(_columnIndexOfDocumentType))
          val _tmpConfidence: Int = _stmt.getLong(_columnIndexOfConfidence).toInt()
          val _tmpExtractedText: String = _stmt.getText(_columnIndexOfExtractedText)
          val _tmpLocalVisualLabels: String = _stmt.getText(_columnIndexOfLocalVisualLabels)
          val _tmpUserCategoryCode: String = _stmt.getText(_columnIndexOfUserCategoryCode)
          val _tmpCanonicalAccountCode: String = _stmt.getText(_columnIndexOfCanonicalAccountCode)
          val _tmpQuickBooksAccount: String = _stmt.getText(_columnIndexOfQuickBooksAccount)
          val _tmpXeroAccount: String = _stmt.getText(_columnIndexOfXeroAccount)
          val _tmpZohoBooksAccount: String = _stmt.getText(_columnIndexOfZohoBooksAccount)
          val _tmpNeedsManual: Boolean = _stmt.getLong(_columnIndexOfNeedsManual).toInt() != 0
          val _tmpManualReasonMask: Long = _stmt.getLong(_columnIndexOfManualReasonMask)
          val _tmpParserVersion: Int = _stmt.getLong(_columnIndexOfParserVersion).toInt()
          val _tmpUserCorrected: Boolean = _stmt.getLong(_columnIndexOfUserCorrected).toInt() != 0
          val _tmpUserAiLockMask: Long = _stmt.getLong(_columnIndexOfUserAiLockMask)
          val _tmpCloudState: CloudAiState = __roomConverters.toCloudAiState(_stmt.getText(_columnIndexOfCloudState))
          val _tmpCloudModel: String = _stmt.getText(_columnIndexOfCloudModel)
          val _tmpCloudConfidence: Int = _stmt.getLong(_columnIndexOfCloudConfidence).toInt()
          val _tmpCloudRequestUid: String = _stmt.getText(_columnIndexOfCloudRequestUid)
          val _tmpAiResultVersion: Int = _stmt.getLong(_columnIndexOfAiResultVersion).toInt()
          val _tmpAiProcessedAt: Long = _stmt.getLong(_columnIndexOfAiProcessedAt)
          val _tmpAiError: String = _stmt.getText(_columnIndexOfAiError)
          val _tmpAiAssociationReviewState: String = _stmt.getText(_columnIndexOfAiAssociationReviewState)
          val _tmpContentType: ContentType = __roomConverters.toContentType(_stmt.getText(_columnIndexOfContentType))
          val _tmpBusinessCategoryCode: String = _stmt.getText(_columnIndexOfBusinessCategoryCode)
          val _tmpRelationType: String = _stmt.getText(_columnIndexOfRelationType)
          val _tmpClassificationSource: ClassificationSource = __roomConverters.toClassificationSource(_stmt.getText(_columnIndexOfClassificationSource))
          val _tmpClassificationConfidence: Int = _stmt.getLong(_columnIndexOfClassificationConfidence).toInt()
          val _tmpUserConfirmed: Boolean = _stmt.getLong(_columnIndexOfUserConfirmed).toInt() != 0
          val _tmpManualReviewResolvedBy: String = _stmt.getText(_columnIndexOfManualReviewResolvedBy)
          val _tmpManualReviewResolvedAt: Long = _stmt.getLong(_columnIndexOfManualReviewResolvedAt)
          val _tmpPrivacyLevel: PrivacyLevel = __roomConverters.toPrivacyLevel(_stmt.getText(_columnIndexOfPrivacyLevel))
          val _tmpUpdatedAt: Long = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = DocumentAnalysisEntity(_tmpMediaId,_tmpParseState,_tmpDocumentType,_tmpConfidence,_tmpExtractedText,_tmpLocalVisualLabels,_tmpUserCategoryCode,_tmpCanonicalAccountCode,_tmpQuickBooksAccount,_tmpXeroAccount,_tmpZohoBooksAccount,_tmpNeedsManual,_tmpManualReasonMask,_tmpParserVersion,_tmpUserCorrected,_tmpUserAiLockMask,_tmpCloudState,_tmpCloudModel,_tmpCloudConfidence,_tmpCloudRequestUid,_tmpAiResultVersion,_tmpAiProcessedAt,_tmpAiError,_tmpAiAssociationReviewState,_tmpContentType,_tmpBusinessCategoryCode,_tmpRelationType,_tmpClassificationSource,_tmpClassificationConfidence,_tmpUserConfirmed,_tmpManualReviewResolvedBy,_tmpManualReviewResolvedAt,_tmpPrivacyLevel,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // OR REPLACE overwrites the whole row of the same mediaId.
  public override suspend fun upsertUnfenced(item: DocumentAnalysisEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentAnalysisEntity.insert(_connection, item)
  }

  public override suspend fun upsertAllUnfenced(items: List<DocumentAnalysisEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfDocumentAnalysisEntity.insert(_connection, items)
  }

  // Imported media without an analysis row, or whose parse is pending or failed, newest first.
  public override suspend fun pendingParseIds(limit: Int): List<Long> {
    val _sql: String = "SELECT m.id FROM media_file m LEFT JOIN document_analysis a ON a.mediaId = m.id WHERE m.isImported = 1 AND m.isDeleted = 0 AND (a.parseState IS NULL OR a.parseState IN ('PENDING', 'FAILED')) ORDER BY m.sourceCreatedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingAccountingIds(limit: Int): List<Long> {
    val _sql: String = "SELECT mediaId FROM document_analysis WHERE parseState IN ('SUCCESS', 'PARTIAL') AND (canonicalAccountCode = '' OR quickBooksAccount = '' OR xeroAccount = '' OR zohoBooksAccount = '') ORDER BY updatedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun mediaIdsForCategory(category: String, limit: Int): List<Long> {
    val _sql: String = "SELECT mediaId FROM document_analysis WHERE userCategoryCode = ? LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        _argIndex++
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Locally classified business items that are not user-corrected and carry no dated receipt.
  public override suspend fun localBusinessReclassificationCandidates(limit: Int): List<Long> {
    val _sql: String = "SELECT a.mediaId FROM document_analysis a WHERE (a.documentType IN ('BUSINESS_PHOTO', 'RECEIPT') OR a.userCategoryCode = 'DOCUMENT') AND a.userCorrected = 0 AND a.classificationSource = 'LOCAL_RULE' AND (a.parseState IN ('SUCCESS', 'PARTIAL') OR a.parseState = 'FAILED') AND NOT EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = a.mediaId AND r.receiptDate != 0) LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateParseStateUnfenced(mediaId: Long, state: TextParseState, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET parseState = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromTextParseState(state))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun applyAccountingUnfenced(mediaId: Long, account: String, quickBooks: String, xero: String, zoho: String, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET canonicalAccountCode = ?, quickBooksAccount = ?, xeroAccount = ?, zohoBooksAccount = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, account)
        _argIndex++
        _stmt.bindText(_argIndex, quickBooks)
        _argIndex++
        _stmt.bindText(_argIndex, xero)
        _argIndex++
        _stmt.bindText(_argIndex, zoho)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  // The transaction date is the receipt date of the receipt this media backs.
  public override suspend fun markFutureReceiptsManualUnfenced(tomorrowStart: Long, futureMask: Long, now: Long): Int {
    val _sql: String = "UPDATE document_analysis SET needsManual = 1, manualReasonMask = manualReasonMask | ?, updatedAt = ? WHERE needsManual = 0 AND mediaId IN (SELECT sourceMediaId FROM receipt WHERE receiptDate >= ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, futureMask)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, tomorrowStart)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun manualPolicyCandidateIds(limit: Int): List<Long> {
    val _sql: String = "SELECT mediaId FROM document_analysis WHERE parseState IN ('SUCCESS', 'PARTIAL') ORDER BY updatedAt DESC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateManualUnfenced(mediaId: Long, needsManual: Boolean, reasonMask: Long, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET needsManual = ?, manualReasonMask = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, if (needsManual) 1L else 0L)
        _argIndex++
        _stmt.bindLong(_argIndex, reasonMask)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updatePrivacyLevelUnfenced(mediaId: Long, level: PrivacyLevel, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET privacyLevel = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromPrivacyLevel(level))
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markReceiptHumanReviewedUnfenced(mediaId: Long, now: Long): Int {
    val _sql: String = "UPDATE document_analysis SET needsManual = 0, manualReasonMask = 0, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearManualAfterAiReceiptValidationUnfenced(mediaId: Long, now: Long): Int {
    val _sql: String = "UPDATE document_analysis SET needsManual = 0, manualReasonMask = 0, updatedAt = ? WHERE mediaId = ? AND needsManual = 1"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateAiAssociationReviewStateUnfenced(mediaId: Long, state: String, now: Long): Int {
    val _sql: String = "UPDATE document_analysis SET aiAssociationReviewState = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, state)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingCloudAiIds(limit: Int): List<Long> {
    val _sql: String = "SELECT mediaId FROM document_analysis WHERE cloudState = 'PENDING' ORDER BY updatedAt ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex++
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun updateCloudStateUnfenced(mediaId: Long, state: CloudAiState, model: String, confidence: Int, requestUid: String, resultVersion: Int, processedAt: Long, error: String, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET cloudState = ?, cloudModel = ?, cloudConfidence = ?, cloudRequestUid = ?, aiResultVersion = ?, aiProcessedAt = ?, aiError = ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __roomConverters.fromCloudAiState(state))
        _argIndex++
        _stmt.bindText(_argIndex, model)
        _argIndex++
        _stmt.bindLong(_argIndex, confidence.toLong())
        _argIndex++
        _stmt.bindText(_argIndex, requestUid)
        _argIndex++
        _stmt.bindLong(_argIndex, resultVersion.toLong())
        _argIndex++
        _stmt.bindLong(_argIndex, processedAt)
        _argIndex++
        _stmt.bindText(_argIndex, error)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markCloudPendingUnfenced(mediaId: Long, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET cloudState = 'PENDING', aiError = '', updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetAutoCloudForHistoricalReprocessUnfenced(mediaId: Long, typeLockMask: Long, now: Long): Int {
    val _sql: String = "UPDATE document_analysis SET cloudState = 'PENDING', aiError = '', updatedAt = ? WHERE mediaId = ? AND (userAiLockMask & ?) = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.bindLong(_argIndex, typeLockMask)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun addUserAiLocksUnfenced(mediaId: Long, locks: Long, now: Long): Unit {
    val _sql: String = "UPDATE document_analysis SET userAiLockMask = userAiLockMask | ?, updatedAt = ? WHERE mediaId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, locks)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, mediaId)
        _argIndex++
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearLegacyReceiptSoftManualFlagsUnfenced(keepMask: Long, futureCutoff: Long, now: Long): Int {
    val _sql: String = "UPDATE document_analysis SET needsManual = ((manualReasonMask & ?) != 0), manualReasonMask = manualReasonMask & ?, updatedAt = ? WHERE needsManual = 1 AND mediaId NOT IN (SELECT sourceMediaId FROM receipt WHERE receiptDate >= ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, keepMask)
        _argIndex++
        _stmt.bindLong(_argIndex, keepMask)
        _argIndex++
        _stmt.bindLong(_argIndex, now)
        _argIndex++
        _stmt.bindLong(_argIndex, futureCutoff)
        _argIndex++
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  // The @Transaction members run the interface body, fence check included, inside one transaction.

  public override suspend fun upsert(item: DocumentAnalysisEntity): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.upsert(item)
  }

  public override suspend fun upsertAll(items: List<DocumentAnalysisEntity>): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.upsertAll(items)
  }

  public override suspend fun updateParseState(mediaId: Long, state: TextParseState, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.updateParseState(mediaId, state, now)
  }

  public override suspend fun applyAccounting(mediaId: Long, account: String, quickBooks: String, xero: String, zoho: String, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.applyAccounting(mediaId, account, quickBooks, xero, zoho, now)
  }

  public override suspend fun markFutureReceiptsManual(tomorrowStart: Long, futureMask: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.markFutureReceiptsManual(tomorrowStart, futureMask, now)
  }

  public override suspend fun updateManual(mediaId: Long, needsManual: Boolean, reasonMask: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.updateManual(mediaId, needsManual, reasonMask, now)
  }

  public override suspend fun updatePrivacyLevel(mediaId: Long, level: PrivacyLevel, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.updatePrivacyLevel(mediaId, level, now)
  }

  public override suspend fun markReceiptHumanReviewed(mediaId: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.markReceiptHumanReviewed(mediaId, now)
  }

  public override suspend fun clearManualAfterAiReceiptValidation(mediaId: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.clearManualAfterAiReceiptValidation(mediaId, now)
  }

  public override suspend fun updateAiAssociationReviewState(mediaId: Long, state: String, now: Long): Int = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.updateAiAssociationReviewState(mediaId, state, now)
  }

  public override suspend fun updateCloudState(mediaId: Long, state: CloudAiState, model: String, confidence: Int, requestUid: String, resultVersion: Int, processedAt: Long, error: String, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.updateCloudState(mediaId, state, model, confidence, requestUid, resultVersion, processedAt, error, now)
  }

  public override suspend fun markCloudPending(mediaId: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.markCloudPending(mediaId, now)
  }

  public override suspend fun resetAutoCloudForHistoricalReprocess(mediaId: Long, typeLockMask: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.resetAutoCloudForHistoricalReprocess(mediaId, typeLockMask, now)
  }

  public override suspend fun addUserAiLocks(mediaId: Long, locks: Long, now: Long): Unit = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.addUserAiLocks(mediaId, locks, now)
  }

  public override suspend fun clearLegacyReceiptSoftManualFlags(keepMask: Long, futureCutoff: Long, now: Long): Int = performInTransactionSuspending(__db) {
    super@DocumentAnalysisDao_Impl.clearLegacyReceiptSoftManualFlags(keepMask, futureCutoff, now)
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
