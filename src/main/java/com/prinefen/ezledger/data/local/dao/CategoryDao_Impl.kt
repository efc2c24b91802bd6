/*
 * Produces a live list of every imported, non-deleted media file, joined with its receipt,
 * analysis, duplicate, metadata and attribute rows, where SQL CASE and COALESCE chains compute
 * each display field. observeAllCategoryFiles passes the query and the seven table names it reads
 * to Room's createFlow. After any of those tables changes, the block re-runs on a connection,
 * steps through the rows and builds one CategoryFileRow per row. Enum-like text columns become
 * model types through the shared RoomConverters instance.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.core.model.ClassificationSource
import com.prinefen.ezledger.core.model.ContentType
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.PrivacyLevel
import com.prinefen.ezledger.data.local.CategoryFileRow
import com.prinefen.ezledger.data.local.RoomConverters

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class CategoryDao_Impl(
  __db: RoomDatabase,
) : CategoryDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }


  /**
   * One converter instance serves every row of every emission, mapping stored text back to
   * MediaKind, DocumentType, ContentType, ClassificationSource, PrivacyLevel and DuplicateState.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  /**
   * Each CASE is a priority list where the first true branch wins. Example: take an IMAGE with a
   * receipt whose reviewState is 'NOT_RECEIPT', no document_analysis row, and imageCategory
   * 'SCREENSHOT'. It yields materialType 'SCREENSHOT', contentType 'PHOTO' and
   * businessCategoryCode 'PHOTO_SCREENSHOT'. A receipt counts only when reviewState is not
   * 'NOT_RECEIPT', and only then do amount and currency come from it.
   */
  public override fun observeAllCategoryFiles(): Flow<List<CategoryFileRow>> {
    // eventDate takes the first non-zero date in override, receipt, EXIF, created, modified,
    // source order, then falls back to discoveredAt. For example, documentDate 0 and receiptDate
    // null both become NULL, so exifTakenAt is tried next. Confidence is clamped to 0..100:
    // candidateScore 0.5 gives 50, and 1.5 gives 150, which becomes 100. Because the joins are
    // LEFT JOINs, a media id with several rows in one joined table appears once per combination.
    val _sql: String =
        "\n        SELECT\n            m.id AS mediaId,\n            r.id AS receiptId,\n            r.receiptNumber AS receiptNumber,\n            m.uri AS uri,\n            m.displayName AS displayName,\n            m.kind AS kind,\n            m.sizeBytes AS sizeBytes,\n            CASE\n                WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride\n                WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'\n                WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'\n                WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'\n                WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'\n                WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'\n                WHEN m.kind = 'VIDEO' THEN 'VIDEO'\n                WHEN m.kind = 'PDF' THEN 'PDF'\n                WHEN m.kind = 'WORD' THEN 'WORD'\n                WHEN m.kind = 'EXCEL' THEN 'EXCEL'\n                ELSE 'OTHER'\n            END AS materialType,\n            COALESCE(da.documentType, 'UNKNOWN') AS documentType,\n            COALESCE(da.localVisualLabels, '') AS localVisualLabels,\n            CASE\n                WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'\n                WHEN COALESCE(da.contentType, 'UNKNOWN') != 'UNKNOWN' THEN da.contentType\n                WHEN m.kind = 'IMAGE' THEN 'PHOTO'\n                WHEN m.kind = 'VIDEO' THEN 'VIDEO'\n                WHEN m.kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL') THEN 'DOCUMENT'\n                ELSE 'UNKNOWN'\n            END AS contentType,\n            CASE\n                WHEN COALESCE(ma.categoryCode,'') != '' THEN ma.categoryCode\n                WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT'\n                    THEN COALESCE(NULLIF(da.businessCategoryCode,''), NULLIF(r.subject,''), 'EXP_UNCATEGORIZED')\n                WHEN m.kind = 'IMAGE'\n                    THEN COALESCE(NULLIF(da.businessCategoryCode,''), CASE ia.imageCategory\n                        WHEN 'SCREENSHOT' THEN 'PHOTO_SCREENSHOT'\n                        WHEN 'PHOTO' THEN 'PHOTO_UNCATEGORIZED'\n                        WHEN 'OTHER' THEN 'PHOTO_OTHER'\n                        ELSE 'PHOTO_UNCATEGORIZED' END)\n                WHEN m.kind = 'VIDEO'\n                    THEN COALESCE(NULLIF(da.businessCategoryCode,''), 'VIDEO_UNCATEGORIZED')\n                WHEN m.kind = 'PDF'\n                    THEN COALESCE(NULLIF(da.businessCategoryCode,''), 'PDF_UNCATEGORIZED')\n                WHEN m.kind = 'WORD'\n                    THEN COALESCE(NULLIF(da.businessCategoryCode,''), 'WORD_UNCATEGORIZED')\n                WHEN m.kind = 'EXCEL'\n                    THEN COALESCE(NULLIF(da.businessCategoryCode,''), 'EXCEL_UNCATEGORIZED')\n                ELSE COALESCE(NULLIF(da.businessCategoryCode,''), 'DOCUMENT_UNCATEGORIZED')\n            END AS businessCategoryCode,\n            CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN COALESCE(r.amountMinor,0) ELSE COALESCE(ma.amountMinor,0) END AS amountMinor,\n            CASE WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN r.currency ELSE ma.currency END AS currency,\n            COALESCE(NULLIF(ma.documentDate,0), NULLIF(r.receiptDate,0), NULLIF(fm.exifTakenAt,0), NULLIF(fm.createdAt,0), NULLIF(fm.modifiedAt,0), NULLIF(m.sourceCreatedAt,0), m.discoveredAt) AS eventDate,\n            COALESCE(da.classificationSource, CASE WHEN da.userCorrected = 1 THEN 'USER' WHEN da.cloudState = 'SUCCESS' THEN 'AI' ELSE 'LOCAL_RULE' END, 'LOCAL_RULE') AS classificationSource,\n            MIN(100, MAX(0, COALESCE(NULLIF(da.classificationConfidence,0), NULLIF(da.cloudConfidence,0), NULLIF(da.confidence,0), CAST(m.candidateScore * 100 AS INTEGER), 0))) AS classificationConfidence,\n            COALESCE(da.privacyLevel, CASE WHEN da.documentType IN ('ID_DOCUMENT','MEDICAL','LEGAL_DOCUMENT') THEN 'SENSITIVE' ELSE 'NORMAL' END, 'NORMAL') AS privacyLevel,\n            CASE\n                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState\n                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n            END AS duplicateState,\n            CASE WHEN CASE\n                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState\n                WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState\n                WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState\n                ELSE COALESCE(fd.duplicateState,'NOT_CHECKED')\n            END IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN 1 ELSE 0 END AS isDuplicate\n        FROM media_file m\n        LEFT JOIN receipt r ON r.sourceMediaId = m.id\n        LEFT JOIN document_analysis da ON da.mediaId = m.id\n        LEFT JOIN image_analysis ia ON ia.mediaId = m.id\n        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id\n        LEFT JOIN file_metadata fm ON fm.mediaId = m.id\n        LEFT JOIN material_attribute ma ON ma.mediaId = m.id\n        WHERE m.isDeleted = 0 AND m.isImported = 1\n        ORDER BY eventDate DESC, m.id DESC\n    "
    // The second argument is false, so the query runs without a transaction. The table list
    // decides when the flow re-queries, so a table newly read by the SQL must also be added here
    // or its changes will not refresh the list.
    return createFlow(__db, false, arrayOf<String>("media_file",
        "receipt",
        "document_analysis",
        "image_analysis",
        "file_duplicate",
        "file_metadata",
        "material_attribute")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even when a converter throws on an unknown value,
      // before the error leaves the flow.
      try {
        // These are fixed ordinals matching the SELECT column order, so reordering or inserting
        // SELECT columns requires renumbering every index here.
        val _columnIndexOfMediaId: Int = 0
        val _columnIndexOfReceiptId: Int = 1
        val _columnIndexOfReceiptNumber: Int = 2
        val _columnIndexOfUri: Int = 3
        val _columnIndexOfDisplayName: Int = 4
        val _columnIndexOfKind: Int = 5
        val _columnIndexOfSizeBytes: Int = 6
        val _columnIndexOfMaterialType: Int = 7
        val _columnIndexOfDocumentType: Int = 8
        val _columnIndexOfLocalVisualLabels: Int = 9
        val _columnIndexOfContentType: Int = 10
        val _columnIndexOfBusinessCategoryCode: Int = 11
        val _columnIndexOfAmountMinor: Int = 12
        val _columnIndexOfCurrency: Int = 13
        val _columnIndexOfEventDate: Int = 14
        val _columnIndexOfClassificationSource: Int = 15
        val _columnIndexOfClassificationConfidence: Int = 16
        val _columnIndexOfPrivacyLevel: Int = 17
        val _columnIndexOfDuplicateState: Int = 18
        val _columnIndexOfIsDuplicate: Int = 19
        val _result: MutableList<CategoryFileRow> = mutableListOf()
        // step() returns false once rows run out, so an empty table set yields an empty list
        // rather than null.
        while (_stmt.step()) {
          val _item: CategoryFileRow
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          // Receipt columns come through a LEFT JOIN, so a file without a receipt gives null here.
          val _tmpReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfReceiptId)) {
            _tmpReceiptId = null
          } else {
            _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          }
          val _tmpReceiptNumber: String?
          if (_stmt.isNull(_columnIndexOfReceiptNumber)) {
            _tmpReceiptNumber = null
          } else {
            _tmpReceiptNumber = _stmt.getText(_columnIndexOfReceiptNumber)
          }
          val _tmpUri: String
          // Uri, display name and kind are typed non-null and read with no null check.
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpKind: MediaKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __roomConverters.toMediaKind(_tmp)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpMaterialType: String
          _tmpMaterialType = _stmt.getText(_columnIndexOfMaterialType)
          val _tmpDocumentType: DocumentType
          val _tmp_1: String
          // COALESCE defaults this to 'UNKNOWN', so a missing document_analysis row still
          // converts.
          _tmp_1 = _stmt.getText(_columnIndexOfDocumentType)
          _tmpDocumentType = __roomConverters.toDocumentType(_tmp_1)
          val _tmpLocalVisualLabels: String
          // An absent analysis row gives an empty string, never null.
          _tmpLocalVisualLabels = _stmt.getText(_columnIndexOfLocalVisualLabels)
          val _tmpContentType: ContentType
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfContentType)
          // The CASE tests the receipt first, then a known analysis content type, then the media
          // kind. A PDF with no analysis row becomes 'DOCUMENT', and a kind outside the listed
          // ones becomes 'UNKNOWN'.
          _tmpContentType = __roomConverters.toContentType(_tmp_2)
          val _tmpBusinessCategoryCode: String
          // Every branch ends in a non-empty default such as 'EXP_UNCATEGORIZED' or
          // 'DOCUMENT_UNCATEGORIZED', unless an explicit categoryCode or an analysis code is set.
          _tmpBusinessCategoryCode = _stmt.getText(_columnIndexOfBusinessCategoryCode)
          val _tmpAmountMinor: Long
          _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
          // Currency can be null even though the amount defaults to 0, for example when no
          // material_attribute row exists for a non-receipt file.
          val _tmpCurrency: String?
          if (_stmt.isNull(_columnIndexOfCurrency)) {
            _tmpCurrency = null
          } else {
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          }
          val _tmpEventDate: Long
          _tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
          val _tmpClassificationSource: ClassificationSource
          val _tmp_3: String
          _tmp_3 = _stmt.getText(_columnIndexOfClassificationSource)
          // Without a stored source, userCorrected = 1 maps to USER and cloudState 'SUCCESS' maps
          // to AI. Anything else maps to LOCAL_RULE, including a missing analysis row, where both
          // tests compare NULL.
          _tmpClassificationSource = __roomConverters.toClassificationSource(_tmp_3)
          val _tmpClassificationConfidence: Int
          // The SQL already clamps this to 0..100, so narrowing to Int loses nothing.
          _tmpClassificationConfidence = _stmt.getLong(_columnIndexOfClassificationConfidence).toInt()
          val _tmpPrivacyLevel: PrivacyLevel
          val _tmp_4: String
          _tmp_4 = _stmt.getText(_columnIndexOfPrivacyLevel)
          // A missing privacyLevel becomes SENSITIVE for ID_DOCUMENT, MEDICAL or LEGAL_DOCUMENT,
          // otherwise NORMAL.
          _tmpPrivacyLevel = __roomConverters.toPrivacyLevel(_tmp_4)
          val _tmpDuplicateState: DuplicateState
          val _tmp_5: String
          _tmp_5 = _stmt.getText(_columnIndexOfDuplicateState)
          // Review states on image_analysis outrank those on file_duplicate. If image_analysis has
          // no duplicate state and file_duplicate says 'KEEP', the result is 'KEEP'.
          _tmpDuplicateState = __roomConverters.toDuplicateState(_tmp_5)
          val _tmpIsDuplicate: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsDuplicate).toInt()
          // The SQL repeats the duplicateState expression and yields 1 only for PENDING_REVIEW,
          // PREFERRED, KEEP or DISCARDED. Every other state, including NOT_CHECKED, gives false.
          _tmpIsDuplicate = _tmp_6 != 0
          // Argument order follows CategoryFileRow's constructor, not the column order:
          // contentType comes before localVisualLabels here although its column index is higher.
          _item = CategoryFileRow(_tmpMediaId,_tmpReceiptId,_tmpReceiptNumber,_tmpUri,_tmpDisplayName,_tmpKind,_tmpSizeBytes,_tmpMaterialType,_tmpDocumentType,_tmpContentType,_tmpLocalVisualLabels,_tmpBusinessCategoryCode,_tmpAmountMinor,_tmpCurrency,_tmpEventDate,_tmpClassificationSource,_tmpClassificationConfidence,_tmpPrivacyLevel,_tmpDuplicateState,_tmpIsDuplicate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because RoomConverters is created inside the class instead of being
     * supplied to it.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
