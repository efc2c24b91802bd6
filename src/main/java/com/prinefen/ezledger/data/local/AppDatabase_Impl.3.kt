/*
 * Builds, opens and checks the app's local SQLite database through Room. A concrete subclass of
 * AppDatabase supplies the open delegate, which creates and drops the entity tables with their
 * indices and foreign keys, turns on foreign-key enforcement each time a connection opens, and
 * compares each live table with an expected TableInfo during validation, stopping at the first
 * mismatch. DAO implementations are built lazily, one per database instance, and handed out by the
 * overriding accessors. The same table names appear in createAllTables, dropAllTables,
 * onValidateSchema, the invalidation tracker and clearAllTables, so adding or renaming a table
 * means changing all five together.
 */
package com.prinefen.ezledger.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import com.prinefen.ezledger.data.local.dao.AccountingMappingDao
import com.prinefen.ezledger.data.local.dao.AccountingMappingDao_Impl
import com.prinefen.ezledger.data.local.dao.AiApplyOutboxDao
import com.prinefen.ezledger.data.local.dao.AiApplyOutboxDao_Impl
import com.prinefen.ezledger.data.local.dao.AnalysisRevisionDao
import com.prinefen.ezledger.data.local.dao.AnalysisRevisionDao_Impl
import com.prinefen.ezledger.data.local.dao.AssociationDao
import com.prinefen.ezledger.data.local.dao.AssociationDao_Impl
import com.prinefen.ezledger.data.local.dao.CategoryDao
import com.prinefen.ezledger.data.local.dao.CategoryDao_Impl
import com.prinefen.ezledger.data.local.dao.ClassificationFeedbackDao
import com.prinefen.ezledger.data.local.dao.ClassificationFeedbackDao_Impl
import com.prinefen.ezledger.data.local.dao.CustomOptionDao
import com.prinefen.ezledger.data.local.dao.CustomOptionDao_Impl
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao_Impl
import com.prinefen.ezledger.data.local.dao.ExpenseAssociationDao
import com.prinefen.ezledger.data.local.dao.ExpenseAssociationDao_Impl
import com.prinefen.ezledger.data.local.dao.FileChangeLogDao
import com.prinefen.ezledger.data.local.dao.FileChangeLogDao_Impl
import com.prinefen.ezledger.data.local.dao.FileDuplicateDao
import com.prinefen.ezledger.data.local.dao.FileDuplicateDao_Impl
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao_Impl
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao_Impl
import com.prinefen.ezledger.data.local.dao.ImportQueueNumberDao
import com.prinefen.ezledger.data.local.dao.ImportQueueNumberDao_Impl
import com.prinefen.ezledger.data.local.dao.JournalDao
import com.prinefen.ezledger.data.local.dao.JournalDao_Impl
import com.prinefen.ezledger.data.local.dao.MaterialAttributeDao
import com.prinefen.ezledger.data.local.dao.MaterialAttributeDao_Impl
import com.prinefen.ezledger.data.local.dao.MediaChangeQueueDao
import com.prinefen.ezledger.data.local.dao.MediaChangeQueueDao_Impl
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.MediaDao_Impl
import com.prinefen.ezledger.data.local.dao.MediaScanCheckpointDao
import com.prinefen.ezledger.data.local.dao.MediaScanCheckpointDao_Impl
import com.prinefen.ezledger.data.local.dao.MonetaryQueueDao
import com.prinefen.ezledger.data.local.dao.MonetaryQueueDao_Impl
import com.prinefen.ezledger.data.local.dao.PipelineStateDao
import com.prinefen.ezledger.data.local.dao.PipelineStateDao_Impl
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao_Impl
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao_Impl
import com.prinefen.ezledger.data.local.dao.RuntimeMetricDao
import com.prinefen.ezledger.data.local.dao.RuntimeMetricDao_Impl
import com.prinefen.ezledger.data.local.dao.ScanSessionDao
import com.prinefen.ezledger.data.local.dao.ScanSessionDao_Impl
import com.prinefen.ezledger.data.local.dao.ServiceDao
import com.prinefen.ezledger.data.local.dao.ServiceDao_Impl
import com.prinefen.ezledger.data.local.dao.TranslationDao
import com.prinefen.ezledger.data.local.dao.TranslationDao_Impl
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao_Impl
import com.prinefen.ezledger.data.local.dao.WorkerRunDao
import com.prinefen.ezledger.data.local.dao.WorkerRunDao_Impl
import kotlin.reflect.KClass

/**
 * Silences warnings about unchecked and impossible casts and about deprecated API use across the
 * whole class. It has no effect at run time.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION"
)
/**
 * Fulfils the database contract of AppDatabase. Each DAO implementation receives this instance as
 * its only constructor argument, so every DAO handed out is bound to this database object and no
 * other. The table definitions live in the delegate built by createOpenDelegate, not in this class
 * body.
 */
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy initializes under synchronization by default, so two threads that call
   * aiApplyOutboxDao() for the first time at once still build a single AiApplyOutboxDao_Impl.
   * Every Lazy field below behaves the same way. Nothing is constructed until its accessor runs,
   * so creating this class does not build any DAO.
   */
  private val _aiApplyOutboxDao: Lazy<AiApplyOutboxDao> = lazy {
    AiApplyOutboxDao_Impl(this)
  }


  private val _mediaDao: Lazy<MediaDao> = lazy {
    MediaDao_Impl(this)
  }


  private val _monetaryQueueDao: Lazy<MonetaryQueueDao> = lazy {
    MonetaryQueueDao_Impl(this)
  }


  private val _importQueueNumberDao: Lazy<ImportQueueNumberDao> = lazy {
    ImportQueueNumberDao_Impl(this)
  }


  private val _receiptDao: Lazy<ReceiptDao> = lazy {
    ReceiptDao_Impl(this)
  }


  private val _associationDao: Lazy<AssociationDao> = lazy {
    AssociationDao_Impl(this)
  }


  private val _expenseAssociationDao: Lazy<ExpenseAssociationDao> = lazy {
    ExpenseAssociationDao_Impl(this)
  }


  private val _processingTaskDao: Lazy<ProcessingTaskDao> = lazy {
    ProcessingTaskDao_Impl(this)
  }


  private val _scanSessionDao: Lazy<ScanSessionDao> = lazy {
    ScanSessionDao_Impl(this)
  }


  private val _customOptionDao: Lazy<CustomOptionDao> = lazy {
    CustomOptionDao_Impl(this)
  }


  private val _imageAnalysisDao: Lazy<ImageAnalysisDao> = lazy {
    ImageAnalysisDao_Impl(this)
  }


  private val _fileDuplicateDao: Lazy<FileDuplicateDao> = lazy {
    FileDuplicateDao_Impl(this)
  }


  private val _translationDao: Lazy<TranslationDao> = lazy {
    TranslationDao_Impl(this)
  }


  private val _fileMetadataDao: Lazy<FileMetadataDao> = lazy {
    FileMetadataDao_Impl(this)
  }


  private val _documentAnalysisDao: Lazy<DocumentAnalysisDao> = lazy {
    DocumentAnalysisDao_Impl(this)
  }


  private val _accountingMappingDao: Lazy<AccountingMappingDao> = lazy {
    AccountingMappingDao_Impl(this)
  }


  private val _classificationFeedbackDao: Lazy<ClassificationFeedbackDao> = lazy {
    ClassificationFeedbackDao_Impl(this)
  }


  private val _categoryDao: Lazy<CategoryDao> = lazy {
    CategoryDao_Impl(this)
  }


  private val _journalDao: Lazy<JournalDao> = lazy {
    JournalDao_Impl(this)
  }


  private val _materialAttributeDao: Lazy<MaterialAttributeDao> = lazy {
    MaterialAttributeDao_Impl(this)
  }


  private val _mediaChangeQueueDao: Lazy<MediaChangeQueueDao> = lazy {
    MediaChangeQueueDao_Impl(this)
  }


  private val _mediaScanCheckpointDao: Lazy<MediaScanCheckpointDao> = lazy {
    MediaScanCheckpointDao_Impl(this)
  }


  private val _analysisRevisionDao: Lazy<AnalysisRevisionDao> = lazy {
    AnalysisRevisionDao_Impl(this)
  }


  private val _serviceDao: Lazy<ServiceDao> = lazy {
    ServiceDao_Impl(this)
  }


  private val _pipelineStateDao: Lazy<PipelineStateDao> = lazy {
    PipelineStateDao_Impl(this)
  }


  private val _runtimeMetricDao: Lazy<RuntimeMetricDao> = lazy {
    RuntimeMetricDao_Impl(this)
  }


  private val _workerRunDao: Lazy<WorkerRunDao> = lazy {
    WorkerRunDao_Impl(this)
  }


  private val _fileChangeLogDao: Lazy<FileChangeLogDao> = lazy {
    FileChangeLogDao_Impl(this)
  }


  /**
   * The last lazily built DAO. Each Lazy field here is paired with one accessor override near the
   * end of the class and one entry in getRequiredTypeConverterClasses, so adding a DAO means
   * adding all three.
   */
  private val _watermarkEvidenceDao: Lazy<WatermarkEvidenceDao> = lazy {
    WatermarkEvidenceDao_Impl(this)
  }

  /**
   * Returns a new anonymous RoomOpenDelegate that holds the schema hooks. The base class runs
   * createAllTables on a file with no schema, the migration hooks and onValidateSchema on an older
   * file, and onOpen when a connection opens. Because a new delegate object is built on each call,
   * the hooks keep no state between calls.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 26 is the schema version, which is compared with the version stored in the file to decide
    // whether to create, migrate or open as is. The first hash identifies this schema and is the
    // same value that createAllTables writes into room_master_table. The second is an alternate
    // identity that the library also accepts when it checks the stored value on open. A schema
    // change needs a new version number and a new identity hash, both here and in the
    // room_master_table insert.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(26, "7c40c242bb3feb0fa20166475ef2b883", "6f2a81b44049d359e3b8f340e2d5f47a") {
      // Called for a database that has no schema yet; it issues every CREATE statement in turn.
      // Each statement uses IF NOT EXISTS, so a second run over a partly built file skips tables
      // and indices that already exist instead of failing. Parent tables such as media_file,
      // receipt, custom_option and service_person are created before the tables that reference
      // them. SQLite would accept the reverse order too, because it checks foreign keys only when
      // rows are written.
      public override fun createAllTables(connection: SQLiteConnection) {
        // media_file is the table that many others point at through its integer id, mostly with ON
        // DELETE CASCADE. Deleting one media_file row therefore removes that file's queue,
        // analysis, metadata, receipt and link rows in the same statement, provided foreign keys
        // are on. Columns declared with DEFAULT may be left out of an INSERT: a row inserted
        // without sourceState reads back as 'ACTIVE', and lastSeenAt, lastSeenScanId,
        // missingSince, missingScanCount and trackedByScan read back as 0.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_file` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identityHash` TEXT NOT NULL, `fileUid` TEXT NOT NULL DEFAULT '', `uri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `kind` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sourceCreatedAt` INTEGER NOT NULL, `discoveredAt` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `relativePath` TEXT NOT NULL, `importSessionId` INTEGER, `candidateState` TEXT NOT NULL, `candidateScore` REAL NOT NULL, `classifierVersion` INTEGER NOT NULL, `ocrState` TEXT NOT NULL, `ocrAccuracy` INTEGER NOT NULL, `manualKindOverride` INTEGER NOT NULL, `isImported` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `sourceStableId` TEXT NOT NULL DEFAULT '', `sourceUri` TEXT NOT NULL DEFAULT '', `lastSeenAt` INTEGER NOT NULL DEFAULT 0, `lastSeenScanId` INTEGER NOT NULL DEFAULT 0, `missingSince` INTEGER NOT NULL DEFAULT 0, `missingScanCount` INTEGER NOT NULL DEFAULT 0, `sourceState` TEXT NOT NULL DEFAULT 'ACTIVE', `trackedByScan` INTEGER NOT NULL DEFAULT 0)")
        // No two rows may share identityHash. An INSERT that repeats a value fails with a
        // constraint error unless the statement carries a conflict clause such as IGNORE or
        // REPLACE, which skips the row or replaces the existing one.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_media_file_identityHash` ON `media_file` (`identityHash`)")
        // fileUid is unique and also has a column default, so at most one row can hold that
        // default value. A second insert that leaves fileUid out conflicts with this index, which
        // means callers have to supply a distinct value for every row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_media_file_fileUid` ON `media_file` (`fileUid`)")
        // A composite index serves lookups on its leading columns. This one helps WHERE kind = ?
        // AND isDeleted = ? and WHERE kind = ? alone, but cannot seek on isDeleted by itself. The
        // three-column index below starts with kind too, so a query on kind alone can seek on
        // either index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_kind_isDeleted` ON `media_file` (`kind`, `isDeleted`)")
        // Puts isImported between kind and isDeleted. A query that fixes all three columns can
        // seek on the whole key; a query that fixes kind and isDeleted but not isImported can seek
        // only on kind with this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_kind_isImported_isDeleted` ON `media_file` (`kind`, `isImported`, `isDeleted`)")
        // Serves filtering by candidateState with isDeleted as the second key column. For example,
        // WHERE candidateState = ? AND isDeleted = 0 seeks directly to the matching rows instead
        // of scanning media_file.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_candidateState_isDeleted` ON `media_file` (`candidateState`, `isDeleted`)")
        // Same shape as the candidateState index, but for ocrState, so lookups of one ocrState
        // among rows that are not deleted avoid a full table scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_ocrState_isDeleted` ON `media_file` (`ocrState`, `isDeleted`)")
        // A single-column index on sourceCreatedAt. It supports range conditions and ordering on
        // that column: rows between two sourceCreatedAt values can come back in index order
        // without a separate sort.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_sourceCreatedAt` ON `media_file` (`sourceCreatedAt`)")
        // importSessionId is nullable and has no foreign key to scan_session. The index speeds up
        // lookups by session, but deleting a session row leaves these values in place, and rows
        // with NULL are also stored in the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_importSessionId` ON `media_file` (`importSessionId`)")
        // sourceStableId is indexed but not unique, so several media_file rows may carry the same
        // value. Deduplication by this column is left to queries, not enforced by the schema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_sourceStableId` ON `media_file` (`sourceStableId`)")
        // Pairs sourceState with missingSince. A query that fixes one state can then run a range
        // condition on missingSince, for instance one state value with missingSince below a
        // cutoff, in a single index seek.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_sourceState_missingSince` ON `media_file` (`sourceState`, `missingSince`)")
        // Supports finding rows by the scan id under which they were last seen, for example every
        // row whose lastSeenScanId differs from the current scan, or equals one given scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_lastSeenScanId` ON `media_file` (`lastSeenScanId`)")
        // Leads with trackedByScan, so it serves queries that first restrict to rows with one
        // trackedByScan value and then narrow by sourceState. A query on sourceState alone cannot
        // seek on this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_trackedByScan_sourceState` ON `media_file` (`trackedByScan`, `sourceState`)")
        // Keyed by mediaId, so a media file appears in this queue at most once, and its row
        // disappears with the media_file row through ON DELETE CASCADE. When an insert leaves
        // source out, it becomes 'AUTO_CLASSIFIER'. Re-adding a file that is already queued
        // conflicts with the primary key unless the statement resolves the conflict.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monetary_queue` (`mediaId` INTEGER NOT NULL, `enteredAt` INTEGER NOT NULL, `source` TEXT NOT NULL DEFAULT 'AUTO_CLASSIFIER', `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes enteredAt so the queue can be read in entry order, or bounded by an entry time,
        // without a sort over the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monetary_queue_enteredAt` ON `monetary_queue` (`enteredAt`)")
        // Supports filtering queued rows by their source text, such as counting or listing only
        // rows whose source matches one value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monetary_queue_source` ON `monetary_queue` (`source`)")
        // queueNumber is AUTOINCREMENT, so numbers only grow and are never handed out twice. With
        // rows 1, 2 and 3, deleting 3 and inserting again yields 4, not 3. That also holds when a
        // row is removed by cascade from media_file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `import_queue_number` (`queueNumber` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `enteredAt` INTEGER NOT NULL, FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Limits each media file to one queue number. A second insert for the same mediaId fails
        // instead of getting a new number, so callers that want a fresh number must delete the old
        // row first.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_import_queue_number_mediaId` ON `import_queue_number` (`mediaId`)")
        // One image_analysis row per media file, keyed by mediaId and removed with it by cascade.
        // visualHash, contentHash and duplicateGroupKey are plain TEXT with non-unique indices, so
        // many rows may share a group key. Grouping is a lookup on equal values, not a constraint.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `image_analysis` (`mediaId` INTEGER NOT NULL, `imageCategory` TEXT NOT NULL, `visualHash` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `duplicateGroupKey` TEXT NOT NULL, `duplicateState` TEXT NOT NULL, `timestampWatermarkLikely` INTEGER NOT NULL, `qualityScore` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Single-column indices on imageCategory, duplicateState, duplicateGroupKey and
        // contentHash each serve equality lookups on their one column. Combining two of them in
        // one WHERE lets SQLite seek on at most one index and filter the other condition row by
        // row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_image_analysis_imageCategory` ON `image_analysis` (`imageCategory`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_image_analysis_duplicateState` ON `image_analysis` (`duplicateState`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_image_analysis_duplicateGroupKey` ON `image_analysis` (`duplicateGroupKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_image_analysis_contentHash` ON `image_analysis` (`contentHash`)")
        // Holds one duplicate-detection row per media file. Both hash columns and the group key
        // are plain TEXT, and updatedAt has no default, so every insert supplies all eight
        // columns. Rows go away with their media_file row by cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `file_duplicate` (`mediaId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `quickHash` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `duplicateGroupKey` TEXT NOT NULL, `duplicateState` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Both hash indices lead with kind, so a lookup has to fix kind before it can seek on a
        // hash. WHERE kind = ? AND quickHash = ? uses this index, while matching a quickHash
        // across all kinds cannot seek on it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_duplicate_kind_quickHash` ON `file_duplicate` (`kind`, `quickHash`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_duplicate_kind_contentHash` ON `file_duplicate` (`kind`, `contentHash`)")
        // Rows in the same duplicate group share duplicateGroupKey. This index fetches one group's
        // members directly, and the duplicateState index below separately serves lookups by state.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_duplicate_duplicateGroupKey` ON `file_duplicate` (`duplicateGroupKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_duplicate_duplicateState` ON `file_duplicate` (`duplicateState`)")
        // Each receipt comes from one media file through sourceMediaId, and the unique index below
        // allows at most one receipt per file. Deleting that file's media_file row cascades to the
        // receipt, which in turn cascades to file_association, expense_association,
        // association_caption and receipt_link_context, and sets receipt links in
        // media_link_context and service_billing_payment to NULL. cardLast4 is TEXT, so a value
        // such as '0042' keeps its leading zeros. taxMinor, subtotalMinor, completedAt and
        // newBadgeClearedAt are the only nullable columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceMediaId` INTEGER NOT NULL, `receiptNumber` TEXT NOT NULL, `receiptDate` INTEGER NOT NULL, `vendor` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `taxMinor` INTEGER, `subtotalMinor` INTEGER, `paymentMethod` TEXT NOT NULL, `cardLast4` TEXT NOT NULL, `invoiceNumber` TEXT NOT NULL, `subject` TEXT NOT NULL, `reviewState` TEXT NOT NULL, `ocrText` TEXT NOT NULL, `ocrAccuracy` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completedAt` INTEGER, `newBadgeClearedAt` INTEGER, FOREIGN KEY(`sourceMediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Makes sourceMediaId unique: a second receipt for the same media file fails to insert, so
        // a re-extraction has to update the existing receipt or delete it first.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_receipt_sourceMediaId` ON `receipt` (`sourceMediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_reviewState` ON `receipt` (`reviewState`)")
        // Indexes receiptDate for date-range listings. receiptDate is NOT NULL with no default, so
        // every receipt has a date value that can be ordered through this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_receiptDate` ON `receipt` (`receiptDate`)")
        // Indexes vendor for equality and range matches on the whole text. A search for a word
        // inside a vendor name cannot use a B-tree index and scans the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_vendor` ON `receipt` (`vendor`)")
        // Links a receipt to a media file with a status, an integer score and a reason. The pair
        // (receiptId, mediaId) is unique, so a file is linked to a given receipt at most once, and
        // deleting either side removes the link. When left out of an insert, relationType,
        // confirmedBy, createdBy and aiReviewStatus start as 'OTHER', 'NONE', 'LOCAL_RULE' and
        // 'NOT_REVIEWED'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `file_association` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `receiptId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `status` TEXT NOT NULL, `score` INTEGER NOT NULL, `reason` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `relationType` TEXT NOT NULL DEFAULT 'OTHER', `confirmedBy` TEXT NOT NULL DEFAULT 'NONE', `createdBy` TEXT NOT NULL DEFAULT 'LOCAL_RULE', `aiReviewStatus` TEXT NOT NULL DEFAULT 'NOT_REVIEWED', FOREIGN KEY(`receiptId`) REFERENCES `receipt`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The unique pair index also starts with receiptId, but this separate index is expected by
        // name in onValidateSchema, so removing it here alone would make validation fail.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_receiptId` ON `file_association` (`receiptId`)")
        // Serves the reverse direction, from a media file to every receipt it is linked to, which
        // the unique pair index cannot seek on because mediaId is its second column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_mediaId` ON `file_association` (`mediaId`)")
        // Enforces one link per receipt and media pair. Re-linking the same file to the same
        // receipt must be an update, or an insert whose conflict clause replaces or ignores the
        // existing row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_file_association_receiptId_mediaId` ON `file_association` (`receiptId`, `mediaId`)")
        // The four single-column indices on status, confirmedBy, createdBy and aiReviewStatus each
        // serve filters on one of those text columns, for example listing links that are still in
        // one aiReviewStatus.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_status` ON `file_association` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_confirmedBy` ON `file_association` (`confirmedBy`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_createdBy` ON `file_association` (`createdBy`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_aiReviewStatus` ON `file_association` (`aiReviewStatus`)")
        // One row per receipt: receiptId is both the primary key and the cascading foreign key, so
        // the row lives exactly as long as its receipt. Every other column is NOT NULL without a
        // default, so an insert must supply all sixteen values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `expense_association` (`receiptId` INTEGER NOT NULL, `associationNumber` TEXT NOT NULL, `purchaseHandler` TEXT NOT NULL, `purchaseAddress` TEXT NOT NULL, `salesHandler` TEXT NOT NULL, `merchant` TEXT NOT NULL, `project` TEXT NOT NULL, `customer` TEXT NOT NULL, `warranty` TEXT NOT NULL, `userDepartment` TEXT NOT NULL, `useAddress` TEXT NOT NULL, `productDetails` TEXT NOT NULL, `paymentCurrency` TEXT NOT NULL, `paymentMethod` TEXT NOT NULL, `remarks` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`receiptId`), FOREIGN KEY(`receiptId`) REFERENCES `receipt`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // receiptId is already the primary key. This unique index over the same column is still
        // part of the expected schema and is checked by name during validation.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_expense_association_receiptId` ON `expense_association` (`receiptId`)")
        // The composite key (receiptId, mediaId) allows one caption per receipt and media pair.
        // The schema does not require a matching file_association row; the two foreign keys only
        // require that the receipt and the media file exist. Deleting either parent deletes the
        // caption.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `association_caption` (`receiptId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `caption` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`receiptId`, `mediaId`), FOREIGN KEY(`receiptId`) REFERENCES `receipt`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Separate indices on each key column let captions be fetched by receipt or by media file.
        // The primary key alone serves only lookups that start with receiptId.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_association_caption_receiptId` ON `association_caption` (`receiptId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_association_caption_mediaId` ON `association_caption` (`mediaId`)")
        // leaseToken comes before id in the column list, but id remains the AUTOINCREMENT primary
        // key; column order does not change the keys. leaseToken and nextAttemptAt take their
        // defaults when an insert leaves them out. lastError has no default, so even a fresh task
        // must be given a value for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `processing_task` (`leaseToken` TEXT NOT NULL DEFAULT '', `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `taskType` TEXT NOT NULL, `state` TEXT NOT NULL, `priority` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `leaseUntil` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL DEFAULT 0, `lastError` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // At most one task per media file and task type. Inserting a second row with mediaId 7 and
        // the same taskType as an existing row with mediaId 7 violates this index. Rows for other
        // task types on the same file are allowed.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_processing_task_mediaId_taskType` ON `processing_task` (`mediaId`, `taskType`)")
        // Serves queries that fix taskType and state and then order or filter by priority, for
        // example picking the next task of one type in one state by priority.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_task_taskType_state_priority` ON `processing_task` (`taskType`, `state`, `priority`)")
        // Serves queries that fix taskType and state, then range over nextAttemptAt, with priority
        // as the last key column. Such a query can seek to rows whose nextAttemptAt is at or below
        // a given value, already ordered by that column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_task_taskType_state_nextAttemptAt_priority` ON `processing_task` (`taskType`, `state`, `nextAttemptAt`, `priority`)")
        // Supports range lookups on leaseUntil across all task types, for example finding rows
        // whose leaseUntil is earlier than a given time value, without scanning every task.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_task_leaseUntil` ON `processing_task` (`leaseUntil`)")
        // finishedAt is the only nullable column, so a session row can exist before it has an end
        // time. sessionType defaults to 'SCAN' and importedCount to 0. discoveredCount,
        // insertedCount, status and error have no default and must be given on insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER, `sessionType` TEXT NOT NULL DEFAULT 'SCAN', `discoveredCount` INTEGER NOT NULL, `insertedCount` INTEGER NOT NULL, `importedCount` INTEGER NOT NULL DEFAULT 0, `status` TEXT NOT NULL, `error` TEXT NOT NULL)")
        // Indexes startedAt so sessions can be listed newest first or within a time range.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_scan_session_startedAt` ON `scan_session` (`startedAt`)")
        // Options are unique per (optionType, value): the same value may exist under two option
        // types, but not twice under one. Several tables point here with ON DELETE SET NULL, so
        // deleting an option clears those references instead of deleting the referring rows.
        // directory_metadata is the exception; its row is deleted together with its option by
        // cascade.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_option` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `optionType` TEXT NOT NULL, `value` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        // Makes (optionType, value) unique. Adding an option that already exists fails unless the
        // insert ignores or replaces on conflict, and a REPLACE deletes the old row first, which
        // fires the delete actions on its referrers.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_custom_option_optionType_value` ON `custom_option` (`optionType`, `value`)")
        // A translation is unique per namespace, businessCode and languageCode, so writing a
        // second display name for the same three values conflicts with the index below.
        // displayName and description are NOT NULL without defaults, so an entry always carries
        // both.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `translation_entry` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `namespace` TEXT NOT NULL, `businessCode` TEXT NOT NULL, `languageCode` TEXT NOT NULL, `displayName` TEXT NOT NULL, `description` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_translation_entry_namespace_businessCode_languageCode` ON `translation_entry` (`namespace`, `businessCode`, `languageCode`)")
        // Serves lookups of a single language across all namespaces. The three-column unique index
        // cannot seek on languageCode because it is that index's last column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_translation_entry_languageCode` ON `translation_entry` (`languageCode`)")
        // One row per media file. exifLatitude and exifLongitude are nullable REAL, so a missing
        // position is stored as NULL rather than a chosen number, while exifTakenAt is NOT NULL
        // with no default and must always be given. captureTimeSource defaults to 'UNKNOWN' and
        // geoSource to 'NONE'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `file_metadata` (`mediaId` INTEGER NOT NULL, `extension` TEXT NOT NULL, `detectedMimeType` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `exifTakenAt` INTEGER NOT NULL, `exifLatitude` REAL, `exifLongitude` REAL, `exifMake` TEXT NOT NULL, `exifModel` TEXT NOT NULL, `captureTimeSource` TEXT NOT NULL DEFAULT 'UNKNOWN', `geoSource` TEXT NOT NULL DEFAULT 'NONE', `pageCount` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_metadata_extension` ON `file_metadata` (`extension`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_metadata_detectedMimeType` ON `file_metadata` (`detectedMimeType`)")
        // sha256 is indexed but not unique, so two media rows with equal content hashes are both
        // allowed. Finding them is an equality lookup on this index, not a constraint violation.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_metadata_sha256` ON `file_metadata` (`sha256`)")
        // Supports ordering and range filters on modifiedAt, for example rows modified after a
        // given time value, without sorting the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_metadata_modifiedAt` ON `file_metadata` (`modifiedAt`)")
        // The widest table, with one row per media file. Many columns have DEFAULT clauses, so an
        // insert can name only the columns without one (parseState, documentType, confidence,
        // extractedText, userCategoryCode, canonicalAccountCode, the three per-software account
        // columns, needsManual, manualReasonMask, parserVersion, userCorrected and updatedAt) and
        // the rest take their defaults, for example cloudState 'NOT_REQUESTED' and privacyLevel
        // 'NORMAL'. manualReasonMask and userAiLockMask are plain INTEGER columns; the schema
        // gives their values no meaning.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `document_analysis` (`mediaId` INTEGER NOT NULL, `parseState` TEXT NOT NULL, `documentType` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `extractedText` TEXT NOT NULL, `localVisualLabels` TEXT NOT NULL DEFAULT '', `userCategoryCode` TEXT NOT NULL, `canonicalAccountCode` TEXT NOT NULL, `quickBooksAccount` TEXT NOT NULL, `xeroAccount` TEXT NOT NULL, `zohoBooksAccount` TEXT NOT NULL, `needsManual` INTEGER NOT NULL, `manualReasonMask` INTEGER NOT NULL, `parserVersion` INTEGER NOT NULL, `userCorrected` INTEGER NOT NULL, `userAiLockMask` INTEGER NOT NULL DEFAULT 0, `cloudState` TEXT NOT NULL DEFAULT 'NOT_REQUESTED', `cloudModel` TEXT NOT NULL DEFAULT '', `cloudConfidence` INTEGER NOT NULL DEFAULT 0, `cloudRequestUid` TEXT NOT NULL DEFAULT '', `aiResultVersion` INTEGER NOT NULL DEFAULT 0, `aiProcessedAt` INTEGER NOT NULL DEFAULT 0, `aiError` TEXT NOT NULL DEFAULT '', `aiAssociationReviewState` TEXT NOT NULL DEFAULT 'NOT_REVIEWED', `contentType` TEXT NOT NULL DEFAULT 'UNKNOWN', `businessCategoryCode` TEXT NOT NULL DEFAULT '', `relationType` TEXT NOT NULL DEFAULT '', `classificationSource` TEXT NOT NULL DEFAULT 'LOCAL_RULE', `classificationConfidence` INTEGER NOT NULL DEFAULT 0, `userConfirmed` INTEGER NOT NULL DEFAULT 0, `manualReviewResolvedBy` TEXT NOT NULL DEFAULT '', `manualReviewResolvedAt` INTEGER NOT NULL DEFAULT 0, `privacyLevel` TEXT NOT NULL DEFAULT 'NORMAL', `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Nine single-column indices follow, one per CREATE INDEX. Each helps a filter on its own
        // column only; a query combining, say, parseState and needsManual can seek on one of them
        // and must check the other condition row by row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_parseState` ON `document_analysis` (`parseState`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_documentType` ON `document_analysis` (`documentType`)")
        // needsManual is an INTEGER column indexed by itself, so listing the rows that need manual
        // handling seeks to them directly instead of scanning every analysis row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_needsManual` ON `document_analysis` (`needsManual`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_userCategoryCode` ON `document_analysis` (`userCategoryCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_canonicalAccountCode` ON `document_analysis` (`canonicalAccountCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_cloudState` ON `document_analysis` (`cloudState`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_contentType` ON `document_analysis` (`contentType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_businessCategoryCode` ON `document_analysis` (`businessCategoryCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_document_analysis_privacyLevel` ON `document_analysis` (`privacyLevel`)")
        // The composite primary key (userCategoryCode, software) allows one mapping per user
        // category per software value. No foreign key ties userCategoryCode to document_analysis,
        // so mappings exist whether or not any file uses that category. isCustom is an INTEGER
        // column with no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `accounting_mapping` (`userCategoryCode` TEXT NOT NULL, `canonicalAccountCode` TEXT NOT NULL, `software` TEXT NOT NULL, `externalAccountId` TEXT NOT NULL, `externalAccountName` TEXT NOT NULL, `isCustom` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`userCategoryCode`, `software`))")
        // Supports finding every mapping for one canonicalAccountCode, across categories and
        // software values.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_accounting_mapping_canonicalAccountCode` ON `accounting_mapping` (`canonicalAccountCode`)")
        // The primary key can seek on software only after userCategoryCode, so this index serves
        // listing all mappings for one software value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_accounting_mapping_software` ON `accounting_mapping` (`software`)")
        // Holds any number of rows per media file, each with an AUTOINCREMENT id. Every row stores
        // old and new document types and category codes and is deleted with its media file.
        // syncedAt is NOT NULL with no default, so a row that has not been synced still needs a
        // value chosen by the caller.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `classification_feedback` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `oldDocumentType` TEXT NOT NULL, `newDocumentType` TEXT NOT NULL, `oldCategoryCode` TEXT NOT NULL, `newCategoryCode` TEXT NOT NULL, `source` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `syncedAt` INTEGER NOT NULL, FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indices on mediaId and createdAt serve fetching one file's feedback history and scanning
        // feedback by time. Neither is unique, so repeated feedback for one file is kept.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_classification_feedback_mediaId` ON `classification_feedback` (`mediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_classification_feedback_createdAt` ON `classification_feedback` (`createdAt`)")
        // Extends a custom_option row: optionId is both the primary key and a CASCADE foreign key,
        // so an option has at most one metadata row and loses it when the option is deleted.
        // optionType repeats a custom_option column, and no constraint keeps the two values equal.
        // startDate and endDate default to 0 and advisor to its column default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `directory_metadata` (`optionId` INTEGER NOT NULL, `optionType` TEXT NOT NULL, `recordUid` TEXT NOT NULL, `startDate` INTEGER NOT NULL DEFAULT 0, `endDate` INTEGER NOT NULL DEFAULT 0, `advisor` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`optionId`), FOREIGN KEY(`optionId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_directory_metadata_optionType` ON `directory_metadata` (`optionType`)")
        // recordUid is unique and has no default, so every directory_metadata insert has to carry
        // a recordUid that no other row already uses.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_directory_metadata_recordUid` ON `directory_metadata` (`recordUid`)")
        // Indices on startDate and updatedAt support range listings over those columns. endDate
        // has no index, so a filter on endDate alone scans the table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_directory_metadata_startDate` ON `directory_metadata` (`startDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_directory_metadata_updatedAt` ON `directory_metadata` (`updatedAt`)")
        // journalUid is unique, and so is the pair (journalType, journalDate): two journals of one
        // type cannot share a journalDate value, though two different types can. Because
        // journalDate is an INTEGER, whether two moments on the same day collide depends on how
        // callers normalise it before inserting.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `journalUid` TEXT NOT NULL, `journalType` TEXT NOT NULL, `journalDate` INTEGER NOT NULL, `title` TEXT NOT NULL, `participants` TEXT NOT NULL DEFAULT '', `weatherLocation` TEXT NOT NULL DEFAULT '', `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_journal_record_journalUid` ON `journal_record` (`journalUid`)")
        // Enforces one journal per type and journalDate. Creating a journal for an existing type
        // and date fails, so the caller has to look up and reuse the existing row.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_journal_record_journalType_journalDate` ON `journal_record` (`journalType`, `journalDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_journal_record_updatedAt` ON `journal_record` (`updatedAt`)")
        // Events carry a unique eventUid and nullable latitude and longitude. Most descriptive
        // columns default to a fixed text such as 'NONE', 'UNKNOWN' or 'AUTO', and eventAt and
        // confirmedDate default to 0. A minimal insert therefore needs only eventUid,
        // activityContent, eventDate, createdAt and updatedAt.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `event_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventUid` TEXT NOT NULL, `activityContent` TEXT NOT NULL, `eventDate` INTEGER NOT NULL, `confirmedDate` INTEGER NOT NULL DEFAULT 0, `location` TEXT NOT NULL DEFAULT '', `latitude` REAL, `longitude` REAL, `source` TEXT NOT NULL DEFAULT 'AUTO', `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `eventAt` INTEGER NOT NULL DEFAULT 0, `eventLocalDate` TEXT NOT NULL DEFAULT '', `eventTimeSource` TEXT NOT NULL DEFAULT 'UNKNOWN', `geoCity` TEXT NOT NULL DEFAULT '', `geoAddress` TEXT NOT NULL DEFAULT '', `ocrAddress` TEXT NOT NULL DEFAULT '', `locationSource` TEXT NOT NULL DEFAULT 'NONE', `locationSemantic` TEXT NOT NULL DEFAULT 'NONE')")
        // eventUid is unique, so an event created twice with the same uid conflicts here. The
        // indices on eventDate and updatedAt are plain range indices.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_event_record_eventUid` ON `event_record` (`eventUid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_record_eventDate` ON `event_record` (`eventDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_event_record_updatedAt` ON `event_record` (`updatedAt`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt_link_context` (`receiptId` INTEGER NOT NULL, `projectId` INTEGER, `customerId` INTEGER, `eventId` INTEGER, `journalId` INTEGER, `activityContent` TEXT NOT NULL DEFAULT '', `journalType` TEXT NOT NULL DEFAULT 'FAMILY', `confirmedDate` INTEGER NOT NULL DEFAULT 0, `source` TEXT NOT NULL DEFAULT 'AUTO', `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`receiptId`), FOREIGN KEY(`receiptId`) REFERENCES `receipt`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`projectId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`customerId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`eventId`) REFERENCES `event_record`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`journalId`) REFERENCES `journal_record`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Each optional link column gets its own index. Besides serving lookups such as all
        // receipts for one project, an index on the child column lets SQLite find the referring
        // rows quickly when a parent row is deleted and SET NULL has to run.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_link_context_projectId` ON `receipt_link_context` (`projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_link_context_customerId` ON `receipt_link_context` (`customerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_link_context_eventId` ON `receipt_link_context` (`eventId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_link_context_journalId` ON `receipt_link_context` (`journalId`)")
        // Indexes confirmedDate, which defaults to 0, so rows that never had a date set share one
        // key value in this index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_link_context_confirmedDate` ON `receipt_link_context` (`confirmedDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_link_context_updatedAt` ON `receipt_link_context` (`updatedAt`)")
        // The same shape as receipt_link_context, but keyed by mediaId and with an extra nullable
        // sourceReceiptId. Deleting that receipt sets sourceReceiptId to NULL and keeps the row;
        // deleting the media file removes the row. relationType defaults to 'JOURNAL_ATTACHMENT'
        // and journalType to 'FAMILY'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_link_context` (`mediaId` INTEGER NOT NULL, `sourceReceiptId` INTEGER, `projectId` INTEGER, `customerId` INTEGER, `eventId` INTEGER, `journalId` INTEGER, `activityContent` TEXT NOT NULL DEFAULT '', `journalType` TEXT NOT NULL DEFAULT 'FAMILY', `confirmedDate` INTEGER NOT NULL DEFAULT 0, `relationType` TEXT NOT NULL DEFAULT 'JOURNAL_ATTACHMENT', `source` TEXT NOT NULL DEFAULT 'AUTO', `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`sourceReceiptId`) REFERENCES `receipt`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`projectId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`customerId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`eventId`) REFERENCES `event_record`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`journalId`) REFERENCES `journal_record`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // sourceReceiptId is indexed so that deleting a receipt can find the media contexts that
        // need SET NULL, and so that the media linked from one receipt can be listed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_sourceReceiptId` ON `media_link_context` (`sourceReceiptId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_projectId` ON `media_link_context` (`projectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_customerId` ON `media_link_context` (`customerId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_eventId` ON `media_link_context` (`eventId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_journalId` ON `media_link_context` (`journalId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_confirmedDate` ON `media_link_context` (`confirmedDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_link_context_updatedAt` ON `media_link_context` (`updatedAt`)")
        // Per-file attribute overrides. Every column except mediaId and updatedAt has a default,
        // either a text default or 0, so a row can be created by supplying just those two columns
        // and filled in later. amountMinor is an INTEGER, so amounts are stored as whole numbers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `material_attribute` (`mediaId` INTEGER NOT NULL, `materialTypeOverride` TEXT NOT NULL DEFAULT '', `amountMinor` INTEGER NOT NULL DEFAULT 0, `currency` TEXT NOT NULL DEFAULT '', `categoryCode` TEXT NOT NULL DEFAULT '', `project` TEXT NOT NULL DEFAULT '', `seller` TEXT NOT NULL DEFAULT '', `payee` TEXT NOT NULL DEFAULT '', `contacts` TEXT NOT NULL DEFAULT '', `documentDate` INTEGER NOT NULL DEFAULT 0, `fileNameOverride` TEXT NOT NULL DEFAULT '', `note` TEXT NOT NULL DEFAULT '', `manualReviewedAt` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_attribute_materialTypeOverride` ON `material_attribute` (`materialTypeOverride`)")
        // Single-column indices on materialTypeOverride, categoryCode, seller, documentDate and
        // updatedAt. Rows that never set a value share the column default, which therefore forms
        // one large key group in each of these indices.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_attribute_categoryCode` ON `material_attribute` (`categoryCode`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_attribute_seller` ON `material_attribute` (`seller`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_attribute_documentDate` ON `material_attribute` (`documentDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_material_attribute_updatedAt` ON `material_attribute` (`updatedAt`)")
        // A queue keyed by a unique sourceUri rather than a media id, with no foreign key, so
        // entries can exist for URIs that have no media_file row. A second observation of the same
        // URI conflicts with the unique index and must be written as an update or as an insert
        // with a conflict clause. leaseToken defaults when an insert leaves it out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_change_queue` (`leaseToken` TEXT NOT NULL DEFAULT '', `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceUri` TEXT NOT NULL, `observedAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `leaseUntil` INTEGER NOT NULL, `lastError` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_media_change_queue_sourceUri` ON `media_change_queue` (`sourceUri`)")
        // Serves fetching entries in one state in observedAt order, for example the oldest entries
        // in one state first.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_change_queue_state_observedAt` ON `media_change_queue` (`state`, `observedAt`)")
        // Indexes leaseUntil so that entries whose lease time lies before a given value can be
        // found without scanning the whole queue.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_change_queue_leaseUntil` ON `media_change_queue` (`leaseUntil`)")
        // The primary key (generationId, collectionName) allows one checkpoint per collection in
        // each scan generation. Every column is NOT NULL with no default, so each write sets all
        // of them. completed and querySucceeded are INTEGER columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `media_scan_checkpoint` (`generationId` INTEGER NOT NULL, `collectionName` TEXT NOT NULL, `lastMediaStoreId` INTEGER NOT NULL, `lastSourceKey` TEXT NOT NULL, `processedCount` INTEGER NOT NULL, `matchedCount` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `querySucceeded` INTEGER NOT NULL, `error` TEXT NOT NULL, PRIMARY KEY(`generationId`, `collectionName`))")
        // Leads with generationId, then completed, so the checkpoints of one generation that are
        // not yet completed can be found with a single seek.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_scan_checkpoint_generationId_completed` ON `media_scan_checkpoint` (`generationId`, `completed`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_scan_checkpoint_updatedAt` ON `media_scan_checkpoint` (`updatedAt`)")
        // Holds many revisions per media file, each with an AUTOINCREMENT id and a generation
        // value. proposedFieldsJson is plain TEXT, so SQLite does not check that it holds valid
        // JSON. committedAt is NOT NULL with no default, so a revision that has not been committed
        // still needs a value from the caller.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `analysis_revision` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `generation` INTEGER NOT NULL, `stage` TEXT NOT NULL, `sourceFingerprint` TEXT NOT NULL, `proposedDocumentType` TEXT NOT NULL, `proposedFieldsJson` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `committedAt` INTEGER NOT NULL, `error` TEXT NOT NULL, FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Serves per-file lookups that fix mediaId and stage and then filter by status, for
        // example the revisions of one stage for one file that are in a given status.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_revision_mediaId_stage_status` ON `analysis_revision` (`mediaId`, `stage`, `status`)")
        // Leads with status, then createdAt, so revisions in one status can be read in creation
        // order across all files.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_revision_status_createdAt` ON `analysis_revision` (`status`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_analysis_revision_generation` ON `analysis_revision` (`generation`)")
        // contactOptionId is optional and is set to NULL if its custom option is deleted. A person
        // cannot be deleted while service_day_record, service_evidence_link, payment_request or
        // monthly_report_snapshot rows reference it, because those keys are ON DELETE RESTRICT.
        // compensation_rule rows, by contrast, are deleted along with the person.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_person` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `displayName` TEXT NOT NULL, `contactOptionId` INTEGER, `externalContactRef` TEXT NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`contactOptionId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Indices on contactOptionId, active and displayName serve the SET NULL lookup when an
        // option is deleted, filtering by the active flag, and name-ordered listing.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_person_contactOptionId` ON `service_person` (`contactOptionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_person_active` ON `service_person` (`active`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_person_displayName` ON `service_person` (`displayName`)")
        // customerOptionId and contactOptionId are both nullable and set to NULL when their option
        // is deleted. service_day_record blocks deleting an object it references, while
        // compensation_rule, payment_request and monthly_report_snapshot only lose their
        // serviceObjectId.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_object` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `objectType` TEXT NOT NULL, `displayName` TEXT NOT NULL, `customerOptionId` INTEGER, `contactOptionId` INTEGER, `externalRef` TEXT NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`customerOptionId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`contactOptionId`) REFERENCES `custom_option`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_object_customerOptionId` ON `service_object` (`customerOptionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_object_contactOptionId` ON `service_object` (`contactOptionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_object_objectType` ON `service_object` (`objectType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_object_active` ON `service_object` (`active`)")
        // Nothing makes the triple (servicePersonId, serviceObjectId, serviceDate) unique, since
        // both date indices are non-unique. Deleting a day record cascades to its service_segment,
        // service_evidence_link, service_billing_payment and payment_request_record rows. Both
        // parent keys are RESTRICT, and serviceObjectId is NOT NULL here, unlike the optional
        // object link in the other service tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_day_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `servicePersonId` INTEGER NOT NULL, `serviceObjectId` INTEGER NOT NULL, `serviceDate` INTEGER NOT NULL, `totalDurationMinutes` INTEGER NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`servicePersonId`) REFERENCES `service_person`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`serviceObjectId`) REFERENCES `service_object`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
        // The two composite indices serve one person's records and one object's records ordered or
        // bounded by serviceDate, for example a person's days within one period.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_day_record_servicePersonId_serviceDate` ON `service_day_record` (`servicePersonId`, `serviceDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_day_record_serviceObjectId_serviceDate` ON `service_day_record` (`serviceObjectId`, `serviceDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_day_record_serviceDate` ON `service_day_record` (`serviceDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_day_record_status` ON `service_day_record` (`status`)")
        // Segments belong to one day record and are deleted with it. durationMinutes is stored
        // rather than computed, so nothing in the schema keeps it equal to endedAt minus
        // startedAt. Deleting a segment sets service_evidence_link.service_segment_id to NULL
        // instead of deleting the link.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_segment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serviceRecordId` INTEGER NOT NULL, `startedAt` INTEGER NOT NULL, `endedAt` INTEGER NOT NULL, `serviceLocation` TEXT NOT NULL, `latitude` REAL, `longitude` REAL, `durationMinutes` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`serviceRecordId`) REFERENCES `service_day_record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Serves listing one day record's segments in startedAt order, which is the common path
        // from a record to its segments.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_segment_serviceRecordId_startedAt` ON `service_segment` (`serviceRecordId`, `startedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_segment_startedAt` ON `service_segment` (`startedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_segment_status` ON `service_segment` (`status`)")
        // Uses snake_case column names, unlike the other entity tables, and Room maps them to
        // entity fields by these exact names, so a rename has to change the CREATE statement and
        // the validation block together. Deleting the media file or the day record removes the
        // link, deleting the segment clears service_segment_id, and the person key blocks deleting
        // a referenced person.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_evidence_link` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `is_service_photo` INTEGER NOT NULL, `service_person_id` INTEGER NOT NULL, `service_record_id` INTEGER NOT NULL, `service_segment_id` INTEGER, `service_date` INTEGER NOT NULL, `service_location` TEXT NOT NULL, `service_relation_type` TEXT NOT NULL, `ai_confidence` INTEGER NOT NULL, `ai_decision` TEXT NOT NULL, `user_confirmed` INTEGER NOT NULL, `source_type` TEXT NOT NULL, `linked_at` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`service_person_id`) REFERENCES `service_person`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`service_record_id`) REFERENCES `service_day_record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`service_segment_id`) REFERENCES `service_segment`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Each foreign-key column has its own index, so a parent delete can find the links it must
        // cascade, clear or refuse. The mediaId index also serves listing the service links of one
        // photo.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_evidence_link_mediaId` ON `service_evidence_link` (`mediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_evidence_link_service_person_id` ON `service_evidence_link` (`service_person_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_evidence_link_service_record_id` ON `service_evidence_link` (`service_record_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_evidence_link_service_segment_id` ON `service_evidence_link` (`service_segment_id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_evidence_link_service_date` ON `service_evidence_link` (`service_date`)")
        // Uniqueness is over (service_record_id, mediaId, service_segment_id). SQLite treats NULLs
        // as distinct in a unique index, so two rows with record 3, media 9 and service_segment_id
        // NULL both satisfy it; only rows with the same non-null segment id conflict.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_service_evidence_link_service_record_id_mediaId_service_segment_id` ON `service_evidence_link` (`service_record_id`, `mediaId`, `service_segment_id`)")
        // Leads with user_confirmed, then ai_decision, so rows in one confirmation state with one
        // decision text can be listed in one seek.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_evidence_link_user_confirmed_ai_decision` ON `service_evidence_link` (`user_confirmed`, `ai_decision`)")
        // Rules are tied to a person and are deleted with that person; the optional object link is
        // cleared when the object is deleted. effectiveFrom and effectiveTo are NOT NULL with no
        // default. The schema does not stop two rules for one person from having overlapping
        // ranges.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `compensation_rule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `servicePersonId` INTEGER NOT NULL, `serviceObjectId` INTEGER, `ruleType` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `shiftMinutes` INTEGER NOT NULL, `effectiveFrom` INTEGER NOT NULL, `effectiveTo` INTEGER NOT NULL, `active` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`servicePersonId`) REFERENCES `service_person`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`serviceObjectId`) REFERENCES `service_object`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Serves a person's rules ordered or bounded by effectiveFrom, for example the rules whose
        // effectiveFrom is at or before a given date value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_compensation_rule_servicePersonId_effectiveFrom` ON `compensation_rule` (`servicePersonId`, `effectiveFrom`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_compensation_rule_serviceObjectId` ON `compensation_rule` (`serviceObjectId`)")
        // Leads with ruleType, then active, so the active rules of one type can be listed
        // directly.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_compensation_rule_ruleType_active` ON `compensation_rule` (`ruleType`, `active`)")
        // Billing lines hang off a day record and are deleted with it. receiptId and billMediaId
        // are optional and become NULL when the receipt or media file is deleted, so a payment row
        // outlives its evidence. billedAmountMinor and paidAmountMinor are separate INTEGER
        // columns, and nothing in the schema relates the two values.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `service_billing_payment` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `serviceRecordId` INTEGER NOT NULL, `receiptId` INTEGER, `billMediaId` INTEGER, `billedAmountMinor` INTEGER NOT NULL, `paidAmountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `billingStatus` TEXT NOT NULL, `paymentStatus` TEXT NOT NULL, `dueDate` INTEGER NOT NULL, `paidAt` INTEGER NOT NULL, `transactionRef` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`serviceRecordId`) REFERENCES `service_day_record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`receiptId`) REFERENCES `receipt`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`billMediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // One index per foreign-key column, so each parent delete can find the billing rows it
        // cascades or clears. The status indices below serve filtering by paymentStatus or
        // billingStatus.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_billing_payment_serviceRecordId` ON `service_billing_payment` (`serviceRecordId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_billing_payment_receiptId` ON `service_billing_payment` (`receiptId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_billing_payment_billMediaId` ON `service_billing_payment` (`billMediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_billing_payment_paymentStatus` ON `service_billing_payment` (`paymentStatus`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_service_billing_payment_billingStatus` ON `service_billing_payment` (`billingStatus`)")
        // A request covers one person and one period (periodStart to periodEnd) and optionally one
        // object. submittedAt, approvedAt and paidAt are NOT NULL with no default, so every insert
        // supplies them, even before those steps have happened. The person key is RESTRICT, so a
        // person with requests cannot be deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payment_request` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `servicePersonId` INTEGER NOT NULL, `serviceObjectId` INTEGER, `periodStart` INTEGER NOT NULL, `periodEnd` INTEGER NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `status` TEXT NOT NULL, `submittedAt` INTEGER NOT NULL, `approvedAt` INTEGER NOT NULL, `paidAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`servicePersonId`) REFERENCES `service_person`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`serviceObjectId`) REFERENCES `service_object`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Serves one person's requests ordered or bounded by periodStart. Nothing makes a person
        // and period unique, so overlapping requests are allowed.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_request_servicePersonId_periodStart` ON `payment_request` (`servicePersonId`, `periodStart`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_request_serviceObjectId` ON `payment_request` (`serviceObjectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_request_status` ON `payment_request` (`status`)")
        // A join table between payment requests and day records, keyed by (paymentRequestId,
        // serviceRecordId). A day record is listed at most once per request but may appear in
        // several requests. Deleting either parent removes the join row, and amountMinor records
        // an amount per pairing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payment_request_record` (`paymentRequestId` INTEGER NOT NULL, `serviceRecordId` INTEGER NOT NULL, `amountMinor` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, PRIMARY KEY(`paymentRequestId`, `serviceRecordId`), FOREIGN KEY(`paymentRequestId`) REFERENCES `payment_request`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`serviceRecordId`) REFERENCES `service_day_record`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // The primary key leads with paymentRequestId, so this index covers lookups from the
        // day-record side, such as which requests include record 12.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payment_request_record_serviceRecordId` ON `payment_request_record` (`serviceRecordId`)")
        // Snapshots are unique per (servicePersonId, periodStart, snapshotVersion), so storing a
        // second snapshot for person 4 with the same periodStart needs a different
        // snapshotVersion, for example 2 after 1. paymentRequestId, serviceObjectId and
        // exportMediaId are optional and are cleared when their targets are deleted. The person
        // key blocks deleting a person who has snapshots.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `monthly_report_snapshot` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `servicePersonId` INTEGER NOT NULL, `serviceObjectId` INTEGER, `paymentRequestId` INTEGER, `periodStart` INTEGER NOT NULL, `periodEnd` INTEGER NOT NULL, `totalDurationMinutes` INTEGER NOT NULL, `serviceAmountMinor` INTEGER NOT NULL, `billedAmountMinor` INTEGER NOT NULL, `paidAmountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `snapshotVersion` INTEGER NOT NULL, `status` TEXT NOT NULL, `exportMediaId` INTEGER, `confirmedAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, FOREIGN KEY(`servicePersonId`) REFERENCES `service_person`(`id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`serviceObjectId`) REFERENCES `service_object`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`paymentRequestId`) REFERENCES `payment_request`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`exportMediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL )")
        // Enforces the version rule above. An insert that repeats person, periodStart and
        // snapshotVersion fails, so callers must read the highest existing version before adding a
        // new snapshot.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_monthly_report_snapshot_servicePersonId_periodStart_snapshotVersion` ON `monthly_report_snapshot` (`servicePersonId`, `periodStart`, `snapshotVersion`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monthly_report_snapshot_serviceObjectId` ON `monthly_report_snapshot` (`serviceObjectId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monthly_report_snapshot_paymentRequestId` ON `monthly_report_snapshot` (`paymentRequestId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monthly_report_snapshot_exportMediaId` ON `monthly_report_snapshot` (`exportMediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_monthly_report_snapshot_status` ON `monthly_report_snapshot` (`status`)")
        // One row per media file, deleted with it. Every column except mediaId has a default, and
        // latitude and longitude are nullable, so inserting only mediaId yields stage
        // 'DISCOVERED', the type columns 'UNKNOWN', classificationConfidence and updatedAt 0, and
        // the remaining text columns at their defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pipeline_state` (`mediaId` INTEGER NOT NULL, `sourceType` TEXT NOT NULL DEFAULT 'UNKNOWN', `semanticType` TEXT NOT NULL DEFAULT 'UNKNOWN', `embeddedDocumentType` TEXT NOT NULL DEFAULT 'UNKNOWN', `stage` TEXT NOT NULL DEFAULT 'DISCOVERED', `stageReason` TEXT NOT NULL DEFAULT '', `sourceDate` INTEGER NOT NULL DEFAULT 0, `sourceDateSource` TEXT NOT NULL DEFAULT 'UNKNOWN', `latitude` REAL, `longitude` REAL, `geoCity` TEXT NOT NULL DEFAULT '', `geoAddress` TEXT NOT NULL DEFAULT '', `ocrAddress` TEXT NOT NULL DEFAULT '', `locationSource` TEXT NOT NULL DEFAULT 'NONE', `locationSemantic` TEXT NOT NULL DEFAULT 'NONE', `eventLocalDate` TEXT NOT NULL DEFAULT '', `classificationReason` TEXT NOT NULL DEFAULT '', `classificationConfidence` INTEGER NOT NULL DEFAULT 0, `updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`mediaId`), FOREIGN KEY(`mediaId`) REFERENCES `media_file`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Single-column indices on sourceType, semanticType, stage, locationSource, eventLocalDate
        // and updatedAt. Each serves a filter or range on one column; a query over two of them
        // seeks on one and filters the other row by row.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_state_sourceType` ON `pipeline_state` (`sourceType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_state_semanticType` ON `pipeline_state` (`semanticType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_state_stage` ON `pipeline_state` (`stage`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_state_locationSource` ON `pipeline_state` (`locationSource`)")
        // eventLocalDate is TEXT, so range queries through this index compare strings. Values
        // order correctly only if callers write them in a fixed-width, most-significant-first
        // form.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_state_eventLocalDate` ON `pipeline_state` (`eventLocalDate`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pipeline_state_updatedAt` ON `pipeline_state` (`updatedAt`)")
        // The three-part primary key (bucketStart, metricKey, dimension) gives one aggregate row
        // per time bucket, metric and dimension. count, durationTotalMs, durationMaxMs, lastValue
        // and updatedAt all have defaults, so an insert may name only the key columns.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `runtime_metric_bucket` (`bucketStart` INTEGER NOT NULL, `metricKey` TEXT NOT NULL, `dimension` TEXT NOT NULL, `count` INTEGER NOT NULL DEFAULT 0, `durationTotalMs` INTEGER NOT NULL DEFAULT 0, `durationMaxMs` INTEGER NOT NULL DEFAULT 0, `lastValue` TEXT NOT NULL DEFAULT '', `updatedAt` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`bucketStart`, `metricKey`, `dimension`))")
        // Indexes updatedAt so rows can be pruned or read by last update time without scanning all
        // buckets.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_runtime_metric_bucket_updatedAt` ON `runtime_metric_bucket` (`updatedAt`)")
        // The primary key leads with bucketStart, so reading one metric across a range of buckets
        // needs this index, which puts metricKey first and bucketStart second.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_runtime_metric_bucket_metricKey_bucketStart` ON `runtime_metric_bucket` (`metricKey`, `bucketStart`)")
        // workId is unique, so there is one log row per work id. result defaults to 'RUNNING' and
        // finishedAt to 0, so a row inserted at the start of a run reads as running with no finish
        // time until it is updated.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `worker_run_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `workId` TEXT NOT NULL, `workerName` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL DEFAULT 0, `result` TEXT NOT NULL DEFAULT 'RUNNING', `errorClass` TEXT NOT NULL DEFAULT '', `errorMessage` TEXT NOT NULL DEFAULT '', `runAttemptCount` INTEGER NOT NULL DEFAULT 0, `rowsProcessed` INTEGER NOT NULL DEFAULT 0)")
        // Makes workId unique; logging the same work id again fails unless the write is an update
        // or a conflict-resolving insert.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_worker_run_log_workId` ON `worker_run_log` (`workId`)")
        // Serves one worker's runs in startedAt order. The next index serves runs in one result
        // state ordered by finishedAt.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_worker_run_log_workerName_startedAt` ON `worker_run_log` (`workerName`, `startedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_worker_run_log_result_finishedAt` ON `worker_run_log` (`result`, `finishedAt`)")
        // History rows carry mediaId, fileUid and an optional receiptId but no foreign keys. They
        // are therefore kept when the media file or receipt is deleted and may refer to ids that
        // no longer exist. actor defaults to 'SYSTEM', and fieldName, oldValue, newValue and
        // reason take their column defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `file_change_log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `fileUid` TEXT NOT NULL, `changeType` TEXT NOT NULL, `fieldName` TEXT NOT NULL DEFAULT '', `oldValue` TEXT NOT NULL DEFAULT '', `newValue` TEXT NOT NULL DEFAULT '', `actor` TEXT NOT NULL DEFAULT 'SYSTEM', `reason` TEXT NOT NULL DEFAULT '', `receiptId` INTEGER, `createdAt` INTEGER NOT NULL)")
        // Each of the four indices pairs a lookup column with createdAt, so the history of one
        // media id, file uid, change type or actor comes back in time order from a single seek.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_change_log_mediaId_createdAt` ON `file_change_log` (`mediaId`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_change_log_fileUid_createdAt` ON `file_change_log` (`fileUid`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_change_log_changeType_createdAt` ON `file_change_log` (`changeType`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_change_log_actor_createdAt` ON `file_change_log` (`actor`, `createdAt`)")
        // Keyed by mediaId with no foreign key, so, unlike the other per-media tables, its row is
        // not removed by cascade when the media_file row is deleted. Every column is NOT NULL
        // without a default, so each insert supplies all fifteen fields.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `watermark_evidence` (`mediaId` INTEGER NOT NULL, `rawText` TEXT NOT NULL, `dateText` TEXT NOT NULL, `timeText` TEXT NOT NULL, `locationText` TEXT NOT NULL, `resolvedLocation` TEXT NOT NULL, `project` TEXT NOT NULL, `person` TEXT NOT NULL, `customer` TEXT NOT NULL, `purpose` TEXT NOT NULL, `normalizedTokens` TEXT NOT NULL, `normalizedSearchText` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `source` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
        // normalizedSearchText has an ordinary B-tree index, which helps equality and range
        // lookups on the whole value but not matches on text inside the value.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watermark_evidence_normalizedSearchText` ON `watermark_evidence` (`normalizedSearchText`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_watermark_evidence_updatedAt` ON `watermark_evidence` (`updatedAt`)")
        // Outbox rows are keyed by the TEXT column receiptKey, with no foreign key to receipt or
        // media_file. Unlike processing_task and media_change_queue, leaseToken here has no
        // default and must be supplied on every insert. The lease and retry columns are likewise
        // NOT NULL without defaults.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_apply_outbox` (`receiptKey` TEXT NOT NULL, `ownerUserId` INTEGER NOT NULL, `requestUid` TEXT NOT NULL, `endpoint` TEXT NOT NULL, `payload` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, `leaseToken` TEXT NOT NULL, `leaseUntil` INTEGER NOT NULL, `lastHttpStatus` INTEGER NOT NULL, `lastError` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`receiptKey`))")
        // Serves finding one user's rows in a given state, bounded or ordered by nextAttemptAt, in
        // a single seek. A query that does not fix ownerUserId cannot use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_ai_apply_outbox_ownerUserId_state_nextAttemptAt` ON `ai_apply_outbox` (`ownerUserId`, `state`, `nextAttemptAt`)")
        // room_master_table stores the schema identity hash. It is created here, but it is not
        // dropped by dropAllTables and not listed for invalidation or clearing.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed id combined with INSERT OR REPLACE keeps a single row, so running
        // createAllTables again overwrites the stored hash instead of adding a row. The hash
        // written here must equal the identity hash passed to the RoomOpenDelegate constructor, or
        // the identity check on later opens fails.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c40c242bb3feb0fa20166475ef2b883')")
      }

      // Drops each entity table named in createAllTables, in the same order; room_master_table is
      // left alone. With IF EXISTS, a missing table is skipped rather than raising an error. The
      // library calls this when it rebuilds the schema from scratch and then runs createAllTables
      // again, so the two lists have to stay in step.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `media_file`")
        connection.execSQL("DROP TABLE IF EXISTS `monetary_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `import_queue_number`")
        connection.execSQL("DROP TABLE IF EXISTS `image_analysis`")
        connection.execSQL("DROP TABLE IF EXISTS `file_duplicate`")
        connection.execSQL("DROP TABLE IF EXISTS `receipt`")
        connection.execSQL("DROP TABLE IF EXISTS `file_association`")
        connection.execSQL("DROP TABLE IF EXISTS `expense_association`")
        connection.execSQL("DROP TABLE IF EXISTS `association_caption`")
        connection.execSQL("DROP TABLE IF EXISTS `processing_task`")
        connection.execSQL("DROP TABLE IF EXISTS `scan_session`")
        connection.execSQL("DROP TABLE IF EXISTS `custom_option`")
        connection.execSQL("DROP TABLE IF EXISTS `translation_entry`")
        connection.execSQL("DROP TABLE IF EXISTS `file_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `document_analysis`")
        connection.execSQL("DROP TABLE IF EXISTS `accounting_mapping`")
        connection.execSQL("DROP TABLE IF EXISTS `classification_feedback`")
        connection.execSQL("DROP TABLE IF EXISTS `directory_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `journal_record`")
        connection.execSQL("DROP TABLE IF EXISTS `event_record`")
        connection.execSQL("DROP TABLE IF EXISTS `receipt_link_context`")
        connection.execSQL("DROP TABLE IF EXISTS `media_link_context`")
        connection.execSQL("DROP TABLE IF EXISTS `material_attribute`")
        connection.execSQL("DROP TABLE IF EXISTS `media_change_queue`")
        connection.execSQL("DROP TABLE IF EXISTS `media_scan_checkpoint`")
        connection.execSQL("DROP TABLE IF EXISTS `analysis_revision`")
        connection.execSQL("DROP TABLE IF EXISTS `service_person`")
        connection.execSQL("DROP TABLE IF EXISTS `service_object`")
        connection.execSQL("DROP TABLE IF EXISTS `service_day_record`")
        connection.execSQL("DROP TABLE IF EXISTS `service_segment`")
        connection.execSQL("DROP TABLE IF EXISTS `service_evidence_link`")
        connection.execSQL("DROP TABLE IF EXISTS `compensation_rule`")
        connection.execSQL("DROP TABLE IF EXISTS `service_billing_payment`")
        connection.execSQL("DROP TABLE IF EXISTS `payment_request`")
        connection.execSQL("DROP TABLE IF EXISTS `payment_request_record`")
        connection.execSQL("DROP TABLE IF EXISTS `monthly_report_snapshot`")
        connection.execSQL("DROP TABLE IF EXISTS `pipeline_state`")
        connection.execSQL("DROP TABLE IF EXISTS `runtime_metric_bucket`")
        connection.execSQL("DROP TABLE IF EXISTS `worker_run_log`")
        connection.execSQL("DROP TABLE IF EXISTS `file_change_log`")
        connection.execSQL("DROP TABLE IF EXISTS `watermark_evidence`")
        connection.execSQL("DROP TABLE IF EXISTS `ai_apply_outbox`")
      }

      // Empty: no seed rows are written after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs each time a connection is opened, after any creation or migration work.
      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign keys off by default, and the setting lasts only for the current
        // connection, so it is set on every open. Without it, none of the CASCADE, SET NULL or
        // RESTRICT actions declared in createAllTables would take effect.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Prepares the invalidation tracker on this connection, so writes to the tables listed in
        // createInvalidationTracker can notify observers.
        internalInitInvalidationTracker(connection)
      }

      // Runs before migration steps are applied to an existing file.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Clears full-text-search sync triggers before migration steps run. None of the tables
        // created in createAllTables is a full-text-search table.
        dropFtsSyncTriggers(connection)
      }

      // Empty: nothing extra runs after migrations, and onValidateSchema still checks the result.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the live schema one table at a time, in a fixed order. For each table it builds the
      // expected columns, foreign keys and indices, reads the actual ones with read(), and at the
      // first difference returns a failed ValidationResult naming the table, its entity class, and
      // the expected and found structures. No table after a failure is checked. Success comes only
      // when every block matches, so a migration that leaves any table differing from
      // createAllTables is rejected.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Column takes name, type, notNull, primaryKeyPosition, defaultValue and origin: position
        // 1 marks id as the only primary key column and 0 marks non-key columns. Default strings
        // are SQL text, with quotes for text literals, and must match the DEFAULT clauses in
        // createAllTables. media_file declares no foreign keys, so its foreign key set stays
        // empty.
        val _columnsMediaFile: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaFile.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("identityHash", TableInfo.Column("identityHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("fileUid", TableInfo.Column("fileUid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("sourceCreatedAt", TableInfo.Column("sourceCreatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("discoveredAt", TableInfo.Column("discoveredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("importedAt", TableInfo.Column("importedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("relativePath", TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // importSessionId is the only nullable media_file column (notNull false), matching the one
        // column declared without NOT NULL in the CREATE statement.
        _columnsMediaFile.put("importSessionId", TableInfo.Column("importSessionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("candidateState", TableInfo.Column("candidateState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("candidateScore", TableInfo.Column("candidateScore", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("classifierVersion", TableInfo.Column("classifierVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("ocrState", TableInfo.Column("ocrState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("ocrAccuracy", TableInfo.Column("ocrAccuracy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("manualKindOverride", TableInfo.Column("manualKindOverride", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("isImported", TableInfo.Column("isImported", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("sourceStableId", TableInfo.Column("sourceStableId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("lastSeenAt", TableInfo.Column("lastSeenAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("lastSeenScanId", TableInfo.Column("lastSeenScanId", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("missingSince", TableInfo.Column("missingSince", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("missingScanCount", TableInfo.Column("missingScanCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // sourceState's expected default is the quoted literal 'ACTIVE'. A default written here
        // without the quotes, or a CREATE statement with a different DEFAULT, makes this table
        // fail validation.
        _columnsMediaFile.put("sourceState", TableInfo.Column("sourceState", "TEXT", true, 0, "'ACTIVE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaFile.put("trackedByScan", TableInfo.Column("trackedByScan", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaFile: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaFile: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index takes name, unique, columns and orders. Names must equal those used in CREATE
        // INDEX, and true here matches CREATE UNIQUE INDEX. Every column is listed as ascending,
        // which is SQLite's order when none is given.
        _indicesMediaFile.add(TableInfo.Index("index_media_file_identityHash", true, listOf("identityHash"), listOf("ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_fileUid", true, listOf("fileUid"), listOf("ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_kind_isDeleted", false, listOf("kind", "isDeleted"), listOf("ASC", "ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_kind_isImported_isDeleted", false, listOf("kind", "isImported", "isDeleted"), listOf("ASC", "ASC", "ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_candidateState_isDeleted", false, listOf("candidateState", "isDeleted"), listOf("ASC", "ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_ocrState_isDeleted", false, listOf("ocrState", "isDeleted"), listOf("ASC", "ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_sourceCreatedAt", false, listOf("sourceCreatedAt"), listOf("ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_importSessionId", false, listOf("importSessionId"), listOf("ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_sourceStableId", false, listOf("sourceStableId"), listOf("ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_sourceState_missingSince", false, listOf("sourceState", "missingSince"), listOf("ASC", "ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_lastSeenScanId", false, listOf("lastSeenScanId"), listOf("ASC")))
        _indicesMediaFile.add(TableInfo.Index("index_media_file_trackedByScan_sourceState", false, listOf("trackedByScan", "sourceState"), listOf("ASC", "ASC")))
        val _infoMediaFile: TableInfo = TableInfo("media_file", _columnsMediaFile, _foreignKeysMediaFile, _indicesMediaFile)
        // read() loads the table's actual columns, foreign keys and indices from the open
        // connection, so the comparison reflects the file on disk rather than the entity
        // definitions.
        val _existingMediaFile: TableInfo = read(connection, "media_file")
        // On any difference the method returns at once. trimMargin strips the leading | markers,
        // so the message lists the table and entity, then the expected structure, then the found
        // structure.
        if (!_infoMediaFile.equals(_existingMediaFile)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_file(com.prinefen.ezledger.data.local.entity.MediaFileEntity).
              | Expected:
              |${_infoMediaFile}
              | Found:
              |${_existingMediaFile}
              """.trimMargin())
        }
        // ForeignKey takes referenceTable, onDelete, onUpdate, columns and referencedColumns. Here
        // 'CASCADE' then 'NO ACTION' mirrors ON UPDATE NO ACTION ON DELETE CASCADE in the CREATE
        // statement, where the two clauses appear in the opposite order.
        val _columnsMonetaryQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMonetaryQueue.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonetaryQueue.put("enteredAt", TableInfo.Column("enteredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonetaryQueue.put("source", TableInfo.Column("source", "TEXT", true, 0, "'AUTO_CLASSIFIER'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMonetaryQueue.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonetaryQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMonetaryQueue.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesMonetaryQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMonetaryQueue.add(TableInfo.Index("index_monetary_queue_enteredAt", false, listOf("enteredAt"), listOf("ASC")))
        _indicesMonetaryQueue.add(TableInfo.Index("index_monetary_queue_source", false, listOf("source"), listOf("ASC")))
        val _infoMonetaryQueue: TableInfo = TableInfo("monetary_queue", _columnsMonetaryQueue, _foreignKeysMonetaryQueue, _indicesMonetaryQueue)
        val _existingMonetaryQueue: TableInfo = read(connection, "monetary_queue")
        if (!_infoMonetaryQueue.equals(_existingMonetaryQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |monetary_queue(com.prinefen.ezledger.data.local.entity.MonetaryQueueEntity).
              | Expected:
              |${_infoMonetaryQueue}
              | Found:
              |${_existingMonetaryQueue}
              """.trimMargin())
        }
        // queueNumber, not mediaId, holds key position 1 here. The uniqueness of mediaId is
        // expressed only by the unique index entry, which is compared separately from the key.
        val _columnsImportQueueNumber: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImportQueueNumber.put("queueNumber", TableInfo.Column("queueNumber", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportQueueNumber.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImportQueueNumber.put("enteredAt", TableInfo.Column("enteredAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImportQueueNumber: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysImportQueueNumber.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesImportQueueNumber: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesImportQueueNumber.add(TableInfo.Index("index_import_queue_number_mediaId", true, listOf("mediaId"), listOf("ASC")))
        val _infoImportQueueNumber: TableInfo = TableInfo("import_queue_number", _columnsImportQueueNumber, _foreignKeysImportQueueNumber, _indicesImportQueueNumber)
        val _existingImportQueueNumber: TableInfo = read(connection, "import_queue_number")
        if (!_infoImportQueueNumber.equals(_existingImportQueueNumber)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |import_queue_number(com.prinefen.ezledger.data.local.entity.ImportQueueNumberEntity).
              | Expected:
              |${_infoImportQueueNumber}
              | Found:
              |${_existingImportQueueNumber}
              """.trimMargin())
        }
        // Only non-unique index entries are expected for image_analysis. If any of these indices
        // became unique in the file, the comparison would fail even though every column matched.
        val _columnsImageAnalysis: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsImageAnalysis.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("imageCategory", TableInfo.Column("imageCategory", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("visualHash", TableInfo.Column("visualHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("duplicateGroupKey", TableInfo.Column("duplicateGroupKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("duplicateState", TableInfo.Column("duplicateState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("timestampWatermarkLikely", TableInfo.Column("timestampWatermarkLikely", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("qualityScore", TableInfo.Column("qualityScore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsImageAnalysis.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysImageAnalysis: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysImageAnalysis.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesImageAnalysis: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesImageAnalysis.add(TableInfo.Index("index_image_analysis_imageCategory", false, listOf("imageCategory"), listOf("ASC")))
        _indicesImageAnalysis.add(TableInfo.Index("index_image_analysis_duplicateState", false, listOf("duplicateState"), listOf("ASC")))
        _indicesImageAnalysis.add(TableInfo.Index("index_image_analysis_duplicateGroupKey", false, listOf("duplicateGroupKey"), listOf("ASC")))
        _indicesImageAnalysis.add(TableInfo.Index("index_image_analysis_contentHash", false, listOf("contentHash"), listOf("ASC")))
        val _infoImageAnalysis: TableInfo = TableInfo("image_analysis", _columnsImageAnalysis, _foreignKeysImageAnalysis, _indicesImageAnalysis)
        val _existingImageAnalysis: TableInfo = read(connection, "image_analysis")
        if (!_infoImageAnalysis.equals(_existingImageAnalysis)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |image_analysis(com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity).
              | Expected:
              |${_infoImageAnalysis}
              | Found:
              |${_existingImageAnalysis}
              """.trimMargin())
        }
        // Both two-column index entries list kind first, with two ascending orders. The orders
        // list needs one entry per column, in the same sequence as the CREATE INDEX column list.
        val _columnsFileDuplicate: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFileDuplicate.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("quickHash", TableInfo.Column("quickHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("contentHash", TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("duplicateGroupKey", TableInfo.Column("duplicateGroupKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("duplicateState", TableInfo.Column("duplicateState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileDuplicate.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFileDuplicate: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFileDuplicate.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesFileDuplicate: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFileDuplicate.add(TableInfo.Index("index_file_duplicate_kind_quickHash", false, listOf("kind", "quickHash"), listOf("ASC", "ASC")))
        _indicesFileDuplicate.add(TableInfo.Index("index_file_duplicate_kind_contentHash", false, listOf("kind", "contentHash"), listOf("ASC", "ASC")))
        _indicesFileDuplicate.add(TableInfo.Index("index_file_duplicate_duplicateGroupKey", false, listOf("duplicateGroupKey"), listOf("ASC")))
        _indicesFileDuplicate.add(TableInfo.Index("index_file_duplicate_duplicateState", false, listOf("duplicateState"), listOf("ASC")))
        val _infoFileDuplicate: TableInfo = TableInfo("file_duplicate", _columnsFileDuplicate, _foreignKeysFileDuplicate, _indicesFileDuplicate)
        val _existingFileDuplicate: TableInfo = read(connection, "file_duplicate")
        if (!_infoFileDuplicate.equals(_existingFileDuplicate)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |file_duplicate(com.prinefen.ezledger.data.local.entity.FileDuplicateEntity).
              | Expected:
              |${_infoFileDuplicate}
              | Found:
              |${_existingFileDuplicate}
              """.trimMargin())
        }
        // taxMinor, subtotalMinor, completedAt and newBadgeClearedAt are expected to be nullable.
        // No receipt column has a default, so every default argument in this block is null.
        val _columnsReceipt: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReceipt.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("sourceMediaId", TableInfo.Column("sourceMediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("receiptNumber", TableInfo.Column("receiptNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("receiptDate", TableInfo.Column("receiptDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("vendor", TableInfo.Column("vendor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("taxMinor", TableInfo.Column("taxMinor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("subtotalMinor", TableInfo.Column("subtotalMinor", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("cardLast4", TableInfo.Column("cardLast4", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("invoiceNumber", TableInfo.Column("invoiceNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("subject", TableInfo.Column("subject", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("reviewState", TableInfo.Column("reviewState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("ocrText", TableInfo.Column("ocrText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("ocrAccuracy", TableInfo.Column("ocrAccuracy", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("completedAt", TableInfo.Column("completedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipt.put("newBadgeClearedAt", TableInfo.Column("newBadgeClearedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceipt: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysReceipt.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("sourceMediaId"), listOf("id")))
        val _indicesReceipt: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReceipt.add(TableInfo.Index("index_receipt_sourceMediaId", true, listOf("sourceMediaId"), listOf("ASC")))
        _indicesReceipt.add(TableInfo.Index("index_receipt_reviewState", false, listOf("reviewState"), listOf("ASC")))
        _indicesReceipt.add(TableInfo.Index("index_receipt_receiptDate", false, listOf("receiptDate"), listOf("ASC")))
        _indicesReceipt.add(TableInfo.Index("index_receipt_vendor", false, listOf("vendor"), listOf("ASC")))
        val _infoReceipt: TableInfo = TableInfo("receipt", _columnsReceipt, _foreignKeysReceipt, _indicesReceipt)
        val _existingReceipt: TableInfo = read(connection, "receipt")
        if (!_infoReceipt.equals(_existingReceipt)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipt(com.prinefen.ezledger.data.local.entity.ReceiptEntity).
              | Expected:
              |${_infoReceipt}
              | Found:
              |${_existingReceipt}
              """.trimMargin())
        }
        // Two foreign keys are expected, one per parent table. The expected foreign keys are
        // collected in a set, so only their content matters, not the order in which they are
        // added.
        val _columnsFileAssociation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFileAssociation.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("receiptId", TableInfo.Column("receiptId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("score", TableInfo.Column("score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("relationType", TableInfo.Column("relationType", "TEXT", true, 0, "'OTHER'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("confirmedBy", TableInfo.Column("confirmedBy", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("createdBy", TableInfo.Column("createdBy", "TEXT", true, 0, "'LOCAL_RULE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileAssociation.put("aiReviewStatus", TableInfo.Column("aiReviewStatus", "TEXT", true, 0, "'NOT_REVIEWED'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFileAssociation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFileAssociation.add(TableInfo.ForeignKey("receipt", "CASCADE", "NO ACTION", listOf("receiptId"), listOf("id")))
        _foreignKeysFileAssociation.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesFileAssociation: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_receiptId", false, listOf("receiptId"), listOf("ASC")))
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_mediaId", false, listOf("mediaId"), listOf("ASC")))
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_receiptId_mediaId", true, listOf("receiptId", "mediaId"), listOf("ASC", "ASC")))
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_status", false, listOf("status"), listOf("ASC")))
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_confirmedBy", false, listOf("confirmedBy"), listOf("ASC")))
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_createdBy", false, listOf("createdBy"), listOf("ASC")))
        _indicesFileAssociation.add(TableInfo.Index("index_file_association_aiReviewStatus", false, listOf("aiReviewStatus"), listOf("ASC")))
        val _infoFileAssociation: TableInfo = TableInfo("file_association", _columnsFileAssociation, _foreignKeysFileAssociation, _indicesFileAssociation)
        val _existingFileAssociation: TableInfo = read(connection, "file_association")
        if (!_infoFileAssociation.equals(_existingFileAssociation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |file_association(com.prinefen.ezledger.data.local.entity.FileAssociationEntity).
              | Expected:
              |${_infoFileAssociation}
              | Found:
              |${_existingFileAssociation}
              """.trimMargin())
        }
        // receiptId is both key position 1 and the column of a unique index entry, and both are
        // checked, so a migration that dropped either the key or the index would fail validation.
        val _columnsExpenseAssociation: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsExpenseAssociation.put("receiptId", TableInfo.Column("receiptId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("associationNumber", TableInfo.Column("associationNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("purchaseHandler", TableInfo.Column("purchaseHandler", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("purchaseAddress", TableInfo.Column("purchaseAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("salesHandler", TableInfo.Column("salesHandler", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("merchant", TableInfo.Column("merchant", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("project", TableInfo.Column("project", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("customer", TableInfo.Column("customer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("warranty", TableInfo.Column("warranty", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("userDepartment", TableInfo.Column("userDepartment", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("useAddress", TableInfo.Column("useAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("productDetails", TableInfo.Column("productDetails", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("paymentCurrency", TableInfo.Column("paymentCurrency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("remarks", TableInfo.Column("remarks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExpenseAssociation.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExpenseAssociation: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysExpenseAssociation.add(TableInfo.ForeignKey("receipt", "CASCADE", "NO ACTION", listOf("receiptId"), listOf("id")))
        val _indicesExpenseAssociation: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesExpenseAssociation.add(TableInfo.Index("index_expense_association_receiptId", true, listOf("receiptId"), listOf("ASC")))
        val _infoExpenseAssociation: TableInfo = TableInfo("expense_association", _columnsExpenseAssociation, _foreignKeysExpenseAssociation, _indicesExpenseAssociation)
        val _existingExpenseAssociation: TableInfo = read(connection, "expense_association")
        if (!_infoExpenseAssociation.equals(_existingExpenseAssociation)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |expense_association(com.prinefen.ezledger.data.local.entity.ExpenseAssociationEntity).
              | Expected:
              |${_infoExpenseAssociation}
              | Found:
              |${_existingExpenseAssociation}
              """.trimMargin())
        }
        // Key positions 1 and 2 fix the order of the composite primary key. Declaring PRIMARY
        // KEY(mediaId, receiptId) instead would swap these positions and fail validation, even
        // though uniqueness would be the same.
        val _columnsAssociationCaption: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAssociationCaption.put("receiptId", TableInfo.Column("receiptId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssociationCaption.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssociationCaption.put("caption", TableInfo.Column("caption", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAssociationCaption.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAssociationCaption: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAssociationCaption.add(TableInfo.ForeignKey("receipt", "CASCADE", "NO ACTION", listOf("receiptId"), listOf("id")))
        _foreignKeysAssociationCaption.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesAssociationCaption: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAssociationCaption.add(TableInfo.Index("index_association_caption_receiptId", false, listOf("receiptId"), listOf("ASC")))
        _indicesAssociationCaption.add(TableInfo.Index("index_association_caption_mediaId", false, listOf("mediaId"), listOf("ASC")))
        val _infoAssociationCaption: TableInfo = TableInfo("association_caption", _columnsAssociationCaption, _foreignKeysAssociationCaption, _indicesAssociationCaption)
        val _existingAssociationCaption: TableInfo = read(connection, "association_caption")
        if (!_infoAssociationCaption.equals(_existingAssociationCaption)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |association_caption(com.prinefen.ezledger.data.local.entity.AssociationCaptionEntity).
              | Expected:
              |${_infoAssociationCaption}
              | Found:
              |${_existingAssociationCaption}
              """.trimMargin())
        }
        // leaseToken is added first, matching its place in the CREATE statement, but the map is
        // keyed by column name, so insertion order here does not affect the comparison.
        val _columnsProcessingTask: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsProcessingTask.put("leaseToken", TableInfo.Column("leaseToken", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("taskType", TableInfo.Column("taskType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("leaseUntil", TableInfo.Column("leaseUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("lastError", TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProcessingTask.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProcessingTask: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysProcessingTask.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesProcessingTask: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesProcessingTask.add(TableInfo.Index("index_processing_task_mediaId_taskType", true, listOf("mediaId", "taskType"), listOf("ASC", "ASC")))
        _indicesProcessingTask.add(TableInfo.Index("index_processing_task_taskType_state_priority", false, listOf("taskType", "state", "priority"), listOf("ASC", "ASC", "ASC")))
        _indicesProcessingTask.add(TableInfo.Index("index_processing_task_taskType_state_nextAttemptAt_priority", false, listOf("taskType", "state", "nextAttemptAt", "priority"), listOf("ASC", "ASC", "ASC", "ASC")))
        _indicesProcessingTask.add(TableInfo.Index("index_processing_task_leaseUntil", false, listOf("leaseUntil"), listOf("ASC")))
        val _infoProcessingTask: TableInfo = TableInfo("processing_task", _columnsProcessingTask, _foreignKeysProcessingTask, _indicesProcessingTask)
        val _existingProcessingTask: TableInfo = read(connection, "processing_task")
        if (!_infoProcessingTask.equals(_existingProcessingTask)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |processing_task(com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity).
              | Expected:
              |${_infoProcessingTask}
              | Found:
              |${_existingProcessingTask}
              """.trimMargin())
        }
        // The empty foreign key set records that scan_session references no table.
        // media_file.importSessionId has no declared key to scan_session either, so a session can
        // be deleted without touching media rows.
        val _columnsScanSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsScanSession.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("sessionType", TableInfo.Column("sessionType", "TEXT", true, 0, "'SCAN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("discoveredCount", TableInfo.Column("discoveredCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("insertedCount", TableInfo.Column("insertedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("importedCount", TableInfo.Column("importedCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsScanSession.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysScanSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesScanSession: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesScanSession.add(TableInfo.Index("index_scan_session_startedAt", false, listOf("startedAt"), listOf("ASC")))
        val _infoScanSession: TableInfo = TableInfo("scan_session", _columnsScanSession, _foreignKeysScanSession, _indicesScanSession)
        val _existingScanSession: TableInfo = read(connection, "scan_session")
        if (!_infoScanSession.equals(_existingScanSession)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |scan_session(com.prinefen.ezledger.data.local.entity.ScanSessionEntity).
              | Expected:
              |${_infoScanSession}
              | Found:
              |${_existingScanSession}
              """.trimMargin())
        }
        // Only the unique (optionType, value) index is expected. The id key has no index entry
        // because an INTEGER PRIMARY KEY is the rowid itself rather than a separate index.
        val _columnsCustomOption: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomOption.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomOption.put("optionType", TableInfo.Column("optionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomOption.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomOption.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomOption: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomOption: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCustomOption.add(TableInfo.Index("index_custom_option_optionType_value", true, listOf("optionType", "value"), listOf("ASC", "ASC")))
        val _infoCustomOption: TableInfo = TableInfo("custom_option", _columnsCustomOption, _foreignKeysCustomOption, _indicesCustomOption)
        val _existingCustomOption: TableInfo = read(connection, "custom_option")
        if (!_infoCustomOption.equals(_existingCustomOption)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |custom_option(com.prinefen.ezledger.data.local.entity.CustomOptionEntity).
              | Expected:
              |${_infoCustomOption}
              | Found:
              |${_existingCustomOption}
              """.trimMargin())
        }
        // Two index entries are expected, and column lists must follow the CREATE INDEX order, so
        // (namespace, businessCode, languageCode) and not any permutation of those columns.
        val _columnsTranslationEntry: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTranslationEntry.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranslationEntry.put("namespace", TableInfo.Column("namespace", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranslationEntry.put("businessCode", TableInfo.Column("businessCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranslationEntry.put("languageCode", TableInfo.Column("languageCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranslationEntry.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranslationEntry.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTranslationEntry.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTranslationEntry: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTranslationEntry: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTranslationEntry.add(TableInfo.Index("index_translation_entry_namespace_businessCode_languageCode", true, listOf("namespace", "businessCode", "languageCode"), listOf("ASC", "ASC", "ASC")))
        _indicesTranslationEntry.add(TableInfo.Index("index_translation_entry_languageCode", false, listOf("languageCode"), listOf("ASC")))
        val _infoTranslationEntry: TableInfo = TableInfo("translation_entry", _columnsTranslationEntry, _foreignKeysTranslationEntry, _indicesTranslationEntry)
        val _existingTranslationEntry: TableInfo = read(connection, "translation_entry")
        if (!_infoTranslationEntry.equals(_existingTranslationEntry)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |translation_entry(com.prinefen.ezledger.data.local.entity.TranslationEntryEntity).
              | Expected:
              |${_infoTranslationEntry}
              | Found:
              |${_existingTranslationEntry}
              """.trimMargin())
        }
        // captureTimeSource and geoSource are the only file_metadata columns with defaults,
        // 'UNKNOWN' and 'NONE'; exifLatitude and exifLongitude are the only nullable ones.
        val _columnsFileMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFileMetadata.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("extension", TableInfo.Column("extension", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("detectedMimeType", TableInfo.Column("detectedMimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("modifiedAt", TableInfo.Column("modifiedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("exifTakenAt", TableInfo.Column("exifTakenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("exifLatitude", TableInfo.Column("exifLatitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("exifLongitude", TableInfo.Column("exifLongitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("exifMake", TableInfo.Column("exifMake", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("exifModel", TableInfo.Column("exifModel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("captureTimeSource", TableInfo.Column("captureTimeSource", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("geoSource", TableInfo.Column("geoSource", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("pageCount", TableInfo.Column("pageCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileMetadata.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFileMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysFileMetadata.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesFileMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFileMetadata.add(TableInfo.Index("index_file_metadata_extension", false, listOf("extension"), listOf("ASC")))
        _indicesFileMetadata.add(TableInfo.Index("index_file_metadata_detectedMimeType", false, listOf("detectedMimeType"), listOf("ASC")))
        _indicesFileMetadata.add(TableInfo.Index("index_file_metadata_sha256", false, listOf("sha256"), listOf("ASC")))
        _indicesFileMetadata.add(TableInfo.Index("index_file_metadata_modifiedAt", false, listOf("modifiedAt"), listOf("ASC")))
        val _infoFileMetadata: TableInfo = TableInfo("file_metadata", _columnsFileMetadata, _foreignKeysFileMetadata, _indicesFileMetadata)
        val _existingFileMetadata: TableInfo = read(connection, "file_metadata")
        if (!_infoFileMetadata.equals(_existingFileMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |file_metadata(com.prinefen.ezledger.data.local.entity.FileMetadataEntity).
              | Expected:
              |${_infoFileMetadata}
              | Found:
              |${_existingFileMetadata}
              """.trimMargin())
        }
        // Default strings follow the SQL text of each DEFAULT clause: '0' for integer defaults and
        // quoted words such as 'NOT_REQUESTED' for text ones. Nine single-column index entries are
        // expected, matching the nine CREATE INDEX statements for this table.
        val _columnsDocumentAnalysis: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDocumentAnalysis.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("parseState", TableInfo.Column("parseState", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("documentType", TableInfo.Column("documentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("extractedText", TableInfo.Column("extractedText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("localVisualLabels", TableInfo.Column("localVisualLabels", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("userCategoryCode", TableInfo.Column("userCategoryCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("canonicalAccountCode", TableInfo.Column("canonicalAccountCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("quickBooksAccount", TableInfo.Column("quickBooksAccount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("xeroAccount", TableInfo.Column("xeroAccount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("zohoBooksAccount", TableInfo.Column("zohoBooksAccount", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("needsManual", TableInfo.Column("needsManual", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("manualReasonMask", TableInfo.Column("manualReasonMask", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("parserVersion", TableInfo.Column("parserVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("userCorrected", TableInfo.Column("userCorrected", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("userAiLockMask", TableInfo.Column("userAiLockMask", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("cloudState", TableInfo.Column("cloudState", "TEXT", true, 0, "'NOT_REQUESTED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("cloudModel", TableInfo.Column("cloudModel", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("cloudConfidence", TableInfo.Column("cloudConfidence", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("cloudRequestUid", TableInfo.Column("cloudRequestUid", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("aiResultVersion", TableInfo.Column("aiResultVersion", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("aiProcessedAt", TableInfo.Column("aiProcessedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("aiError", TableInfo.Column("aiError", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("aiAssociationReviewState", TableInfo.Column("aiAssociationReviewState", "TEXT", true, 0, "'NOT_REVIEWED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("contentType", TableInfo.Column("contentType", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("businessCategoryCode", TableInfo.Column("businessCategoryCode", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("relationType", TableInfo.Column("relationType", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("classificationSource", TableInfo.Column("classificationSource", "TEXT", true, 0, "'LOCAL_RULE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("classificationConfidence", TableInfo.Column("classificationConfidence", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("userConfirmed", TableInfo.Column("userConfirmed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("manualReviewResolvedBy", TableInfo.Column("manualReviewResolvedBy", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("manualReviewResolvedAt", TableInfo.Column("manualReviewResolvedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("privacyLevel", TableInfo.Column("privacyLevel", "TEXT", true, 0, "'NORMAL'", TableInfo.CREATED_FROM_ENTITY))
        _columnsDocumentAnalysis.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDocumentAnalysis: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDocumentAnalysis.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesDocumentAnalysis: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_parseState", false, listOf("parseState"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_documentType", false, listOf("documentType"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_needsManual", false, listOf("needsManual"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_userCategoryCode", false, listOf("userCategoryCode"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_canonicalAccountCode", false, listOf("canonicalAccountCode"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_cloudState", false, listOf("cloudState"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_contentType", false, listOf("contentType"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_businessCategoryCode", false, listOf("businessCategoryCode"), listOf("ASC")))
        _indicesDocumentAnalysis.add(TableInfo.Index("index_document_analysis_privacyLevel", false, listOf("privacyLevel"), listOf("ASC")))
        val _infoDocumentAnalysis: TableInfo = TableInfo("document_analysis", _columnsDocumentAnalysis, _foreignKeysDocumentAnalysis, _indicesDocumentAnalysis)
        val _existingDocumentAnalysis: TableInfo = read(connection, "document_analysis")
        if (!_infoDocumentAnalysis.equals(_existingDocumentAnalysis)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |document_analysis(com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity).
              | Expected:
              |${_infoDocumentAnalysis}
              | Found:
              |${_existingDocumentAnalysis}
              """.trimMargin())
        }
        // Key positions are 1 for userCategoryCode and 2 for software, even though
        // canonicalAccountCode sits between them in the column list. The position, not the
        // declaration order, defines the composite key.
        val _columnsAccountingMapping: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccountingMapping.put("userCategoryCode", TableInfo.Column("userCategoryCode", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountingMapping.put("canonicalAccountCode", TableInfo.Column("canonicalAccountCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountingMapping.put("software", TableInfo.Column("software", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountingMapping.put("externalAccountId", TableInfo.Column("externalAccountId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountingMapping.put("externalAccountName", TableInfo.Column("externalAccountName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountingMapping.put("isCustom", TableInfo.Column("isCustom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountingMapping.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAccountingMapping: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccountingMapping: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAccountingMapping.add(TableInfo.Index("index_accounting_mapping_canonicalAccountCode", false, listOf("canonicalAccountCode"), listOf("ASC")))
        _indicesAccountingMapping.add(TableInfo.Index("index_accounting_mapping_software", false, listOf("software"), listOf("ASC")))
        val _infoAccountingMapping: TableInfo = TableInfo("accounting_mapping", _columnsAccountingMapping, _foreignKeysAccountingMapping, _indicesAccountingMapping)
        val _existingAccountingMapping: TableInfo = read(connection, "accounting_mapping")
        if (!_infoAccountingMapping.equals(_existingAccountingMapping)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |accounting_mapping(com.prinefen.ezledger.data.local.entity.AccountingMappingEntity).
              | Expected:
              |${_infoAccountingMapping}
              | Found:
              |${_existingAccountingMapping}
              """.trimMargin())
        }
        // The indices on mediaId and createdAt are both expected non-unique, so one media file can
        // collect many feedback rows without conflicting with them.
        val _columnsClassificationFeedback: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsClassificationFeedback.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("oldDocumentType", TableInfo.Column("oldDocumentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("newDocumentType", TableInfo.Column("newDocumentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("oldCategoryCode", TableInfo.Column("oldCategoryCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("newCategoryCode", TableInfo.Column("newCategoryCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsClassificationFeedback.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysClassificationFeedback: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysClassificationFeedback.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesClassificationFeedback: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesClassificationFeedback.add(TableInfo.Index("index_classification_feedback_mediaId", false, listOf("mediaId"), listOf("ASC")))
        _indicesClassificationFeedback.add(TableInfo.Index("index_classification_feedback_createdAt", false, listOf("createdAt"), listOf("ASC")))
        val _infoClassificationFeedback: TableInfo = TableInfo("classification_feedback", _columnsClassificationFeedback, _foreignKeysClassificationFeedback, _indicesClassificationFeedback)
        val _existingClassificationFeedback: TableInfo = read(connection, "classification_feedback")
        if (!_infoClassificationFeedback.equals(_existingClassificationFeedback)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |classification_feedback(com.prinefen.ezledger.data.local.entity.ClassificationFeedbackEntity).
              | Expected:
              |${_infoClassificationFeedback}
              | Found:
              |${_existingClassificationFeedback}
              """.trimMargin())
        }
        // The only foreign key, to custom_option, uses CASCADE on a column that is also the
        // primary key. Validation therefore confirms that each option has at most one
        // directory_metadata row, tied to it.
        val _columnsDirectoryMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDirectoryMetadata.put("optionId", TableInfo.Column("optionId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("optionType", TableInfo.Column("optionType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("recordUid", TableInfo.Column("recordUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("startDate", TableInfo.Column("startDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("endDate", TableInfo.Column("endDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("advisor", TableInfo.Column("advisor", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDirectoryMetadata.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDirectoryMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysDirectoryMetadata.add(TableInfo.ForeignKey("custom_option", "CASCADE", "NO ACTION", listOf("optionId"), listOf("id")))
        val _indicesDirectoryMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDirectoryMetadata.add(TableInfo.Index("index_directory_metadata_optionType", false, listOf("optionType"), listOf("ASC")))
        _indicesDirectoryMetadata.add(TableInfo.Index("index_directory_metadata_recordUid", true, listOf("recordUid"), listOf("ASC")))
        _indicesDirectoryMetadata.add(TableInfo.Index("index_directory_metadata_startDate", false, listOf("startDate"), listOf("ASC")))
        _indicesDirectoryMetadata.add(TableInfo.Index("index_directory_metadata_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoDirectoryMetadata: TableInfo = TableInfo("directory_metadata", _columnsDirectoryMetadata, _foreignKeysDirectoryMetadata, _indicesDirectoryMetadata)
        val _existingDirectoryMetadata: TableInfo = read(connection, "directory_metadata")
        if (!_infoDirectoryMetadata.equals(_existingDirectoryMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |directory_metadata(com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity).
              | Expected:
              |${_infoDirectoryMetadata}
              | Found:
              |${_existingDirectoryMetadata}
              """.trimMargin())
        }
        // Two unique index entries are expected here; besides this table, only media_file has more
        // than one. Both must be present for validation to pass.
        val _columnsJournalRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsJournalRecord.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("journalUid", TableInfo.Column("journalUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("journalType", TableInfo.Column("journalType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("journalDate", TableInfo.Column("journalDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("participants", TableInfo.Column("participants", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("weatherLocation", TableInfo.Column("weatherLocation", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsJournalRecord.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysJournalRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesJournalRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesJournalRecord.add(TableInfo.Index("index_journal_record_journalUid", true, listOf("journalUid"), listOf("ASC")))
        _indicesJournalRecord.add(TableInfo.Index("index_journal_record_journalType_journalDate", true, listOf("journalType", "journalDate"), listOf("ASC", "ASC")))
        _indicesJournalRecord.add(TableInfo.Index("index_journal_record_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoJournalRecord: TableInfo = TableInfo("journal_record", _columnsJournalRecord, _foreignKeysJournalRecord, _indicesJournalRecord)
        val _existingJournalRecord: TableInfo = read(connection, "journal_record")
        if (!_infoJournalRecord.equals(_existingJournalRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |journal_record(com.prinefen.ezledger.data.local.entity.JournalRecordEntity).
              | Expected:
              |${_infoJournalRecord}
              | Found:
              |${_existingJournalRecord}
              """.trimMargin())
        }
        // latitude and longitude are the only nullable event_record columns. Text defaults such as
        // 'UNKNOWN', 'NONE' and 'AUTO' must keep their quotes in these strings.
        val _columnsEventRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsEventRecord.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("eventUid", TableInfo.Column("eventUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("activityContent", TableInfo.Column("activityContent", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("eventDate", TableInfo.Column("eventDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("confirmedDate", TableInfo.Column("confirmedDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("location", TableInfo.Column("location", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("source", TableInfo.Column("source", "TEXT", true, 0, "'AUTO'", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("eventAt", TableInfo.Column("eventAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("eventLocalDate", TableInfo.Column("eventLocalDate", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("eventTimeSource", TableInfo.Column("eventTimeSource", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("geoCity", TableInfo.Column("geoCity", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("geoAddress", TableInfo.Column("geoAddress", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("ocrAddress", TableInfo.Column("ocrAddress", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("locationSource", TableInfo.Column("locationSource", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsEventRecord.put("locationSemantic", TableInfo.Column("locationSemantic", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysEventRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesEventRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesEventRecord.add(TableInfo.Index("index_event_record_eventUid", true, listOf("eventUid"), listOf("ASC")))
        _indicesEventRecord.add(TableInfo.Index("index_event_record_eventDate", false, listOf("eventDate"), listOf("ASC")))
        _indicesEventRecord.add(TableInfo.Index("index_event_record_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoEventRecord: TableInfo = TableInfo("event_record", _columnsEventRecord, _foreignKeysEventRecord, _indicesEventRecord)
        val _existingEventRecord: TableInfo = read(connection, "event_record")
        if (!_infoEventRecord.equals(_existingEventRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |event_record(com.prinefen.ezledger.data.local.entity.EventRecordEntity).
              | Expected:
              |${_infoEventRecord}
              | Found:
              |${_existingEventRecord}
              """.trimMargin())
        }
        // Five foreign keys are expected. The two that point at custom_option differ only in their
        // column, so the set keeps both. They use 'SET NULL' as the delete action, while the
        // receipt key uses 'CASCADE'.
        val _columnsReceiptLinkContext: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReceiptLinkContext.put("receiptId", TableInfo.Column("receiptId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("projectId", TableInfo.Column("projectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("customerId", TableInfo.Column("customerId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("eventId", TableInfo.Column("eventId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("journalId", TableInfo.Column("journalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("activityContent", TableInfo.Column("activityContent", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("journalType", TableInfo.Column("journalType", "TEXT", true, 0, "'FAMILY'", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("confirmedDate", TableInfo.Column("confirmedDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("source", TableInfo.Column("source", "TEXT", true, 0, "'AUTO'", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLinkContext.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceiptLinkContext: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysReceiptLinkContext.add(TableInfo.ForeignKey("receipt", "CASCADE", "NO ACTION", listOf("receiptId"), listOf("id")))
        _foreignKeysReceiptLinkContext.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("projectId"), listOf("id")))
        _foreignKeysReceiptLinkContext.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("customerId"), listOf("id")))
        _foreignKeysReceiptLinkContext.add(TableInfo.ForeignKey("event_record", "SET NULL", "NO ACTION", listOf("eventId"), listOf("id")))
        _foreignKeysReceiptLinkContext.add(TableInfo.ForeignKey("journal_record", "SET NULL", "NO ACTION", listOf("journalId"), listOf("id")))
        val _indicesReceiptLinkContext: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesReceiptLinkContext.add(TableInfo.Index("index_receipt_link_context_projectId", false, listOf("projectId"), listOf("ASC")))
        _indicesReceiptLinkContext.add(TableInfo.Index("index_receipt_link_context_customerId", false, listOf("customerId"), listOf("ASC")))
        _indicesReceiptLinkContext.add(TableInfo.Index("index_receipt_link_context_eventId", false, listOf("eventId"), listOf("ASC")))
        _indicesReceiptLinkContext.add(TableInfo.Index("index_receipt_link_context_journalId", false, listOf("journalId"), listOf("ASC")))
        _indicesReceiptLinkContext.add(TableInfo.Index("index_receipt_link_context_confirmedDate", false, listOf("confirmedDate"), listOf("ASC")))
        _indicesReceiptLinkContext.add(TableInfo.Index("index_receipt_link_context_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoReceiptLinkContext: TableInfo = TableInfo("receipt_link_context", _columnsReceiptLinkContext, _foreignKeysReceiptLinkContext, _indicesReceiptLinkContext)
        val _existingReceiptLinkContext: TableInfo = read(connection, "receipt_link_context")
        if (!_infoReceiptLinkContext.equals(_existingReceiptLinkContext)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipt_link_context(com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity).
              | Expected:
              |${_infoReceiptLinkContext}
              | Found:
              |${_existingReceiptLinkContext}
              """.trimMargin())
        }
        // Six foreign keys are expected: the media_file key cascades, while the receipt key, both
        // custom_option keys, and the event_record and journal_record keys use 'SET NULL'.
        val _columnsMediaLinkContext: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaLinkContext.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("sourceReceiptId", TableInfo.Column("sourceReceiptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("projectId", TableInfo.Column("projectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("customerId", TableInfo.Column("customerId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("eventId", TableInfo.Column("eventId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("journalId", TableInfo.Column("journalId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("activityContent", TableInfo.Column("activityContent", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("journalType", TableInfo.Column("journalType", "TEXT", true, 0, "'FAMILY'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("confirmedDate", TableInfo.Column("confirmedDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("relationType", TableInfo.Column("relationType", "TEXT", true, 0, "'JOURNAL_ATTACHMENT'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("source", TableInfo.Column("source", "TEXT", true, 0, "'AUTO'", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaLinkContext.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaLinkContext: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMediaLinkContext.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        _foreignKeysMediaLinkContext.add(TableInfo.ForeignKey("receipt", "SET NULL", "NO ACTION", listOf("sourceReceiptId"), listOf("id")))
        _foreignKeysMediaLinkContext.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("projectId"), listOf("id")))
        _foreignKeysMediaLinkContext.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("customerId"), listOf("id")))
        _foreignKeysMediaLinkContext.add(TableInfo.ForeignKey("event_record", "SET NULL", "NO ACTION", listOf("eventId"), listOf("id")))
        _foreignKeysMediaLinkContext.add(TableInfo.ForeignKey("journal_record", "SET NULL", "NO ACTION", listOf("journalId"), listOf("id")))
        val _indicesMediaLinkContext: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_sourceReceiptId", false, listOf("sourceReceiptId"), listOf("ASC")))
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_projectId", false, listOf("projectId"), listOf("ASC")))
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_customerId", false, listOf("customerId"), listOf("ASC")))
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_eventId", false, listOf("eventId"), listOf("ASC")))
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_journalId", false, listOf("journalId"), listOf("ASC")))
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_confirmedDate", false, listOf("confirmedDate"), listOf("ASC")))
        _indicesMediaLinkContext.add(TableInfo.Index("index_media_link_context_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoMediaLinkContext: TableInfo = TableInfo("media_link_context", _columnsMediaLinkContext, _foreignKeysMediaLinkContext, _indicesMediaLinkContext)
        val _existingMediaLinkContext: TableInfo = read(connection, "media_link_context")
        if (!_infoMediaLinkContext.equals(_existingMediaLinkContext)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_link_context(com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity).
              | Expected:
              |${_infoMediaLinkContext}
              | Found:
              |${_existingMediaLinkContext}
              """.trimMargin())
        }
        // Every non-key column here except updatedAt is expected to carry a default string: '0'
        // for INTEGER columns and a quoted literal for TEXT ones.
        val _columnsMaterialAttribute: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMaterialAttribute.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("materialTypeOverride", TableInfo.Column("materialTypeOverride", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("currency", TableInfo.Column("currency", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("categoryCode", TableInfo.Column("categoryCode", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("project", TableInfo.Column("project", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("seller", TableInfo.Column("seller", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("payee", TableInfo.Column("payee", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("contacts", TableInfo.Column("contacts", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("documentDate", TableInfo.Column("documentDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("fileNameOverride", TableInfo.Column("fileNameOverride", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("note", TableInfo.Column("note", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("manualReviewedAt", TableInfo.Column("manualReviewedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsMaterialAttribute.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMaterialAttribute: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMaterialAttribute.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesMaterialAttribute: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMaterialAttribute.add(TableInfo.Index("index_material_attribute_materialTypeOverride", false, listOf("materialTypeOverride"), listOf("ASC")))
        _indicesMaterialAttribute.add(TableInfo.Index("index_material_attribute_categoryCode", false, listOf("categoryCode"), listOf("ASC")))
        _indicesMaterialAttribute.add(TableInfo.Index("index_material_attribute_seller", false, listOf("seller"), listOf("ASC")))
        _indicesMaterialAttribute.add(TableInfo.Index("index_material_attribute_documentDate", false, listOf("documentDate"), listOf("ASC")))
        _indicesMaterialAttribute.add(TableInfo.Index("index_material_attribute_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoMaterialAttribute: TableInfo = TableInfo("material_attribute", _columnsMaterialAttribute, _foreignKeysMaterialAttribute, _indicesMaterialAttribute)
        val _existingMaterialAttribute: TableInfo = read(connection, "material_attribute")
        if (!_infoMaterialAttribute.equals(_existingMaterialAttribute)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |material_attribute(com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity).
              | Expected:
              |${_infoMaterialAttribute}
              | Found:
              |${_existingMaterialAttribute}
              """.trimMargin())
        }
        // No foreign keys are expected; a queue row is tied to nothing but its sourceUri, whose
        // uniqueness the unique index entry enforces.
        val _columnsMediaChangeQueue: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaChangeQueue.put("leaseToken", TableInfo.Column("leaseToken", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("observedAt", TableInfo.Column("observedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("leaseUntil", TableInfo.Column("leaseUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("lastError", TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaChangeQueue.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaChangeQueue: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaChangeQueue: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMediaChangeQueue.add(TableInfo.Index("index_media_change_queue_sourceUri", true, listOf("sourceUri"), listOf("ASC")))
        _indicesMediaChangeQueue.add(TableInfo.Index("index_media_change_queue_state_observedAt", false, listOf("state", "observedAt"), listOf("ASC", "ASC")))
        _indicesMediaChangeQueue.add(TableInfo.Index("index_media_change_queue_leaseUntil", false, listOf("leaseUntil"), listOf("ASC")))
        val _infoMediaChangeQueue: TableInfo = TableInfo("media_change_queue", _columnsMediaChangeQueue, _foreignKeysMediaChangeQueue, _indicesMediaChangeQueue)
        val _existingMediaChangeQueue: TableInfo = read(connection, "media_change_queue")
        if (!_infoMediaChangeQueue.equals(_existingMediaChangeQueue)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_change_queue(com.prinefen.ezledger.data.local.entity.MediaChangeQueueEntity).
              | Expected:
              |${_infoMediaChangeQueue}
              | Found:
              |${_existingMediaChangeQueue}
              """.trimMargin())
        }
        // Key positions 1 and 2 go to generationId and collectionName. No column has a default, so
        // each of the eleven columns is expected with a null default string.
        val _columnsMediaScanCheckpoint: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMediaScanCheckpoint.put("generationId", TableInfo.Column("generationId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("collectionName", TableInfo.Column("collectionName", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("lastMediaStoreId", TableInfo.Column("lastMediaStoreId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("lastSourceKey", TableInfo.Column("lastSourceKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("processedCount", TableInfo.Column("processedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("matchedCount", TableInfo.Column("matchedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("completed", TableInfo.Column("completed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("querySucceeded", TableInfo.Column("querySucceeded", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMediaScanCheckpoint.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMediaScanCheckpoint: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMediaScanCheckpoint: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMediaScanCheckpoint.add(TableInfo.Index("index_media_scan_checkpoint_generationId_completed", false, listOf("generationId", "completed"), listOf("ASC", "ASC")))
        _indicesMediaScanCheckpoint.add(TableInfo.Index("index_media_scan_checkpoint_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoMediaScanCheckpoint: TableInfo = TableInfo("media_scan_checkpoint", _columnsMediaScanCheckpoint, _foreignKeysMediaScanCheckpoint, _indicesMediaScanCheckpoint)
        val _existingMediaScanCheckpoint: TableInfo = read(connection, "media_scan_checkpoint")
        if (!_infoMediaScanCheckpoint.equals(_existingMediaScanCheckpoint)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |media_scan_checkpoint(com.prinefen.ezledger.data.local.entity.MediaScanCheckpointEntity).
              | Expected:
              |${_infoMediaScanCheckpoint}
              | Found:
              |${_existingMediaScanCheckpoint}
              """.trimMargin())
        }
        // Three index entries are expected: one led by mediaId for per-file lookups by stage and
        // status, one led by status with createdAt for time-ordered scans of one status, and one
        // on generation.
        val _columnsAnalysisRevision: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnalysisRevision.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("generation", TableInfo.Column("generation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("stage", TableInfo.Column("stage", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("sourceFingerprint", TableInfo.Column("sourceFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("proposedDocumentType", TableInfo.Column("proposedDocumentType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("proposedFieldsJson", TableInfo.Column("proposedFieldsJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("committedAt", TableInfo.Column("committedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnalysisRevision.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnalysisRevision: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAnalysisRevision.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesAnalysisRevision: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAnalysisRevision.add(TableInfo.Index("index_analysis_revision_mediaId_stage_status", false, listOf("mediaId", "stage", "status"), listOf("ASC", "ASC", "ASC")))
        _indicesAnalysisRevision.add(TableInfo.Index("index_analysis_revision_status_createdAt", false, listOf("status", "createdAt"), listOf("ASC", "ASC")))
        _indicesAnalysisRevision.add(TableInfo.Index("index_analysis_revision_generation", false, listOf("generation"), listOf("ASC")))
        val _infoAnalysisRevision: TableInfo = TableInfo("analysis_revision", _columnsAnalysisRevision, _foreignKeysAnalysisRevision, _indicesAnalysisRevision)
        val _existingAnalysisRevision: TableInfo = read(connection, "analysis_revision")
        if (!_infoAnalysisRevision.equals(_existingAnalysisRevision)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |analysis_revision(com.prinefen.ezledger.data.local.entity.AnalysisRevisionEntity).
              | Expected:
              |${_infoAnalysisRevision}
              | Found:
              |${_existingAnalysisRevision}
              """.trimMargin())
        }
        // The single foreign key is the optional contact option, with 'SET NULL'. The RESTRICT
        // keys that protect a person are declared on the child tables and checked in their own
        // blocks.
        val _columnsServicePerson: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServicePerson.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePerson.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePerson.put("contactOptionId", TableInfo.Column("contactOptionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePerson.put("externalContactRef", TableInfo.Column("externalContactRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePerson.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePerson.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServicePerson.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServicePerson: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysServicePerson.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("contactOptionId"), listOf("id")))
        val _indicesServicePerson: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServicePerson.add(TableInfo.Index("index_service_person_contactOptionId", false, listOf("contactOptionId"), listOf("ASC")))
        _indicesServicePerson.add(TableInfo.Index("index_service_person_active", false, listOf("active"), listOf("ASC")))
        _indicesServicePerson.add(TableInfo.Index("index_service_person_displayName", false, listOf("displayName"), listOf("ASC")))
        val _infoServicePerson: TableInfo = TableInfo("service_person", _columnsServicePerson, _foreignKeysServicePerson, _indicesServicePerson)
        val _existingServicePerson: TableInfo = read(connection, "service_person")
        if (!_infoServicePerson.equals(_existingServicePerson)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_person(com.prinefen.ezledger.data.local.entity.ServicePersonEntity).
              | Expected:
              |${_infoServicePerson}
              | Found:
              |${_existingServicePerson}
              """.trimMargin())
        }
        // No unique index is expected, so two service objects may share objectType and
        // displayName. Both option keys must use 'SET NULL' to match.
        val _columnsServiceObject: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceObject.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("objectType", TableInfo.Column("objectType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("customerOptionId", TableInfo.Column("customerOptionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("contactOptionId", TableInfo.Column("contactOptionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("externalRef", TableInfo.Column("externalRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceObject.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceObject: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysServiceObject.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("customerOptionId"), listOf("id")))
        _foreignKeysServiceObject.add(TableInfo.ForeignKey("custom_option", "SET NULL", "NO ACTION", listOf("contactOptionId"), listOf("id")))
        val _indicesServiceObject: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceObject.add(TableInfo.Index("index_service_object_customerOptionId", false, listOf("customerOptionId"), listOf("ASC")))
        _indicesServiceObject.add(TableInfo.Index("index_service_object_contactOptionId", false, listOf("contactOptionId"), listOf("ASC")))
        _indicesServiceObject.add(TableInfo.Index("index_service_object_objectType", false, listOf("objectType"), listOf("ASC")))
        _indicesServiceObject.add(TableInfo.Index("index_service_object_active", false, listOf("active"), listOf("ASC")))
        val _infoServiceObject: TableInfo = TableInfo("service_object", _columnsServiceObject, _foreignKeysServiceObject, _indicesServiceObject)
        val _existingServiceObject: TableInfo = read(connection, "service_object")
        if (!_infoServiceObject.equals(_existingServiceObject)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_object(com.prinefen.ezledger.data.local.entity.ServiceObjectEntity).
              | Expected:
              |${_infoServiceObject}
              | Found:
              |${_existingServiceObject}
              """.trimMargin())
        }
        // 'RESTRICT' is the delete action for both parents. RESTRICT fails the parent delete
        // immediately, whereas NO ACTION would wait until the end of the statement before
        // checking.
        val _columnsServiceDayRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceDayRecord.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("servicePersonId", TableInfo.Column("servicePersonId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("serviceObjectId", TableInfo.Column("serviceObjectId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("serviceDate", TableInfo.Column("serviceDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("totalDurationMinutes", TableInfo.Column("totalDurationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceDayRecord.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceDayRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysServiceDayRecord.add(TableInfo.ForeignKey("service_person", "RESTRICT", "NO ACTION", listOf("servicePersonId"), listOf("id")))
        _foreignKeysServiceDayRecord.add(TableInfo.ForeignKey("service_object", "RESTRICT", "NO ACTION", listOf("serviceObjectId"), listOf("id")))
        val _indicesServiceDayRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceDayRecord.add(TableInfo.Index("index_service_day_record_servicePersonId_serviceDate", false, listOf("servicePersonId", "serviceDate"), listOf("ASC", "ASC")))
        _indicesServiceDayRecord.add(TableInfo.Index("index_service_day_record_serviceObjectId_serviceDate", false, listOf("serviceObjectId", "serviceDate"), listOf("ASC", "ASC")))
        _indicesServiceDayRecord.add(TableInfo.Index("index_service_day_record_serviceDate", false, listOf("serviceDate"), listOf("ASC")))
        _indicesServiceDayRecord.add(TableInfo.Index("index_service_day_record_status", false, listOf("status"), listOf("ASC")))
        val _infoServiceDayRecord: TableInfo = TableInfo("service_day_record", _columnsServiceDayRecord, _foreignKeysServiceDayRecord, _indicesServiceDayRecord)
        val _existingServiceDayRecord: TableInfo = read(connection, "service_day_record")
        if (!_infoServiceDayRecord.equals(_existingServiceDayRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_day_record(com.prinefen.ezledger.data.local.entity.ServiceDayRecordEntity).
              | Expected:
              |${_infoServiceDayRecord}
              | Found:
              |${_existingServiceDayRecord}
              """.trimMargin())
        }
        // latitude and longitude are nullable REAL. The single cascade key ties each segment to
        // its day record.
        val _columnsServiceSegment: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceSegment.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("serviceRecordId", TableInfo.Column("serviceRecordId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("endedAt", TableInfo.Column("endedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("serviceLocation", TableInfo.Column("serviceLocation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("durationMinutes", TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceSegment.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceSegment: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysServiceSegment.add(TableInfo.ForeignKey("service_day_record", "CASCADE", "NO ACTION", listOf("serviceRecordId"), listOf("id")))
        val _indicesServiceSegment: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceSegment.add(TableInfo.Index("index_service_segment_serviceRecordId_startedAt", false, listOf("serviceRecordId", "startedAt"), listOf("ASC", "ASC")))
        _indicesServiceSegment.add(TableInfo.Index("index_service_segment_startedAt", false, listOf("startedAt"), listOf("ASC")))
        _indicesServiceSegment.add(TableInfo.Index("index_service_segment_status", false, listOf("status"), listOf("ASC")))
        val _infoServiceSegment: TableInfo = TableInfo("service_segment", _columnsServiceSegment, _foreignKeysServiceSegment, _indicesServiceSegment)
        val _existingServiceSegment: TableInfo = read(connection, "service_segment")
        if (!_infoServiceSegment.equals(_existingServiceSegment)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_segment(com.prinefen.ezledger.data.local.entity.ServiceSegmentEntity).
              | Expected:
              |${_infoServiceSegment}
              | Found:
              |${_existingServiceSegment}
              """.trimMargin())
        }
        // Column names are checked in snake_case, exactly as created. The four foreign keys use
        // three different delete actions: CASCADE for media and day record, RESTRICT for person,
        // and SET NULL for segment.
        val _columnsServiceEvidenceLink: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceEvidenceLink.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("is_service_photo", TableInfo.Column("is_service_photo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("service_person_id", TableInfo.Column("service_person_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("service_record_id", TableInfo.Column("service_record_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("service_segment_id", TableInfo.Column("service_segment_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("service_date", TableInfo.Column("service_date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("service_location", TableInfo.Column("service_location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("service_relation_type", TableInfo.Column("service_relation_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("ai_confidence", TableInfo.Column("ai_confidence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("ai_decision", TableInfo.Column("ai_decision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("user_confirmed", TableInfo.Column("user_confirmed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("source_type", TableInfo.Column("source_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("linked_at", TableInfo.Column("linked_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceEvidenceLink.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceEvidenceLink: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysServiceEvidenceLink.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        _foreignKeysServiceEvidenceLink.add(TableInfo.ForeignKey("service_person", "RESTRICT", "NO ACTION", listOf("service_person_id"), listOf("id")))
        _foreignKeysServiceEvidenceLink.add(TableInfo.ForeignKey("service_day_record", "CASCADE", "NO ACTION", listOf("service_record_id"), listOf("id")))
        _foreignKeysServiceEvidenceLink.add(TableInfo.ForeignKey("service_segment", "SET NULL", "NO ACTION", listOf("service_segment_id"), listOf("id")))
        val _indicesServiceEvidenceLink: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_mediaId", false, listOf("mediaId"), listOf("ASC")))
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_service_person_id", false, listOf("service_person_id"), listOf("ASC")))
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_service_record_id", false, listOf("service_record_id"), listOf("ASC")))
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_service_segment_id", false, listOf("service_segment_id"), listOf("ASC")))
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_service_date", false, listOf("service_date"), listOf("ASC")))
        // Unique index entry with columns in the order record, media, segment. A lookup on
        // service_record_id alone is also served by the separate single-column index above.
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_service_record_id_mediaId_service_segment_id", true, listOf("service_record_id", "mediaId", "service_segment_id"), listOf("ASC", "ASC", "ASC")))
        _indicesServiceEvidenceLink.add(TableInfo.Index("index_service_evidence_link_user_confirmed_ai_decision", false, listOf("user_confirmed", "ai_decision"), listOf("ASC", "ASC")))
        val _infoServiceEvidenceLink: TableInfo = TableInfo("service_evidence_link", _columnsServiceEvidenceLink, _foreignKeysServiceEvidenceLink, _indicesServiceEvidenceLink)
        val _existingServiceEvidenceLink: TableInfo = read(connection, "service_evidence_link")
        if (!_infoServiceEvidenceLink.equals(_existingServiceEvidenceLink)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_evidence_link(com.prinefen.ezledger.data.local.entity.ServiceEvidenceLinkEntity).
              | Expected:
              |${_infoServiceEvidenceLink}
              | Found:
              |${_existingServiceEvidenceLink}
              """.trimMargin())
        }
        // serviceObjectId is the nullable column and is cleared when its object is deleted;
        // servicePersonId cascades, so rules never outlive their person.
        val _columnsCompensationRule: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCompensationRule.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("servicePersonId", TableInfo.Column("servicePersonId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("serviceObjectId", TableInfo.Column("serviceObjectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("ruleType", TableInfo.Column("ruleType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("shiftMinutes", TableInfo.Column("shiftMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("effectiveFrom", TableInfo.Column("effectiveFrom", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("effectiveTo", TableInfo.Column("effectiveTo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("active", TableInfo.Column("active", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCompensationRule.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCompensationRule: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysCompensationRule.add(TableInfo.ForeignKey("service_person", "CASCADE", "NO ACTION", listOf("servicePersonId"), listOf("id")))
        _foreignKeysCompensationRule.add(TableInfo.ForeignKey("service_object", "SET NULL", "NO ACTION", listOf("serviceObjectId"), listOf("id")))
        val _indicesCompensationRule: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCompensationRule.add(TableInfo.Index("index_compensation_rule_servicePersonId_effectiveFrom", false, listOf("servicePersonId", "effectiveFrom"), listOf("ASC", "ASC")))
        _indicesCompensationRule.add(TableInfo.Index("index_compensation_rule_serviceObjectId", false, listOf("serviceObjectId"), listOf("ASC")))
        _indicesCompensationRule.add(TableInfo.Index("index_compensation_rule_ruleType_active", false, listOf("ruleType", "active"), listOf("ASC", "ASC")))
        val _infoCompensationRule: TableInfo = TableInfo("compensation_rule", _columnsCompensationRule, _foreignKeysCompensationRule, _indicesCompensationRule)
        val _existingCompensationRule: TableInfo = read(connection, "compensation_rule")
        if (!_infoCompensationRule.equals(_existingCompensationRule)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |compensation_rule(com.prinefen.ezledger.data.local.entity.CompensationRuleEntity).
              | Expected:
              |${_infoCompensationRule}
              | Found:
              |${_existingCompensationRule}
              """.trimMargin())
        }
        // receiptId and billMediaId are the nullable columns, matching their SET NULL keys. SET
        // NULL needs a nullable column, since writing NULL into a NOT NULL column would fail the
        // delete.
        val _columnsServiceBillingPayment: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsServiceBillingPayment.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("serviceRecordId", TableInfo.Column("serviceRecordId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("receiptId", TableInfo.Column("receiptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("billMediaId", TableInfo.Column("billMediaId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("billedAmountMinor", TableInfo.Column("billedAmountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("paidAmountMinor", TableInfo.Column("paidAmountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("billingStatus", TableInfo.Column("billingStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("paymentStatus", TableInfo.Column("paymentStatus", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("dueDate", TableInfo.Column("dueDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("paidAt", TableInfo.Column("paidAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("transactionRef", TableInfo.Column("transactionRef", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsServiceBillingPayment.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysServiceBillingPayment: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysServiceBillingPayment.add(TableInfo.ForeignKey("service_day_record", "CASCADE", "NO ACTION", listOf("serviceRecordId"), listOf("id")))
        _foreignKeysServiceBillingPayment.add(TableInfo.ForeignKey("receipt", "SET NULL", "NO ACTION", listOf("receiptId"), listOf("id")))
        _foreignKeysServiceBillingPayment.add(TableInfo.ForeignKey("media_file", "SET NULL", "NO ACTION", listOf("billMediaId"), listOf("id")))
        val _indicesServiceBillingPayment: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesServiceBillingPayment.add(TableInfo.Index("index_service_billing_payment_serviceRecordId", false, listOf("serviceRecordId"), listOf("ASC")))
        _indicesServiceBillingPayment.add(TableInfo.Index("index_service_billing_payment_receiptId", false, listOf("receiptId"), listOf("ASC")))
        _indicesServiceBillingPayment.add(TableInfo.Index("index_service_billing_payment_billMediaId", false, listOf("billMediaId"), listOf("ASC")))
        _indicesServiceBillingPayment.add(TableInfo.Index("index_service_billing_payment_paymentStatus", false, listOf("paymentStatus"), listOf("ASC")))
        _indicesServiceBillingPayment.add(TableInfo.Index("index_service_billing_payment_billingStatus", false, listOf("billingStatus"), listOf("ASC")))
        val _infoServiceBillingPayment: TableInfo = TableInfo("service_billing_payment", _columnsServiceBillingPayment, _foreignKeysServiceBillingPayment, _indicesServiceBillingPayment)
        val _existingServiceBillingPayment: TableInfo = read(connection, "service_billing_payment")
        if (!_infoServiceBillingPayment.equals(_existingServiceBillingPayment)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |service_billing_payment(com.prinefen.ezledger.data.local.entity.ServiceBillingPaymentEntity).
              | Expected:
              |${_infoServiceBillingPayment}
              | Found:
              |${_existingServiceBillingPayment}
              """.trimMargin())
        }
        // No unique index on person and period is expected, so two requests for the same person
        // and periodStart are allowed by the schema.
        val _columnsPaymentRequest: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPaymentRequest.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("servicePersonId", TableInfo.Column("servicePersonId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("serviceObjectId", TableInfo.Column("serviceObjectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("periodStart", TableInfo.Column("periodStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("periodEnd", TableInfo.Column("periodEnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("submittedAt", TableInfo.Column("submittedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("approvedAt", TableInfo.Column("approvedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("paidAt", TableInfo.Column("paidAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequest.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPaymentRequest: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPaymentRequest.add(TableInfo.ForeignKey("service_person", "RESTRICT", "NO ACTION", listOf("servicePersonId"), listOf("id")))
        _foreignKeysPaymentRequest.add(TableInfo.ForeignKey("service_object", "SET NULL", "NO ACTION", listOf("serviceObjectId"), listOf("id")))
        val _indicesPaymentRequest: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPaymentRequest.add(TableInfo.Index("index_payment_request_servicePersonId_periodStart", false, listOf("servicePersonId", "periodStart"), listOf("ASC", "ASC")))
        _indicesPaymentRequest.add(TableInfo.Index("index_payment_request_serviceObjectId", false, listOf("serviceObjectId"), listOf("ASC")))
        _indicesPaymentRequest.add(TableInfo.Index("index_payment_request_status", false, listOf("status"), listOf("ASC")))
        val _infoPaymentRequest: TableInfo = TableInfo("payment_request", _columnsPaymentRequest, _foreignKeysPaymentRequest, _indicesPaymentRequest)
        val _existingPaymentRequest: TableInfo = read(connection, "payment_request")
        if (!_infoPaymentRequest.equals(_existingPaymentRequest)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |payment_request(com.prinefen.ezledger.data.local.entity.PaymentRequestEntity).
              | Expected:
              |${_infoPaymentRequest}
              | Found:
              |${_existingPaymentRequest}
              """.trimMargin())
        }
        // Both key columns also carry CASCADE foreign keys. Only serviceRecordId has its own index
        // entry, because paymentRequestId is already the leading key column.
        val _columnsPaymentRequestRecord: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPaymentRequestRecord.put("paymentRequestId", TableInfo.Column("paymentRequestId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequestRecord.put("serviceRecordId", TableInfo.Column("serviceRecordId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequestRecord.put("amountMinor", TableInfo.Column("amountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPaymentRequestRecord.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPaymentRequestRecord: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPaymentRequestRecord.add(TableInfo.ForeignKey("payment_request", "CASCADE", "NO ACTION", listOf("paymentRequestId"), listOf("id")))
        _foreignKeysPaymentRequestRecord.add(TableInfo.ForeignKey("service_day_record", "CASCADE", "NO ACTION", listOf("serviceRecordId"), listOf("id")))
        val _indicesPaymentRequestRecord: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPaymentRequestRecord.add(TableInfo.Index("index_payment_request_record_serviceRecordId", false, listOf("serviceRecordId"), listOf("ASC")))
        val _infoPaymentRequestRecord: TableInfo = TableInfo("payment_request_record", _columnsPaymentRequestRecord, _foreignKeysPaymentRequestRecord, _indicesPaymentRequestRecord)
        val _existingPaymentRequestRecord: TableInfo = read(connection, "payment_request_record")
        if (!_infoPaymentRequestRecord.equals(_existingPaymentRequestRecord)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |payment_request_record(com.prinefen.ezledger.data.local.entity.PaymentRequestRecordEntity).
              | Expected:
              |${_infoPaymentRequestRecord}
              | Found:
              |${_existingPaymentRequestRecord}
              """.trimMargin())
        }
        // Four foreign keys with two delete actions are expected: RESTRICT for the person, and SET
        // NULL for the object, the payment request and the export media file.
        val _columnsMonthlyReportSnapshot: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMonthlyReportSnapshot.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("servicePersonId", TableInfo.Column("servicePersonId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("serviceObjectId", TableInfo.Column("serviceObjectId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("paymentRequestId", TableInfo.Column("paymentRequestId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("periodStart", TableInfo.Column("periodStart", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("periodEnd", TableInfo.Column("periodEnd", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("totalDurationMinutes", TableInfo.Column("totalDurationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("serviceAmountMinor", TableInfo.Column("serviceAmountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("billedAmountMinor", TableInfo.Column("billedAmountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("paidAmountMinor", TableInfo.Column("paidAmountMinor", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("snapshotVersion", TableInfo.Column("snapshotVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("exportMediaId", TableInfo.Column("exportMediaId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("confirmedAt", TableInfo.Column("confirmedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMonthlyReportSnapshot.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMonthlyReportSnapshot: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMonthlyReportSnapshot.add(TableInfo.ForeignKey("service_person", "RESTRICT", "NO ACTION", listOf("servicePersonId"), listOf("id")))
        _foreignKeysMonthlyReportSnapshot.add(TableInfo.ForeignKey("service_object", "SET NULL", "NO ACTION", listOf("serviceObjectId"), listOf("id")))
        _foreignKeysMonthlyReportSnapshot.add(TableInfo.ForeignKey("payment_request", "SET NULL", "NO ACTION", listOf("paymentRequestId"), listOf("id")))
        _foreignKeysMonthlyReportSnapshot.add(TableInfo.ForeignKey("media_file", "SET NULL", "NO ACTION", listOf("exportMediaId"), listOf("id")))
        val _indicesMonthlyReportSnapshot: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMonthlyReportSnapshot.add(TableInfo.Index("index_monthly_report_snapshot_servicePersonId_periodStart_snapshotVersion", true, listOf("servicePersonId", "periodStart", "snapshotVersion"), listOf("ASC", "ASC", "ASC")))
        _indicesMonthlyReportSnapshot.add(TableInfo.Index("index_monthly_report_snapshot_serviceObjectId", false, listOf("serviceObjectId"), listOf("ASC")))
        _indicesMonthlyReportSnapshot.add(TableInfo.Index("index_monthly_report_snapshot_paymentRequestId", false, listOf("paymentRequestId"), listOf("ASC")))
        _indicesMonthlyReportSnapshot.add(TableInfo.Index("index_monthly_report_snapshot_exportMediaId", false, listOf("exportMediaId"), listOf("ASC")))
        _indicesMonthlyReportSnapshot.add(TableInfo.Index("index_monthly_report_snapshot_status", false, listOf("status"), listOf("ASC")))
        val _infoMonthlyReportSnapshot: TableInfo = TableInfo("monthly_report_snapshot", _columnsMonthlyReportSnapshot, _foreignKeysMonthlyReportSnapshot, _indicesMonthlyReportSnapshot)
        val _existingMonthlyReportSnapshot: TableInfo = read(connection, "monthly_report_snapshot")
        if (!_infoMonthlyReportSnapshot.equals(_existingMonthlyReportSnapshot)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |monthly_report_snapshot(com.prinefen.ezledger.data.local.entity.MonthlyReportSnapshotEntity).
              | Expected:
              |${_infoMonthlyReportSnapshot}
              | Found:
              |${_existingMonthlyReportSnapshot}
              """.trimMargin())
        }
        // Defaults are expected for every non-key column except the nullable latitude and
        // longitude, including '0' for updatedAt, which most other tables declare without a
        // default.
        val _columnsPipelineState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPipelineState.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("sourceType", TableInfo.Column("sourceType", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("semanticType", TableInfo.Column("semanticType", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("embeddedDocumentType", TableInfo.Column("embeddedDocumentType", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("stage", TableInfo.Column("stage", "TEXT", true, 0, "'DISCOVERED'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("stageReason", TableInfo.Column("stageReason", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("sourceDate", TableInfo.Column("sourceDate", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("sourceDateSource", TableInfo.Column("sourceDateSource", "TEXT", true, 0, "'UNKNOWN'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("longitude", TableInfo.Column("longitude", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("geoCity", TableInfo.Column("geoCity", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("geoAddress", TableInfo.Column("geoAddress", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("ocrAddress", TableInfo.Column("ocrAddress", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("locationSource", TableInfo.Column("locationSource", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("locationSemantic", TableInfo.Column("locationSemantic", "TEXT", true, 0, "'NONE'", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("eventLocalDate", TableInfo.Column("eventLocalDate", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("classificationReason", TableInfo.Column("classificationReason", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("classificationConfidence", TableInfo.Column("classificationConfidence", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPipelineState.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPipelineState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysPipelineState.add(TableInfo.ForeignKey("media_file", "CASCADE", "NO ACTION", listOf("mediaId"), listOf("id")))
        val _indicesPipelineState: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPipelineState.add(TableInfo.Index("index_pipeline_state_sourceType", false, listOf("sourceType"), listOf("ASC")))
        _indicesPipelineState.add(TableInfo.Index("index_pipeline_state_semanticType", false, listOf("semanticType"), listOf("ASC")))
        _indicesPipelineState.add(TableInfo.Index("index_pipeline_state_stage", false, listOf("stage"), listOf("ASC")))
        _indicesPipelineState.add(TableInfo.Index("index_pipeline_state_locationSource", false, listOf("locationSource"), listOf("ASC")))
        _indicesPipelineState.add(TableInfo.Index("index_pipeline_state_eventLocalDate", false, listOf("eventLocalDate"), listOf("ASC")))
        _indicesPipelineState.add(TableInfo.Index("index_pipeline_state_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoPipelineState: TableInfo = TableInfo("pipeline_state", _columnsPipelineState, _foreignKeysPipelineState, _indicesPipelineState)
        val _existingPipelineState: TableInfo = read(connection, "pipeline_state")
        if (!_infoPipelineState.equals(_existingPipelineState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pipeline_state(com.prinefen.ezledger.data.local.entity.PipelineStateEntity).
              | Expected:
              |${_infoPipelineState}
              | Found:
              |${_existingPipelineState}
              """.trimMargin())
        }
        // Key positions 1, 2 and 3 follow PRIMARY KEY(bucketStart, metricKey, dimension). The text
        // key columns have no default, so each row names its metric and dimension explicitly.
        val _columnsRuntimeMetricBucket: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRuntimeMetricBucket.put("bucketStart", TableInfo.Column("bucketStart", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("metricKey", TableInfo.Column("metricKey", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("dimension", TableInfo.Column("dimension", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("count", TableInfo.Column("count", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("durationTotalMs", TableInfo.Column("durationTotalMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("durationMaxMs", TableInfo.Column("durationMaxMs", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("lastValue", TableInfo.Column("lastValue", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsRuntimeMetricBucket.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRuntimeMetricBucket: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRuntimeMetricBucket: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRuntimeMetricBucket.add(TableInfo.Index("index_runtime_metric_bucket_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        _indicesRuntimeMetricBucket.add(TableInfo.Index("index_runtime_metric_bucket_metricKey_bucketStart", false, listOf("metricKey", "bucketStart"), listOf("ASC", "ASC")))
        val _infoRuntimeMetricBucket: TableInfo = TableInfo("runtime_metric_bucket", _columnsRuntimeMetricBucket, _foreignKeysRuntimeMetricBucket, _indicesRuntimeMetricBucket)
        val _existingRuntimeMetricBucket: TableInfo = read(connection, "runtime_metric_bucket")
        if (!_infoRuntimeMetricBucket.equals(_existingRuntimeMetricBucket)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |runtime_metric_bucket(com.prinefen.ezledger.data.local.entity.RuntimeMetricBucketEntity).
              | Expected:
              |${_infoRuntimeMetricBucket}
              | Found:
              |${_existingRuntimeMetricBucket}
              """.trimMargin())
        }
        // The entity class named in this block's failure message is WorkerRunEntity, whose name
        // does not follow the worker_run_log table name, so a search by table name alone will not
        // find the entity.
        val _columnsWorkerRunLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWorkerRunLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("workId", TableInfo.Column("workId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("workerName", TableInfo.Column("workerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("startedAt", TableInfo.Column("startedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("finishedAt", TableInfo.Column("finishedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("result", TableInfo.Column("result", "TEXT", true, 0, "'RUNNING'", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("errorClass", TableInfo.Column("errorClass", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("errorMessage", TableInfo.Column("errorMessage", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("runAttemptCount", TableInfo.Column("runAttemptCount", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsWorkerRunLog.put("rowsProcessed", TableInfo.Column("rowsProcessed", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWorkerRunLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWorkerRunLog: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWorkerRunLog.add(TableInfo.Index("index_worker_run_log_workId", true, listOf("workId"), listOf("ASC")))
        _indicesWorkerRunLog.add(TableInfo.Index("index_worker_run_log_workerName_startedAt", false, listOf("workerName", "startedAt"), listOf("ASC", "ASC")))
        _indicesWorkerRunLog.add(TableInfo.Index("index_worker_run_log_result_finishedAt", false, listOf("result", "finishedAt"), listOf("ASC", "ASC")))
        val _infoWorkerRunLog: TableInfo = TableInfo("worker_run_log", _columnsWorkerRunLog, _foreignKeysWorkerRunLog, _indicesWorkerRunLog)
        val _existingWorkerRunLog: TableInfo = read(connection, "worker_run_log")
        if (!_infoWorkerRunLog.equals(_existingWorkerRunLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |worker_run_log(com.prinefen.ezledger.data.local.entity.WorkerRunEntity).
              | Expected:
              |${_infoWorkerRunLog}
              | Found:
              |${_existingWorkerRunLog}
              """.trimMargin())
        }
        // An empty foreign key set is expected. Adding a key to media_file or receipt in a
        // migration would make this table fail validation until this block changes as well.
        val _columnsFileChangeLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFileChangeLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("fileUid", TableInfo.Column("fileUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("changeType", TableInfo.Column("changeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("fieldName", TableInfo.Column("fieldName", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("oldValue", TableInfo.Column("oldValue", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("newValue", TableInfo.Column("newValue", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("actor", TableInfo.Column("actor", "TEXT", true, 0, "'SYSTEM'", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("reason", TableInfo.Column("reason", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("receiptId", TableInfo.Column("receiptId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFileChangeLog.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFileChangeLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFileChangeLog: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFileChangeLog.add(TableInfo.Index("index_file_change_log_mediaId_createdAt", false, listOf("mediaId", "createdAt"), listOf("ASC", "ASC")))
        _indicesFileChangeLog.add(TableInfo.Index("index_file_change_log_fileUid_createdAt", false, listOf("fileUid", "createdAt"), listOf("ASC", "ASC")))
        _indicesFileChangeLog.add(TableInfo.Index("index_file_change_log_changeType_createdAt", false, listOf("changeType", "createdAt"), listOf("ASC", "ASC")))
        _indicesFileChangeLog.add(TableInfo.Index("index_file_change_log_actor_createdAt", false, listOf("actor", "createdAt"), listOf("ASC", "ASC")))
        val _infoFileChangeLog: TableInfo = TableInfo("file_change_log", _columnsFileChangeLog, _foreignKeysFileChangeLog, _indicesFileChangeLog)
        val _existingFileChangeLog: TableInfo = read(connection, "file_change_log")
        if (!_infoFileChangeLog.equals(_existingFileChangeLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |file_change_log(com.prinefen.ezledger.data.local.entity.FileChangeLogEntity).
              | Expected:
              |${_infoFileChangeLog}
              | Found:
              |${_existingFileChangeLog}
              """.trimMargin())
        }
        // Every column is expected NOT NULL with no default, and there are no foreign keys,
        // matching the CREATE statement column for column.
        val _columnsWatermarkEvidence: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWatermarkEvidence.put("mediaId", TableInfo.Column("mediaId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("rawText", TableInfo.Column("rawText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("dateText", TableInfo.Column("dateText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("timeText", TableInfo.Column("timeText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("locationText", TableInfo.Column("locationText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("resolvedLocation", TableInfo.Column("resolvedLocation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("project", TableInfo.Column("project", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("person", TableInfo.Column("person", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("customer", TableInfo.Column("customer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("purpose", TableInfo.Column("purpose", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("normalizedTokens", TableInfo.Column("normalizedTokens", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("normalizedSearchText", TableInfo.Column("normalizedSearchText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("confidence", TableInfo.Column("confidence", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsWatermarkEvidence.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysWatermarkEvidence: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWatermarkEvidence: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWatermarkEvidence.add(TableInfo.Index("index_watermark_evidence_normalizedSearchText", false, listOf("normalizedSearchText"), listOf("ASC")))
        _indicesWatermarkEvidence.add(TableInfo.Index("index_watermark_evidence_updatedAt", false, listOf("updatedAt"), listOf("ASC")))
        val _infoWatermarkEvidence: TableInfo = TableInfo("watermark_evidence", _columnsWatermarkEvidence, _foreignKeysWatermarkEvidence, _indicesWatermarkEvidence)
        val _existingWatermarkEvidence: TableInfo = read(connection, "watermark_evidence")
        if (!_infoWatermarkEvidence.equals(_existingWatermarkEvidence)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |watermark_evidence(com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity).
              | Expected:
              |${_infoWatermarkEvidence}
              | Found:
              |${_existingWatermarkEvidence}
              """.trimMargin())
        }
        // receiptKey is a TEXT primary key at position 1. leaseToken is expected with no default
        // here, matching its CREATE statement, whereas the lease columns in processing_task and
        // media_change_queue are expected with one.
        val _columnsAiApplyOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAiApplyOutbox.put("receiptKey", TableInfo.Column("receiptKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("ownerUserId", TableInfo.Column("ownerUserId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("requestUid", TableInfo.Column("requestUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("endpoint", TableInfo.Column("endpoint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("payload", TableInfo.Column("payload", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("leaseToken", TableInfo.Column("leaseToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("leaseUntil", TableInfo.Column("leaseUntil", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("lastHttpStatus", TableInfo.Column("lastHttpStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAiApplyOutbox.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAiApplyOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAiApplyOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAiApplyOutbox.add(TableInfo.Index("index_ai_apply_outbox_ownerUserId_state_nextAttemptAt", false, listOf("ownerUserId", "state", "nextAttemptAt"), listOf("ASC", "ASC", "ASC")))
        val _infoAiApplyOutbox: TableInfo = TableInfo("ai_apply_outbox", _columnsAiApplyOutbox, _foreignKeysAiApplyOutbox, _indicesAiApplyOutbox)
        val _existingAiApplyOutbox: TableInfo = read(connection, "ai_apply_outbox")
        if (!_infoAiApplyOutbox.equals(_existingAiApplyOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |ai_apply_outbox(com.prinefen.ezledger.data.local.entity.AiApplyOutboxEntity).
              | Expected:
              |${_infoAiApplyOutbox}
              | Found:
              |${_existingAiApplyOutbox}
              """.trimMargin())
        }
        // Reached only after every table block has matched; the null message means there is
        // nothing to report.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Lists the table names whose writes the tracker watches; queries observed through Room run
   * again when a table they read changes. The empty shadow-table and view maps mean no name is
   * mapped to another table before tracking.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val shadowTablesMap = mutableMapOf<String, String>()
    val viewTables = mutableMapOf<String, Set<String>>()
    // This list names the same tables as createAllTables. A table left out here would be written
    // without ever notifying observers of that table.
    return InvalidationTracker(this, shadowTablesMap, viewTables, "media_file", "monetary_queue",
        "import_queue_number", "image_analysis", "file_duplicate", "receipt", "file_association",
        "expense_association", "association_caption", "processing_task", "scan_session",
        "custom_option", "translation_entry", "file_metadata", "document_analysis",
        "accounting_mapping", "classification_feedback", "directory_metadata", "journal_record",
        "event_record", "receipt_link_context", "media_link_context", "material_attribute",
        "media_change_queue", "media_scan_checkpoint", "analysis_revision", "service_person",
        "service_object", "service_day_record", "service_segment", "service_evidence_link",
        "compensation_rule", "service_billing_payment", "payment_request", "payment_request_record",
        "monthly_report_snapshot", "pipeline_state", "runtime_metric_bucket", "worker_run_log",
        "file_change_log", "watermark_evidence", "ai_apply_outbox")
  }

  /**
   * Deletes every row from the listed tables and keeps the schema; the true argument tells the
   * base class that foreign keys exist among these tables. The order differs from createAllTables
   * in one place: service_day_record comes before service_person and service_object.
   */
  public override fun clearAllTables() {
    super.performClear(true, "media_file", "monetary_queue", "import_queue_number", "image_analysis",
        "file_duplicate", "receipt", "file_association", "expense_association", "association_caption",
        "processing_task", "scan_session", "custom_option", "translation_entry", "file_metadata",
        "document_analysis", "accounting_mapping", "classification_feedback", "directory_metadata",
        "journal_record", "event_record", "receipt_link_context", "media_link_context",
        "material_attribute", "media_change_queue", "media_scan_checkpoint", "analysis_revision",
        "service_day_record", "service_person", "service_object", "service_segment",
        "service_evidence_link", "compensation_rule", "service_billing_payment", "payment_request",
        "payment_request_record", "monthly_report_snapshot", "pipeline_state", "runtime_metric_bucket",
        "worker_run_log", "file_change_log", "watermark_evidence", "ai_apply_outbox")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports through
   * getRequiredConverters, so the base class can match them against the converters supplied when
   * the database is built. Every DAO with an accessor below appears here exactly once.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
    typeConvertersMap.put(AiApplyOutboxDao::class, AiApplyOutboxDao_Impl.getRequiredConverters())
    typeConvertersMap.put(MediaDao::class, MediaDao_Impl.getRequiredConverters())
    typeConvertersMap.put(MonetaryQueueDao::class, MonetaryQueueDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ImportQueueNumberDao::class, ImportQueueNumberDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ReceiptDao::class, ReceiptDao_Impl.getRequiredConverters())
    typeConvertersMap.put(AssociationDao::class, AssociationDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ExpenseAssociationDao::class, ExpenseAssociationDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ProcessingTaskDao::class, ProcessingTaskDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ScanSessionDao::class, ScanSessionDao_Impl.getRequiredConverters())
    typeConvertersMap.put(CustomOptionDao::class, CustomOptionDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ImageAnalysisDao::class, ImageAnalysisDao_Impl.getRequiredConverters())
    typeConvertersMap.put(FileDuplicateDao::class, FileDuplicateDao_Impl.getRequiredConverters())
    typeConvertersMap.put(TranslationDao::class, TranslationDao_Impl.getRequiredConverters())
    typeConvertersMap.put(FileMetadataDao::class, FileMetadataDao_Impl.getRequiredConverters())
    typeConvertersMap.put(DocumentAnalysisDao::class, DocumentAnalysisDao_Impl.getRequiredConverters())
    typeConvertersMap.put(AccountingMappingDao::class, AccountingMappingDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ClassificationFeedbackDao::class, ClassificationFeedbackDao_Impl.getRequiredConverters())
    typeConvertersMap.put(CategoryDao::class, CategoryDao_Impl.getRequiredConverters())
    typeConvertersMap.put(JournalDao::class, JournalDao_Impl.getRequiredConverters())
    typeConvertersMap.put(MaterialAttributeDao::class, MaterialAttributeDao_Impl.getRequiredConverters())
    typeConvertersMap.put(MediaChangeQueueDao::class, MediaChangeQueueDao_Impl.getRequiredConverters())
    typeConvertersMap.put(MediaScanCheckpointDao::class, MediaScanCheckpointDao_Impl.getRequiredConverters())
    typeConvertersMap.put(AnalysisRevisionDao::class, AnalysisRevisionDao_Impl.getRequiredConverters())
    typeConvertersMap.put(ServiceDao::class, ServiceDao_Impl.getRequiredConverters())
    typeConvertersMap.put(PipelineStateDao::class, PipelineStateDao_Impl.getRequiredConverters())
    typeConvertersMap.put(RuntimeMetricDao::class, RuntimeMetricDao_Impl.getRequiredConverters())
    typeConvertersMap.put(WorkerRunDao::class, WorkerRunDao_Impl.getRequiredConverters())
    typeConvertersMap.put(FileChangeLogDao::class, FileChangeLogDao_Impl.getRequiredConverters())
    typeConvertersMap.put(WatermarkEvidenceDao::class, WatermarkEvidenceDao_Impl.getRequiredConverters())
    return typeConvertersMap
  }

  /**
   * Returns an empty set: the database declares no automatic migration specs, so no spec instances
   * need to be supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so this class contributes no migration steps of its own.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val autoMigrations = mutableListOf<Migration>()
    return autoMigrations
  }

  /**
   * Each accessor returns its Lazy value: the DAO is created on the first call, and the same
   * instance is returned on every later call to this database object.
   */
  public override fun aiApplyOutboxDao(): AiApplyOutboxDao = _aiApplyOutboxDao.value

  public override fun mediaDao(): MediaDao = _mediaDao.value

  public override fun monetaryQueueDao(): MonetaryQueueDao = _monetaryQueueDao.value

  public override fun importQueueNumberDao(): ImportQueueNumberDao = _importQueueNumberDao.value

  public override fun receiptDao(): ReceiptDao = _receiptDao.value

  public override fun associationDao(): AssociationDao = _associationDao.value

  public override fun expenseAssociationDao(): ExpenseAssociationDao = _expenseAssociationDao.value

  public override fun processingTaskDao(): ProcessingTaskDao = _processingTaskDao.value

  public override fun scanSessionDao(): ScanSessionDao = _scanSessionDao.value

  public override fun customOptionDao(): CustomOptionDao = _customOptionDao.value

  public override fun imageAnalysisDao(): ImageAnalysisDao = _imageAnalysisDao.value

  public override fun fileDuplicateDao(): FileDuplicateDao = _fileDuplicateDao.value

  public override fun translationDao(): TranslationDao = _translationDao.value

  public override fun fileMetadataDao(): FileMetadataDao = _fileMetadataDao.value

  public override fun documentAnalysisDao(): DocumentAnalysisDao = _documentAnalysisDao.value

  public override fun accountingMappingDao(): AccountingMappingDao = _accountingMappingDao.value

  public override fun classificationFeedbackDao(): ClassificationFeedbackDao =
      _classificationFeedbackDao.value

  public override fun categoryDao(): CategoryDao = _categoryDao.value

  public override fun journalDao(): JournalDao = _journalDao.value

  public override fun materialAttributeDao(): MaterialAttributeDao = _materialAttributeDao.value

  public override fun mediaChangeQueueDao(): MediaChangeQueueDao = _mediaChangeQueueDao.value

  public override fun mediaScanCheckpointDao(): MediaScanCheckpointDao =
      _mediaScanCheckpointDao.value

  public override fun analysisRevisionDao(): AnalysisRevisionDao = _analysisRevisionDao.value

  public override fun serviceDao(): ServiceDao = _serviceDao.value

  public override fun pipelineStateDao(): PipelineStateDao = _pipelineStateDao.value

  public override fun runtimeMetricDao(): RuntimeMetricDao = _runtimeMetricDao.value

  public override fun workerRunDao(): WorkerRunDao = _workerRunDao.value

  public override fun fileChangeLogDao(): FileChangeLogDao = _fileChangeLogDao.value

  /**
   * The last accessor. Each of these overrides a member of AppDatabase, and adding a DAO means
   * adding a Lazy field, an accessor and a converter-map entry together.
   */
  public override fun watermarkEvidenceDao(): WatermarkEvidenceDao = _watermarkEvidenceDao.value
}
