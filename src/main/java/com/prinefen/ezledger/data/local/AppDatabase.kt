/*
 * Defines the app's Room database at schema version 26 and the only supported way to open it. The
 * entity list fixes which tables Room creates on a fresh install, and the abstract accessors hand
 * out the DAOs. The companion object holds one process-wide instance and a chain of Migration
 * objects that carry an installed database from version 1 up to 26, one version at a time. Many
 * steps also reshape data: they backfill new per-media tables from media_file and receipt, rewrite
 * stored labels as codes, and demote or requeue rows for review. getInstance registers every step
 * and adds an open callback that installs what entities cannot express, a trigger for permanent
 * F-prefixed file numbers and the import queue numbering. Because steps run in ascending order,
 * later ones rely on earlier results; for example, MIGRATION_22_23 copies the file numbers that
 * MIGRATION_21_22 wrote.
 */
package com.prinefen.ezledger.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.prinefen.ezledger.data.local.dao.AccountingMappingDao
import com.prinefen.ezledger.data.local.dao.AiApplyOutboxDao
import com.prinefen.ezledger.data.local.dao.AnalysisRevisionDao
import com.prinefen.ezledger.data.local.dao.AssociationDao
import com.prinefen.ezledger.data.local.dao.CategoryDao
import com.prinefen.ezledger.data.local.dao.ClassificationFeedbackDao
import com.prinefen.ezledger.data.local.dao.CustomOptionDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.ExpenseAssociationDao
import com.prinefen.ezledger.data.local.dao.FileChangeLogDao
import com.prinefen.ezledger.data.local.dao.FileDuplicateDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.dao.ImportQueueNumberDao
import com.prinefen.ezledger.data.local.dao.JournalDao
import com.prinefen.ezledger.data.local.dao.MaterialAttributeDao
import com.prinefen.ezledger.data.local.dao.MediaChangeQueueDao
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.MediaScanCheckpointDao
import com.prinefen.ezledger.data.local.dao.MonetaryQueueDao
import com.prinefen.ezledger.data.local.dao.PipelineStateDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.dao.RuntimeMetricDao
import com.prinefen.ezledger.data.local.dao.ScanSessionDao
import com.prinefen.ezledger.data.local.dao.ServiceDao
import com.prinefen.ezledger.data.local.dao.TranslationDao
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao
import com.prinefen.ezledger.data.local.dao.WorkerRunDao
import com.prinefen.ezledger.data.local.entity.*

@Database(
    entities = [
        ScanSessionEntity::class,
        CustomOptionEntity::class,
        DirectoryMetadataEntity::class,
        MediaFileEntity::class,
        FileChangeLogEntity::class,
        MediaChangeQueueEntity::class,
        MediaScanCheckpointEntity::class,
        ReceiptEntity::class,
        ExpenseAssociationEntity::class,
        FileAssociationEntity::class,
        WatermarkEvidenceEntity::class,
        JournalRecordEntity::class,
        EventRecordEntity::class,
        ImportQueueNumberEntity::class,
        MonetaryQueueEntity::class,
        ReceiptLinkContextEntity::class,
        MediaLinkContextEntity::class,
        AssociationCaptionEntity::class,
        TranslationEntryEntity::class,
        ImageAnalysisEntity::class,
        FileMetadataEntity::class,
        DocumentAnalysisEntity::class,
        MaterialAttributeEntity::class,
        PipelineStateEntity::class,
        RuntimeMetricBucketEntity::class,
        WorkerRunEntity::class,
        AccountingMappingEntity::class,
        ClassificationFeedbackEntity::class,
        AnalysisRevisionEntity::class,
        FileDuplicateEntity::class,
        ProcessingTaskEntity::class,
        AiApplyOutboxEntity::class,
        ServicePersonEntity::class,
        ServiceObjectEntity::class,
        ServiceDayRecordEntity::class,
        ServiceSegmentEntity::class,
        ServiceEvidenceLinkEntity::class,
        CompensationRuleEntity::class,
        ServiceBillingPaymentEntity::class,
        PaymentRequestEntity::class,
        PaymentRequestRecordEntity::class,
        MonthlyReportSnapshotEntity::class
    ],
    version = 26,
    exportSchema = false
)
/**
 * Room generates the concrete subclass. After every migration, Room compares the resulting tables
 * with these entities, so every CREATE and ALTER below must match an entity's columns,
 * nullability, primary key, foreign keys and indexes, or opening fails. Raising the version to 27
 * needs a Migration(26, 27) registered in getInstance.
 */
abstract class AppDatabase : RoomDatabase() {
    // Each abstract accessor is implemented by Room's generated code and returns a DAO over these
    // tables. Callers get the database through getInstance, so every DAO in the process comes from
    // the one shared instance.
    abstract fun scanSessionDao(): ScanSessionDao
    abstract fun serviceDao(): ServiceDao
    abstract fun customOptionDao(): CustomOptionDao
    abstract fun mediaDao(): MediaDao
    abstract fun fileChangeLogDao(): FileChangeLogDao
    abstract fun mediaChangeQueueDao(): MediaChangeQueueDao
    abstract fun mediaScanCheckpointDao(): MediaScanCheckpointDao
    abstract fun receiptDao(): ReceiptDao
    abstract fun expenseAssociationDao(): ExpenseAssociationDao
    abstract fun associationDao(): AssociationDao
    abstract fun journalDao(): JournalDao
    abstract fun monetaryQueueDao(): MonetaryQueueDao
    abstract fun categoryDao(): CategoryDao
    abstract fun translationDao(): TranslationDao
    abstract fun watermarkEvidenceDao(): WatermarkEvidenceDao
    abstract fun imageAnalysisDao(): ImageAnalysisDao
    abstract fun fileMetadataDao(): FileMetadataDao
    abstract fun documentAnalysisDao(): DocumentAnalysisDao
    abstract fun materialAttributeDao(): MaterialAttributeDao
    abstract fun pipelineStateDao(): PipelineStateDao
    abstract fun runtimeMetricDao(): RuntimeMetricDao
    abstract fun workerRunDao(): WorkerRunDao
    abstract fun accountingMappingDao(): AccountingMappingDao
    abstract fun classificationFeedbackDao(): ClassificationFeedbackDao
    abstract fun analysisRevisionDao(): AnalysisRevisionDao
    abstract fun fileDuplicateDao(): FileDuplicateDao
    abstract fun processingTaskDao(): ProcessingTaskDao
    abstract fun aiApplyOutboxDao(): AiApplyOutboxDao
    abstract fun importQueueNumberDao(): ImportQueueNumberDao

    // Holds the singleton and the whole upgrade path. The migrations are plain vals built once,
    // when the companion initialises. Their declaration order does not matter, because Room picks
    // each step by its start and end version, not by its position in the list.
    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * Version 25 to 26 adds watermark_evidence, keyed by mediaId. It holds raw text, its
         * separate date, time and location parts, a resolved location, project, person, customer
         * and purpose fields, normalised tokens and search text, a confidence, a source and a
         * timestamp. All fifteen columns are NOT NULL with no default, so every insert must supply
         * every value.
         */
        val MIGRATION_25_26 = object : Migration(25, 26) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS watermark_evidence (
                        mediaId INTEGER NOT NULL PRIMARY KEY,
                        rawText TEXT NOT NULL,
                        dateText TEXT NOT NULL,
                        timeText TEXT NOT NULL,
                        locationText TEXT NOT NULL,
                        resolvedLocation TEXT NOT NULL,
                        project TEXT NOT NULL,
                        person TEXT NOT NULL,
                        customer TEXT NOT NULL,
                        purpose TEXT NOT NULL,
                        normalizedTokens TEXT NOT NULL,
                        normalizedSearchText TEXT NOT NULL,
                        confidence INTEGER NOT NULL,
                        source TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // These two indexes serve equality lookups on the normalised search text and
                // ordering by updatedAt. Their names follow Room's index_table_columns pattern,
                // which the post-migration schema check compares against the entity.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_watermark_evidence_normalizedSearchText ON watermark_evidence(normalizedSearchText)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_watermark_evidence_updatedAt ON watermark_evidence(updatedAt)")
            }
        }

        /**
         * Version 24 to 25 adds lease tokens to the two work queues, resets work that was
         * mid-lease, and creates ai_apply_outbox. Room runs the step inside the upgrade
         * transaction, so if any statement fails the database stays at 24.
         */
        val MIGRATION_24_25 = object : Migration(24, 25) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get an empty leaseToken through the DEFAULT. SQLite refuses to add
                // a NOT NULL column without a non-null default, which is why every ADD COLUMN ...
                // NOT NULL in this file carries one.
                db.execSQL("ALTER TABLE processing_task ADD COLUMN leaseToken TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE media_change_queue ADD COLUMN leaseToken TEXT NOT NULL DEFAULT ''")
                // Tasks left RUNNING have only the empty token. Resetting them to PENDING with
                // leaseUntil and nextAttemptAt at 0 puts them back in the queue as due at once,
                // instead of leaving them tied to a lease taken before the token column existed.
                db.execSQL("UPDATE processing_task SET state='PENDING', leaseUntil=0, nextAttemptAt=0 WHERE state='RUNNING'")
                // Same reset for media change entries. This table has no nextAttemptAt column (see
                // MIGRATION_15_16), so only state and leaseUntil are cleared.
                db.execSQL("UPDATE media_change_queue SET state='PENDING', leaseUntil=0 WHERE state='RUNNING'")
                // ai_apply_outbox is keyed by receiptKey, so each key holds at most one row. That
                // row carries its owner, request uid, endpoint and payload, plus its own state,
                // attempt count, next attempt time, lease token and expiry, and the last HTTP
                // status and error, keeping all retry bookkeeping in the database.
                db.execSQL("""
                    CREATE TABLE IF NOT EXISTS ai_apply_outbox (
                        receiptKey TEXT NOT NULL PRIMARY KEY,
                        ownerUserId INTEGER NOT NULL,
                        requestUid TEXT NOT NULL,
                        endpoint TEXT NOT NULL,
                        payload TEXT NOT NULL,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        nextAttemptAt INTEGER NOT NULL,
                        leaseToken TEXT NOT NULL,
                        leaseUntil INTEGER NOT NULL,
                        lastHttpStatus INTEGER NOT NULL,
                        lastError TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent())
                // The column order ownerUserId, state, nextAttemptAt serves queries that filter by
                // owner and state and then range or sort on the next attempt time. By SQLite's
                // leftmost-prefix rule, a query that does not constrain ownerUserId cannot use
                // this index.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_ai_apply_outbox_ownerUserId_state_nextAttemptAt ON ai_apply_outbox(ownerUserId, state, nextAttemptAt)")
            }
        }

        /**
         * Version 1 to 2 flags existing media as imported and adds two side tables that hang off
         * receipts.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // DEFAULT 1 makes every media row that existed before the upgrade count as
                // imported. Only rows written afterwards can start at 0.
                db.execSQL("ALTER TABLE media_file ADD COLUMN isImported INTEGER NOT NULL DEFAULT 1")
                // The composite index serves filters on kind, then isImported, then isDeleted,
                // matched from the left.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_file_kind_isImported_isDeleted ON media_file(kind, isImported, isDeleted)")
                // expense_association holds one row of free-text purchase and payment details per
                // receipt. receiptId is both the primary key and a foreign key, and ON DELETE
                // CASCADE ties the row's lifetime to its receipt.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS expense_association (
                        receiptId INTEGER NOT NULL,
                        associationNumber TEXT NOT NULL,
                        purchaseHandler TEXT NOT NULL,
                        purchaseAddress TEXT NOT NULL,
                        salesHandler TEXT NOT NULL,
                        merchant TEXT NOT NULL,
                        project TEXT NOT NULL,
                        customer TEXT NOT NULL,
                        warranty TEXT NOT NULL,
                        userDepartment TEXT NOT NULL,
                        useAddress TEXT NOT NULL,
                        productDetails TEXT NOT NULL,
                        paymentCurrency TEXT NOT NULL,
                        paymentMethod TEXT NOT NULL,
                        remarks TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(receiptId),
                        FOREIGN KEY(receiptId) REFERENCES receipt(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The named unique index repeats the primary key's uniqueness. It exists so the
                // table carries exactly the indexes Room's schema check expects.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_expense_association_receiptId ON expense_association(receiptId)")
                // association_caption stores one caption per receipt and media pair, enforced by
                // the composite primary key. Each side has its own CASCADE rule, so deleting
                // either the receipt or the media file removes the caption.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS association_caption (
                        receiptId INTEGER NOT NULL,
                        mediaId INTEGER NOT NULL,
                        caption TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(receiptId, mediaId),
                        FOREIGN KEY(receiptId) REFERENCES receipt(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The primary key index starts with receiptId, so it only helps receipt-first
                // lookups. The separate mediaId index lets lookups by file alone avoid a full
                // table scan.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_association_caption_receiptId ON association_caption(receiptId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_association_caption_mediaId ON association_caption(mediaId)")
            }
        }

        /**
         * Version 2 to 3 adds image_analysis and seeds one row for every existing image.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Keeps one analysis row per media id, removed together with its media file
                // through CASCADE. The hash, group key, duplicate state, watermark flag and
                // quality score all start empty or zero in the seed below.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS image_analysis (
                        mediaId INTEGER NOT NULL,
                        imageCategory TEXT NOT NULL,
                        visualHash TEXT NOT NULL,
                        contentHash TEXT NOT NULL,
                        duplicateGroupKey TEXT NOT NULL,
                        duplicateState TEXT NOT NULL,
                        timestampWatermarkLikely INTEGER NOT NULL,
                        qualityScore INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // These four single-column indexes support filtering by image category, duplicate
                // state, duplicate group and content hash.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_image_analysis_imageCategory ON image_analysis(imageCategory)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_image_analysis_duplicateState ON image_analysis(duplicateState)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_image_analysis_duplicateGroupKey ON image_analysis(duplicateGroupKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_image_analysis_contentHash ON image_analysis(contentHash)")
                // Seeds a row for each media_file of kind IMAGE. imageCategory is RECEIPT when
                // some receipt names the file as its sourceMediaId, otherwise UNCLASSIFIED;
                // duplicateState is NOT_CHECKED. strftime('%s','now') gives whole seconds, so the
                // stored millisecond time always ends in 000. INSERT OR IGNORE skips media that
                // already have a row. Example: image 7 used as a receipt's source gets RECEIPT,
                // and image 8 with no receipt gets UNCLASSIFIED.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO image_analysis (
                        mediaId, imageCategory, visualHash, contentHash, duplicateGroupKey,
                        duplicateState, timestampWatermarkLikely, qualityScore, updatedAt
                    )
                    SELECT id,
                        CASE WHEN EXISTS(SELECT 1 FROM receipt r WHERE r.sourceMediaId = media_file.id) THEN 'RECEIPT' ELSE 'UNCLASSIFIED' END,
                        '', '', '', 'NOT_CHECKED', 0, 0, strftime('%s','now') * 1000
                    FROM media_file WHERE kind = 'IMAGE'
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 3 to 4 adds file_duplicate. It keeps one row per media file of any kind, with
         * size, a quick hash, a content hash, a group key and a state, deleted with the file.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS file_duplicate (
                        mediaId INTEGER NOT NULL,
                        kind TEXT NOT NULL,
                        sizeBytes INTEGER NOT NULL,
                        quickHash TEXT NOT NULL,
                        contentHash TEXT NOT NULL,
                        duplicateGroupKey TEXT NOT NULL,
                        duplicateState TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Both hash indexes lead with kind, so lookups for equal quickHash or equal
                // contentHash within one kind are served directly.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_duplicate_kind_quickHash ON file_duplicate(kind, quickHash)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_duplicate_kind_contentHash ON file_duplicate(kind, contentHash)")
                // The group key and state indexes let one duplicate group, or all rows in one
                // state, be listed without scanning.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_duplicate_duplicateGroupKey ON file_duplicate(duplicateGroupKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_duplicate_duplicateState ON file_duplicate(duplicateState)")
            }
        }

        /**
         * Version 4 to 5 adds translation_entry and rewrites the localised subject and payment
         * method labels stored on receipts as fixed codes. Later steps (MIGRATION_7_8 and
         * MIGRATION_10_11) match on those codes, so this step must run first.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each translation row gives the display name and description of one business code
                // within a namespace for one language. id is an autoincrement surrogate; the
                // unique index below defines a row's real identity.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS translation_entry (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        namespace TEXT NOT NULL,
                        businessCode TEXT NOT NULL,
                        languageCode TEXT NOT NULL,
                        displayName TEXT NOT NULL,
                        description TEXT NOT NULL DEFAULT '',
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The unique (namespace, businessCode, languageCode) index allows one text per
                // code and language. A second plain insert of the same triple fails unless the
                // caller supplies a conflict strategy.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_translation_entry_namespace_businessCode_languageCode ON translation_entry(namespace, businessCode, languageCode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_translation_entry_languageCode ON translation_entry(languageCode)")

                // Subject values stored as Chinese labels are rewritten to the codes on the left.
                // Two of the statements list two spellings each. A value not listed here stays as
                // it was and is not matched by the code-based CASE expressions in later steps.
                db.execSQL("UPDATE receipt SET subject='PENDING_CONFIRMATION' WHERE subject IN ('待确认','待確認')")
                db.execSQL("UPDATE receipt SET subject='TRANSPORT' WHERE subject='交通'")
                db.execSQL("UPDATE receipt SET subject='MEAL' WHERE subject IN ('餐饮','餐飲')")
                db.execSQL("UPDATE receipt SET subject='MEDICAL' WHERE subject='医疗'")
                db.execSQL("UPDATE receipt SET subject='OFFICE' WHERE subject='办公'")
                db.execSQL("UPDATE receipt SET subject='SHOPPING' WHERE subject='购物'")

                // Same rewrite for paymentMethod: six labels become CASH, CHECK, BANK_TRANSFER,
                // BUSINESS_CREDIT_CARD, PERSONAL_CREDIT_CARD and CARD. Unmatched values are left
                // unchanged.
                db.execSQL("UPDATE receipt SET paymentMethod='CASH' WHERE paymentMethod='现金'")
                db.execSQL("UPDATE receipt SET paymentMethod='CHECK' WHERE paymentMethod='支票'")
                db.execSQL("UPDATE receipt SET paymentMethod='BANK_TRANSFER' WHERE paymentMethod='银行转账'")
                db.execSQL("UPDATE receipt SET paymentMethod='BUSINESS_CREDIT_CARD' WHERE paymentMethod='商业信用卡'")
                db.execSQL("UPDATE receipt SET paymentMethod='PERSONAL_CREDIT_CARD' WHERE paymentMethod='个人信用卡'")
                db.execSQL("UPDATE receipt SET paymentMethod='CARD' WHERE paymentMethod='银行卡'")
            }
        }

        /**
         * Version 5 to 6 adds newBadgeClearedAt to receipt. Because the column allows NULL it
         * needs no default, and every existing receipt reads it as NULL.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE receipt ADD COLUMN newBadgeClearedAt INTEGER")
            }
        }

        /**
         * Version 6 to 7 adds an import counter and a session type to scan_session, then computes
         * the counter from existing data.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Both columns are NOT NULL, so they need defaults. Every existing session gets
                // importedCount 0 and sessionType SCAN until the update below recounts the
                // imports.
                db.execSQL("ALTER TABLE scan_session ADD COLUMN importedCount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE scan_session ADD COLUMN sessionType TEXT NOT NULL DEFAULT 'SCAN'")
                // Recomputes importedCount for every session as the number of media rows with
                // isImported = 1 whose importSessionId points at it. A session with no such rows
                // gets 0 from COUNT(*). Example: three imported files with importSessionId 5 set
                // session 5's count to 3.
                db.execSQL(
                    """
                    UPDATE scan_session
                    SET importedCount = (
                        SELECT COUNT(*) FROM media_file
                        WHERE media_file.isImported = 1
                          AND media_file.importSessionId = scan_session.id
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 7 to 8 creates file_metadata, document_analysis, accounting_mapping and
         * classification_feedback with their indexes, then backfills the first two from media_file
         * and receipt. The backfills come last because they need the new tables to exist.
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Per-media file facts: extension, detected MIME type, size, timestamps, EXIF
                // fields, page count and a sha256 string. Latitude and longitude are the only
                // nullable columns, so a missing position is stored as NULL rather than 0.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS file_metadata (
                        mediaId INTEGER NOT NULL,
                        extension TEXT NOT NULL,
                        detectedMimeType TEXT NOT NULL,
                        sizeBytes INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        modifiedAt INTEGER NOT NULL,
                        exifTakenAt INTEGER NOT NULL,
                        exifLatitude REAL,
                        exifLongitude REAL,
                        exifMake TEXT NOT NULL,
                        exifModel TEXT NOT NULL,
                        pageCount INTEGER NOT NULL,
                        sha256 TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // These indexes support filtering by extension or MIME type, finding identical
                // files through sha256, and ordering by modification time.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_metadata_extension ON file_metadata(extension)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_metadata_detectedMimeType ON file_metadata(detectedMimeType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_metadata_sha256 ON file_metadata(sha256)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_metadata_modifiedAt ON file_metadata(modifiedAt)")

                // Keeps one parse and classification result per media file, deleted with it. A row
                // holds the parse state, document type, confidence, extracted text, user and
                // canonical category codes, three per-software account names, manual-review flags
                // and mask, parser version and a user-correction flag.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS document_analysis (
                        mediaId INTEGER NOT NULL,
                        parseState TEXT NOT NULL,
                        documentType TEXT NOT NULL,
                        confidence INTEGER NOT NULL,
                        extractedText TEXT NOT NULL,
                        userCategoryCode TEXT NOT NULL,
                        canonicalAccountCode TEXT NOT NULL,
                        quickBooksAccount TEXT NOT NULL,
                        xeroAccount TEXT NOT NULL,
                        zohoBooksAccount TEXT NOT NULL,
                        needsManual INTEGER NOT NULL,
                        manualReasonMask INTEGER NOT NULL,
                        parserVersion INTEGER NOT NULL,
                        userCorrected INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_parseState ON document_analysis(parseState)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_documentType ON document_analysis(documentType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_needsManual ON document_analysis(needsManual)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_userCategoryCode ON document_analysis(userCategoryCode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_canonicalAccountCode ON document_analysis(canonicalAccountCode)")

                // Maps a user category to an external account for one accounting software. The
                // primary key (userCategoryCode, software) allows exactly one mapping per pair, so
                // inserting a second mapping for the same pair conflicts.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS accounting_mapping (
                        userCategoryCode TEXT NOT NULL,
                        canonicalAccountCode TEXT NOT NULL,
                        software TEXT NOT NULL,
                        externalAccountId TEXT NOT NULL,
                        externalAccountName TEXT NOT NULL,
                        isCustom INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(userCategoryCode, software)
                    )
                    """.trimIndent()
                )
                // The canonicalAccountCode and software indexes serve lookups from either side of
                // the mapping.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_accounting_mapping_canonicalAccountCode ON accounting_mapping(canonicalAccountCode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_accounting_mapping_software ON accounting_mapping(software)")

                // Each classification_feedback row records one change from an old to a new
                // document type and category for a media file, with a source and a syncedAt time.
                // The autoincrement id lets one file hold many entries, and all of them are
                // removed with the file.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS classification_feedback (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        mediaId INTEGER NOT NULL,
                        oldDocumentType TEXT NOT NULL,
                        newDocumentType TEXT NOT NULL,
                        oldCategoryCode TEXT NOT NULL,
                        newCategoryCode TEXT NOT NULL,
                        source TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        syncedAt INTEGER NOT NULL,
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // These indexes serve per-file lookups of feedback and scans in creation order.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_classification_feedback_mediaId ON classification_feedback(mediaId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_classification_feedback_createdAt ON classification_feedback(createdAt)")

                // The timestamp is taken once in Kotlin and spliced into both backfill statements,
                // so every row seeded in this step gets the same updatedAt. It has millisecond
                // precision, unlike the strftime-based times elsewhere.
                val now = System.currentTimeMillis()
                // Seeds file_metadata for every media row, whether or not it is marked deleted.
                // The extension comes from the lowercased displayName ending; an unlisted ending
                // gives ''. Example: 'Scan.PDF' lowers to 'scan.pdf', matches '%.pdf' and gives
                // 'pdf', while 'archive.tar.gz' gives ''. sourceCreatedAt fills both createdAt and
                // modifiedAt, EXIF and hash fields start empty, and INSERT OR IGNORE keeps any
                // existing row.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO file_metadata (
                        mediaId, extension, detectedMimeType, sizeBytes, createdAt, modifiedAt,
                        exifTakenAt, exifLatitude, exifLongitude, exifMake, exifModel,
                        pageCount, sha256, updatedAt
                    )
                    SELECT id,
                        CASE
                            WHEN LOWER(displayName) LIKE '%.jpeg' THEN 'jpeg'
                            WHEN LOWER(displayName) LIKE '%.jpg' THEN 'jpg'
                            WHEN LOWER(displayName) LIKE '%.heic' THEN 'heic'
                            WHEN LOWER(displayName) LIKE '%.heif' THEN 'heif'
                            WHEN LOWER(displayName) LIKE '%.png' THEN 'png'
                            WHEN LOWER(displayName) LIKE '%.webp' THEN 'webp'
                            WHEN LOWER(displayName) LIKE '%.tiff' THEN 'tiff'
                            WHEN LOWER(displayName) LIKE '%.tif' THEN 'tif'
                            WHEN LOWER(displayName) LIKE '%.bmp' THEN 'bmp'
                            WHEN LOWER(displayName) LIKE '%.pdf' THEN 'pdf'
                            WHEN LOWER(displayName) LIKE '%.docx' THEN 'docx'
                            WHEN LOWER(displayName) LIKE '%.doc' THEN 'doc'
                            WHEN LOWER(displayName) LIKE '%.xlsx' THEN 'xlsx'
                            WHEN LOWER(displayName) LIKE '%.xls' THEN 'xls'
                            WHEN LOWER(displayName) LIKE '%.csv' THEN 'csv'
                            WHEN LOWER(displayName) LIKE '%.pptx' THEN 'pptx'
                            WHEN LOWER(displayName) LIKE '%.ppt' THEN 'ppt'
                            WHEN LOWER(displayName) LIKE '%.txt' THEN 'txt'
                            WHEN LOWER(displayName) LIKE '%.rtf' THEN 'rtf'
                            WHEN LOWER(displayName) LIKE '%.eml' THEN 'eml'
                            WHEN LOWER(displayName) LIKE '%.msg' THEN 'msg'
                            WHEN LOWER(displayName) LIKE '%.zip' THEN 'zip'
                            WHEN LOWER(displayName) LIKE '%.rar' THEN 'rar'
                            WHEN LOWER(displayName) LIKE '%.7z' THEN '7z'
                            ELSE ''
                        END,
                        mimeType, sizeBytes, sourceCreatedAt, sourceCreatedAt,
                        0, NULL, NULL, '', '', 0, '', $now
                    FROM media_file
                    """.trimIndent()
                )
                // Seeds document_analysis for every media row. A file that is some receipt's
                // source gets SUCCESS and RECEIPT, and takes its confidence, text and subject from
                // one such receipt (LIMIT 1 with no ORDER BY, so one of them if several share the
                // file). Document kinds without a receipt get PENDING and OTHER. Images without a
                // receipt get NOT_REQUIRED and UNKNOWN. Subject codes map MEAL to MEALS, TRANSPORT
                // to TRANSPORTATION, OFFICE to OFFICE_SUPPLIES and LEGAL to PROFESSIONAL_FEES;
                // anything else unlisted becomes OTHER.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO document_analysis (
                        mediaId, parseState, documentType, confidence, extractedText,
                        userCategoryCode, canonicalAccountCode, quickBooksAccount,
                        xeroAccount, zohoBooksAccount, needsManual, manualReasonMask,
                        parserVersion, userCorrected, updatedAt
                    )
                    SELECT m.id,
                        CASE
                            WHEN EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id) THEN 'SUCCESS'
                            WHEN m.kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL') THEN 'PENDING'
                            ELSE 'NOT_REQUIRED'
                        END,
                        CASE
                            WHEN EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id) THEN 'RECEIPT'
                            WHEN m.kind = 'IMAGE' THEN 'UNKNOWN'
                            ELSE 'OTHER'
                        END,
                        COALESCE((SELECT r.ocrAccuracy FROM receipt r WHERE r.sourceMediaId = m.id LIMIT 1), 0),
                        COALESCE((SELECT r.ocrText FROM receipt r WHERE r.sourceMediaId = m.id LIMIT 1), ''),
                        CASE COALESCE((SELECT r.subject FROM receipt r WHERE r.sourceMediaId = m.id LIMIT 1), '')
                            WHEN 'MEAL' THEN 'MEALS'
                            WHEN 'TRANSPORT' THEN 'TRANSPORTATION'
                            WHEN 'OFFICE' THEN 'OFFICE_SUPPLIES'
                            WHEN 'MEDICAL' THEN 'MEDICAL'
                            WHEN 'EDUCATION' THEN 'EDUCATION'
                            WHEN 'MARKETING' THEN 'MARKETING'
                            WHEN 'LEGAL' THEN 'PROFESSIONAL_FEES'
                            ELSE 'OTHER'
                        END,
                        'OTHER_EXPENSE', 'Other Business Expenses',
                        'General Expenses', 'Other Expenses', 0, 0, 1, 0, $now
                    FROM media_file m
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 8 to 9 adds cloud analysis columns to document_analysis and marks for cloud
         * analysis the rows that qualify.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every row starts at NOT_REQUESTED, with no model, request id or error, and with
                // zero confidence, result version and processed time. The update below then
                // switches selected rows to PENDING.
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN cloudState TEXT NOT NULL DEFAULT 'NOT_REQUESTED'")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN cloudModel TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN cloudConfidence INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN cloudRequestUid TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN aiResultVersion INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN aiProcessedAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN aiError TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_cloudState ON document_analysis(cloudState)")
                // Marks as PENDING every row the user has not corrected that either needs manual
                // review or is the source of some receipt. Example: a row with needsManual = 1 and
                // userCorrected = 0 becomes PENDING, while the same row with userCorrected = 1
                // stays NOT_REQUESTED.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET cloudState = 'PENDING'
                    WHERE userCorrected = 0
                      AND (needsManual = 1 OR mediaId IN (SELECT sourceMediaId FROM receipt))
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 9 to 10 adds userAiLockMask and recomputes which rows go back to the cloud step.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The mask starts at 0. The following updates assign values rather than combining
                // bits, and they run from the smallest value to the largest. A row matched by
                // several updates therefore ends with the last and largest one: 1, then 7, then
                // 15.
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN userAiLockMask INTEGER NOT NULL DEFAULT 0")
                db.execSQL("UPDATE document_analysis SET userAiLockMask = 1 WHERE userCorrected = 1")
                // Rows with any classification feedback whose source is USER get mask 7, replacing
                // a 1 set just before.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET userAiLockMask = 7
                    WHERE mediaId IN (
                        SELECT mediaId FROM classification_feedback WHERE source = 'USER'
                    )
                    """.trimIndent()
                )
                // Rows that are the source of a receipt with at least one association whose reason
                // matches 'USER_%' get 15, the value the final update treats as fully locked.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET userAiLockMask = 15
                    WHERE mediaId IN (
                        SELECT r.sourceMediaId
                        FROM receipt r
                        JOIN file_association fa ON fa.receiptId = r.id
                        WHERE fa.reason LIKE 'USER_%'
                    )
                    """.trimIndent()
                )
                // Sends back to the cloud step, with aiResultVersion reset to 0, every row that
                // needs manual review or is a receipt source, unless all four low bits are set.
                // Example: mask 15 gives 15 & 15 = 15 and is skipped, while mask 7 and mask 1 are
                // requeued. Unlike MIGRATION_8_9, userCorrected alone no longer keeps a row out.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET cloudState = 'PENDING', aiResultVersion = 0
                    WHERE (needsManual = 1 OR mediaId IN (SELECT sourceMediaId FROM receipt))
                      AND (userAiLockMask & 15) != 15
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 10 to 11 adds the classification columns to document_analysis, rebuilds
         * file_association with a relationType column, and copies expense project and customer
         * names into custom_option.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The defaults of the seven new columns (UNKNOWN, '', '', LOCAL_RULE, 0, 0,
                // NORMAL) only hold until the single update below overwrites all but relationType
                // for every existing row.
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN contentType TEXT NOT NULL DEFAULT 'UNKNOWN'")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN businessCategoryCode TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN relationType TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN classificationSource TEXT NOT NULL DEFAULT 'LOCAL_RULE'")
                // The update below fills classificationConfidence with cloudConfidence when
                // cloudState is SUCCESS and the value is positive, otherwise with the local
                // confidence. userConfirmed simply copies userCorrected.
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN classificationConfidence INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN userConfirmed INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN privacyLevel TEXT NOT NULL DEFAULT 'NORMAL'")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_contentType ON document_analysis(contentType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_businessCategoryCode ON document_analysis(businessCategoryCode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_document_analysis_privacyLevel ON document_analysis(privacyLevel)")
                // A single UPDATE derives six columns from each row's values as they were before
                // the statement. contentType is RECEIPT for a receipt source not marked
                // NOT_RECEIPT; otherwise media kind decides between PHOTO, VIDEO and DOCUMENT,
                // else UNKNOWN. businessCategoryCode tries the receipt subject, then the image
                // category, then a per-kind fallback, else the old userCategoryCode or
                // DOCUMENT_UNCATEGORIZED. Example: a receipt with subject '' gives NULLIF('','') =
                // NULL, so COALESCE yields EXP_UNCATEGORIZED. The three listed document types
                // become SENSITIVE.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET contentType = CASE
                        WHEN mediaId IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT') THEN 'RECEIPT'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'IMAGE') THEN 'PHOTO'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'VIDEO') THEN 'VIDEO'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL')) THEN 'DOCUMENT'
                        ELSE 'UNKNOWN' END,
                    businessCategoryCode = CASE
                        WHEN mediaId IN (SELECT sourceMediaId FROM receipt WHERE reviewState != 'NOT_RECEIPT')
                            THEN COALESCE((SELECT NULLIF(subject,'') FROM receipt WHERE sourceMediaId = document_analysis.mediaId LIMIT 1), 'EXP_UNCATEGORIZED')
                        WHEN mediaId IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'SCREENSHOT') THEN 'PHOTO_SCREENSHOT'
                        WHEN mediaId IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'PHOTO') THEN 'PHOTO_DAILY_LIFE'
                        WHEN mediaId IN (SELECT mediaId FROM image_analysis WHERE imageCategory = 'OTHER') THEN 'PHOTO_OTHER'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'IMAGE') THEN 'PHOTO_UNCATEGORIZED'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'VIDEO') THEN 'VIDEO_UNCATEGORIZED'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'PDF') THEN 'PDF_UNCATEGORIZED'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'WORD') THEN 'WORD_UNCATEGORIZED'
                        WHEN mediaId IN (SELECT id FROM media_file WHERE kind = 'EXCEL') THEN 'EXCEL_UNCATEGORIZED'
                        ELSE COALESCE(NULLIF(userCategoryCode,''), 'DOCUMENT_UNCATEGORIZED') END,
                    classificationSource = CASE WHEN userCorrected = 1 THEN 'USER' WHEN cloudState = 'SUCCESS' THEN 'AI' ELSE 'LOCAL_RULE' END,
                    classificationConfidence = CASE WHEN cloudState = 'SUCCESS' AND cloudConfidence > 0 THEN cloudConfidence ELSE confidence END,
                    userConfirmed = CASE WHEN userCorrected = 1 THEN 1 ELSE 0 END,
                    privacyLevel = CASE WHEN documentType IN ('ID_DOCUMENT','MEDICAL','LEGAL_DOCUMENT') THEN 'SENSITIVE' ELSE 'NORMAL' END
                    """.trimIndent()
                )
                // The rebuild follows a copy, drop and rename sequence: a table with the new shape
                // is created under a temporary name, filled, and renamed into place. relationType
                // is NOT NULL with default OTHER.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS file_association_v11 (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        receiptId INTEGER NOT NULL,
                        mediaId INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        score INTEGER NOT NULL,
                        reason TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        relationType TEXT NOT NULL DEFAULT 'OTHER',
                        FOREIGN KEY(receiptId) REFERENCES receipt(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // Copies every row with its original id, so anything referring to an association
                // by id still finds it. Every copied row gets relationType OTHER.
                db.execSQL("INSERT INTO file_association_v11 (id, receiptId, mediaId, status, score, reason, createdAt, updatedAt, relationType)\nSELECT id, receiptId, mediaId, status, score, reason, createdAt, updatedAt, 'OTHER' FROM file_association")
                // Dropping the old table also drops its indexes. That is why all four indexes are
                // created again after the rename.
                db.execSQL("DROP TABLE file_association")
                db.execSQL("ALTER TABLE file_association_v11 RENAME TO file_association")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_association_receiptId ON file_association(receiptId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_association_mediaId ON file_association(mediaId)")
                // The unique (receiptId, mediaId) index allows one association per receipt and
                // file pair. If the copied rows contained a repeated pair, creating this index
                // would fail and roll back the whole step.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_file_association_receiptId_mediaId ON file_association(receiptId, mediaId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_association_status ON file_association(status)")
                // Copies each trimmed, non-empty project name from expense_association into
                // custom_option as a PROJECT option, stamped with the current time in
                // milliseconds. The next statement does the same for customers. OR IGNORE skips
                // any row that would violate a constraint on custom_option instead of failing the
                // migration.
                db.execSQL("INSERT OR IGNORE INTO custom_option (optionType, value, createdAt)\nSELECT 'PROJECT', TRIM(project), strftime('%s','now') * 1000\nFROM expense_association WHERE TRIM(project) != ''")
                db.execSQL("INSERT OR IGNORE INTO custom_option (optionType, value, createdAt)\nSELECT 'CUSTOMER', TRIM(customer), strftime('%s','now') * 1000\nFROM expense_association WHERE TRIM(customer) != ''")
            }
        }

        /**
         * Version 11 to 12 adds directory metadata for project and customer options, journal and
         * event records, and link-context tables that tie receipts and media to them.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // directory_metadata extends a custom_option row one to one: optionId is both key
                // and foreign key, and the row is deleted with its option.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS directory_metadata (
                        optionId INTEGER NOT NULL,
                        optionType TEXT NOT NULL,
                        recordUid TEXT NOT NULL,
                        startDate INTEGER NOT NULL DEFAULT 0,
                        endDate INTEGER NOT NULL DEFAULT 0,
                        advisor TEXT NOT NULL DEFAULT '',
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(optionId),
                        FOREIGN KEY(optionId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_directory_metadata_optionType ON directory_metadata(optionType)")
                // recordUid must be unique. The backfill at the end of this step meets that by
                // deriving each uid from the option's unique id.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_directory_metadata_recordUid ON directory_metadata(recordUid)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_directory_metadata_startDate ON directory_metadata(startDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_directory_metadata_updatedAt ON directory_metadata(updatedAt)")

                // Each journal_record row has its own uid, a type, a date and a title.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS journal_record (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        journalUid TEXT NOT NULL,
                        journalType TEXT NOT NULL,
                        journalDate INTEGER NOT NULL,
                        title TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_journal_record_journalUid ON journal_record(journalUid)")
                // The unique (journalType, journalDate) index allows at most one journal of each
                // type per date. Inserting a second one for the same type and date fails.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_journal_record_journalType_journalDate ON journal_record(journalType, journalDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_journal_record_updatedAt ON journal_record(updatedAt)")

                // event_record stores an activity with its date, a confirmed date (0 when unset),
                // an optional place, nullable coordinates, and a source that defaults to AUTO.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS event_record (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        eventUid TEXT NOT NULL,
                        activityContent TEXT NOT NULL,
                        eventDate INTEGER NOT NULL,
                        confirmedDate INTEGER NOT NULL DEFAULT 0,
                        location TEXT NOT NULL DEFAULT '',
                        latitude REAL,
                        longitude REAL,
                        source TEXT NOT NULL DEFAULT 'AUTO',
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_event_record_eventUid ON event_record(eventUid)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_event_record_eventDate ON event_record(eventDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_event_record_updatedAt ON event_record(updatedAt)")

                // Gives each receipt at most one context row, deleted with the receipt. Its
                // project, customer, event and journal references are nullable and use SET NULL.
                // Deleting a project option, for example, keeps the row but clears projectId.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS receipt_link_context (
                        receiptId INTEGER NOT NULL,
                        projectId INTEGER,
                        customerId INTEGER,
                        eventId INTEGER,
                        journalId INTEGER,
                        activityContent TEXT NOT NULL DEFAULT '',
                        journalType TEXT NOT NULL DEFAULT 'FAMILY',
                        confirmedDate INTEGER NOT NULL DEFAULT 0,
                        source TEXT NOT NULL DEFAULT 'AUTO',
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(receiptId),
                        FOREIGN KEY(receiptId) REFERENCES receipt(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(projectId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(customerId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(eventId) REFERENCES event_record(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(journalId) REFERENCES journal_record(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_receipt_link_context_projectId ON receipt_link_context(projectId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_receipt_link_context_customerId ON receipt_link_context(customerId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_receipt_link_context_eventId ON receipt_link_context(eventId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_receipt_link_context_journalId ON receipt_link_context(journalId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_receipt_link_context_confirmedDate ON receipt_link_context(confirmedDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_receipt_link_context_updatedAt ON receipt_link_context(updatedAt)")

                // The per-media counterpart of receipt_link_context. It adds a sourceReceiptId
                // that is cleared when that receipt is deleted, and its relationType defaults to
                // JOURNAL_ATTACHMENT.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS media_link_context (
                        mediaId INTEGER NOT NULL,
                        sourceReceiptId INTEGER,
                        projectId INTEGER,
                        customerId INTEGER,
                        eventId INTEGER,
                        journalId INTEGER,
                        activityContent TEXT NOT NULL DEFAULT '',
                        journalType TEXT NOT NULL DEFAULT 'FAMILY',
                        confirmedDate INTEGER NOT NULL DEFAULT 0,
                        relationType TEXT NOT NULL DEFAULT 'JOURNAL_ATTACHMENT',
                        source TEXT NOT NULL DEFAULT 'AUTO',
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(sourceReceiptId) REFERENCES receipt(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(projectId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(customerId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(eventId) REFERENCES event_record(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(journalId) REFERENCES journal_record(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_sourceReceiptId ON media_link_context(sourceReceiptId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_projectId ON media_link_context(projectId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_customerId ON media_link_context(customerId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_eventId ON media_link_context(eventId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_journalId ON media_link_context(journalId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_confirmedDate ON media_link_context(confirmedDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_link_context_updatedAt ON media_link_context(updatedAt)")

                // Taken once, so every seeded directory row shares the same updatedAt.
                val now = System.currentTimeMillis()
                // Gives each PROJECT and CUSTOMER option a directory row. recordUid is 'PRJ-' or
                // 'CUS-' followed by the id padded to eight digits, dates and advisor are empty,
                // and createdAt is copied from the option. Example: project option 7 becomes
                // 'PRJ-00000007'. Distinct ids always give distinct uids, so the unique index
                // accepts the whole set.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO directory_metadata
                        (optionId, optionType, recordUid, startDate, endDate, advisor, createdAt, updatedAt)
                    SELECT id, optionType,
                           CASE WHEN optionType = 'PROJECT' THEN 'PRJ-' ELSE 'CUS-' END || printf('%08d', id),
                           0, 0, '', createdAt, $now
                    FROM custom_option WHERE optionType IN ('PROJECT','CUSTOMER')
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 12 to 13 only adds empty text columns: participants and weatherLocation on
         * journals, and localVisualLabels on document analysis.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE journal_record ADD COLUMN participants TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE journal_record ADD COLUMN weatherLocation TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN localVisualLabels TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Version 13 to 14 adds material_attribute, at most one row per media file, deleted with
         * it. Every column except mediaId and updatedAt has a default, so a row can be inserted
         * with just those two values.
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS material_attribute (
                        mediaId INTEGER NOT NULL,
                        materialTypeOverride TEXT NOT NULL DEFAULT '',
                        amountMinor INTEGER NOT NULL DEFAULT 0,
                        currency TEXT NOT NULL DEFAULT '',
                        categoryCode TEXT NOT NULL DEFAULT '',
                        project TEXT NOT NULL DEFAULT '',
                        seller TEXT NOT NULL DEFAULT '',
                        payee TEXT NOT NULL DEFAULT '',
                        contacts TEXT NOT NULL DEFAULT '',
                        documentDate INTEGER NOT NULL DEFAULT 0,
                        fileNameOverride TEXT NOT NULL DEFAULT '',
                        note TEXT NOT NULL DEFAULT '',
                        manualReviewedAt INTEGER NOT NULL DEFAULT 0,
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // These indexes support filtering by material type override, category or seller,
                // and ordering by document date or update time.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_material_attribute_materialTypeOverride ON material_attribute(materialTypeOverride)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_material_attribute_categoryCode ON material_attribute(categoryCode)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_material_attribute_seller ON material_attribute(seller)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_material_attribute_documentDate ON material_attribute(documentDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_material_attribute_updatedAt ON material_attribute(updatedAt)")
            }
        }

        /**
         * Version 14 to 15 adds eight source-tracking columns to media_file and fills three of
         * them from existing data.
         */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE media_file ADD COLUMN sourceStableId TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE media_file ADD COLUMN sourceUri TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE media_file ADD COLUMN lastSeenAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE media_file ADD COLUMN lastSeenScanId INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE media_file ADD COLUMN missingSince INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE media_file ADD COLUMN missingScanCount INTEGER NOT NULL DEFAULT 0")
                // Existing rows start in state ACTIVE, with no missing time or missing count and
                // with trackedByScan 0.
                db.execSQL("ALTER TABLE media_file ADD COLUMN sourceState TEXT NOT NULL DEFAULT 'ACTIVE'")
                db.execSQL("ALTER TABLE media_file ADD COLUMN trackedByScan INTEGER NOT NULL DEFAULT 0")
                // sourceUri copies uri. sourceStableId becomes 'URI:' followed by identityHash
                // when uri is non-empty, otherwise ''. lastSeenAt takes discoveredAt when
                // positive, else importedAt. Example: a row with a uri, identityHash 'ab12' and
                // discoveredAt 0 gets 'URI:ab12', and lastSeenAt equals its importedAt.
                db.execSQL(
                    """
                    UPDATE media_file
                    SET sourceUri = uri,
                        sourceStableId = CASE WHEN uri <> '' THEN 'URI:' || identityHash ELSE '' END,
                        lastSeenAt = CASE WHEN discoveredAt > 0 THEN discoveredAt ELSE importedAt END
                    """.trimIndent()
                )
                // These indexes support lookup by stable id, listing by source state and missing
                // time, finding rows by last scan id, and filtering tracked rows by state.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_file_sourceStableId ON media_file(sourceStableId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_file_sourceState_missingSince ON media_file(sourceState, missingSince)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_file_lastSeenScanId ON media_file(lastSeenScanId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_file_trackedByScan_sourceState ON media_file(trackedByScan, sourceState)")
            }
        }

        /**
         * Version 15 to 16 adds the media change queue, per-collection scan checkpoints and
         * analysis revisions.
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each queue entry is a source URI with its observation time, state, attempt
                // count, lease expiry, last error and update time.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS media_change_queue (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        sourceUri TEXT NOT NULL,
                        observedAt INTEGER NOT NULL,
                        state TEXT NOT NULL,
                        attemptCount INTEGER NOT NULL,
                        leaseUntil INTEGER NOT NULL,
                        lastError TEXT NOT NULL,
                        updatedAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // The unique sourceUri index keeps at most one queue row per URI, so a repeated
                // observation of the same URI must update the existing row rather than add
                // another.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_media_change_queue_sourceUri ON media_change_queue(sourceUri)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_change_queue_state_observedAt ON media_change_queue(state, observedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_change_queue_leaseUntil ON media_change_queue(leaseUntil)")
                // Checkpoints are keyed by scan generation and collection name. One generation
                // therefore keeps separate progress for each collection: last MediaStore id, last
                // source key, processed and matched counts, completion and query outcome.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS media_scan_checkpoint (
                        generationId INTEGER NOT NULL,
                        collectionName TEXT NOT NULL,
                        lastMediaStoreId INTEGER NOT NULL,
                        lastSourceKey TEXT NOT NULL,
                        processedCount INTEGER NOT NULL,
                        matchedCount INTEGER NOT NULL,
                        startedAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        completed INTEGER NOT NULL,
                        querySucceeded INTEGER NOT NULL,
                        error TEXT NOT NULL,
                        PRIMARY KEY(generationId, collectionName)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_scan_checkpoint_generationId_completed ON media_scan_checkpoint(generationId, completed)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_media_scan_checkpoint_updatedAt ON media_scan_checkpoint(updatedAt)")
                // Holds many proposal rows per media file, each tagged with a generation, a stage,
                // a source fingerprint, a proposed document type and fields, a confidence, a
                // status, a commit time and an error. All of them are deleted with the file.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS analysis_revision (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        mediaId INTEGER NOT NULL,
                        generation INTEGER NOT NULL,
                        stage TEXT NOT NULL,
                        sourceFingerprint TEXT NOT NULL,
                        proposedDocumentType TEXT NOT NULL,
                        proposedFieldsJson TEXT NOT NULL,
                        confidence INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        committedAt INTEGER NOT NULL,
                        error TEXT NOT NULL,
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The (mediaId, stage, status) index serves lookups of one file's revisions in a
                // given stage and status. The (status, createdAt) index serves scans of one status
                // in creation order.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_revision_mediaId_stage_status ON analysis_revision(mediaId, stage, status)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_revision_status_createdAt ON analysis_revision(status, createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_analysis_revision_generation ON analysis_revision(generation)")
            }
        }

        /**
         * Version 16 to 17 adds the service tables: people, service objects, day records and their
         * segments, media evidence links, compensation rules, billing and payment rows, payment
         * requests with their record links, and monthly report snapshots.
         */
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // A service person may point at a custom_option contact. Deleting that option only
                // clears contactOptionId.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS service_person (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        displayName TEXT NOT NULL,
                        contactOptionId INTEGER,
                        externalContactRef TEXT NOT NULL,
                        active INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(contactOptionId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_person_contactOptionId ON service_person(contactOptionId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_person_active ON service_person(active)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_person_displayName ON service_person(displayName)")

                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS service_object (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        objectType TEXT NOT NULL,
                        displayName TEXT NOT NULL,
                        customerOptionId INTEGER,
                        contactOptionId INTEGER,
                        externalRef TEXT NOT NULL,
                        active INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(customerOptionId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(contactOptionId) REFERENCES custom_option(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_object_customerOptionId ON service_object(customerOptionId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_object_contactOptionId ON service_object(contactOptionId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_object_objectType ON service_object(objectType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_object_active ON service_object(active)")

                // A day record belongs to one person and one service object. RESTRICT makes
                // deleting a person or object that still has day records fail, so those records
                // must be removed or reassigned first.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS service_day_record (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        servicePersonId INTEGER NOT NULL,
                        serviceObjectId INTEGER NOT NULL,
                        serviceDate INTEGER NOT NULL,
                        totalDurationMinutes INTEGER NOT NULL,
                        amountMinor INTEGER NOT NULL,
                        currency TEXT NOT NULL,
                        status TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(servicePersonId) REFERENCES service_person(id) ON UPDATE NO ACTION ON DELETE RESTRICT,
                        FOREIGN KEY(serviceObjectId) REFERENCES service_object(id) ON UPDATE NO ACTION ON DELETE RESTRICT
                    )
                    """.trimIndent()
                )
                // These composite indexes serve date-ordered lookups of one person's or one
                // object's day records.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_day_record_servicePersonId_serviceDate ON service_day_record(servicePersonId, serviceDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_day_record_serviceObjectId_serviceDate ON service_day_record(serviceObjectId, serviceDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_day_record_serviceDate ON service_day_record(serviceDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_day_record_status ON service_day_record(status)")

                // Segments are timed parts of a day record, with an optional place and
                // coordinates. They are deleted together with their record.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS service_segment (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        serviceRecordId INTEGER NOT NULL,
                        startedAt INTEGER NOT NULL,
                        endedAt INTEGER NOT NULL,
                        serviceLocation TEXT NOT NULL,
                        latitude REAL,
                        longitude REAL,
                        durationMinutes INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(serviceRecordId) REFERENCES service_day_record(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_segment_serviceRecordId_startedAt ON service_segment(serviceRecordId, startedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_segment_startedAt ON service_segment(startedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_segment_status ON service_segment(status)")

                // Links a media file to a service day record and, optionally, a segment, with an
                // AI confidence and decision and a user confirmation flag. Unlike the camelCase
                // tables above, most of its columns are snake_case, so the matching entity must
                // use exactly these column names.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS service_evidence_link (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        mediaId INTEGER NOT NULL,
                        is_service_photo INTEGER NOT NULL,
                        service_person_id INTEGER NOT NULL,
                        service_record_id INTEGER NOT NULL,
                        service_segment_id INTEGER,
                        service_date INTEGER NOT NULL,
                        service_location TEXT NOT NULL,
                        service_relation_type TEXT NOT NULL,
                        ai_confidence INTEGER NOT NULL,
                        ai_decision TEXT NOT NULL,
                        user_confirmed INTEGER NOT NULL,
                        source_type TEXT NOT NULL,
                        linked_at INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(service_person_id) REFERENCES service_person(id) ON UPDATE NO ACTION ON DELETE RESTRICT,
                        FOREIGN KEY(service_record_id) REFERENCES service_day_record(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(service_segment_id) REFERENCES service_segment(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_evidence_link_mediaId ON service_evidence_link(mediaId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_evidence_link_service_person_id ON service_evidence_link(service_person_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_evidence_link_service_record_id ON service_evidence_link(service_record_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_evidence_link_service_segment_id ON service_evidence_link(service_segment_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_evidence_link_service_date ON service_evidence_link(service_date)")
                // The unique (service_record_id, mediaId, service_segment_id) index allows one
                // link per file for each record and segment combination.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_service_evidence_link_service_record_id_mediaId_service_segment_id ON service_evidence_link(service_record_id, mediaId, service_segment_id)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_evidence_link_user_confirmed_ai_decision ON service_evidence_link(user_confirmed, ai_decision)")

                // A compensation rule belongs to a person and is deleted with that person. It may
                // be narrowed to one service object, and that reference is cleared if the object
                // is deleted. Each rule carries an effectiveFrom and effectiveTo pair.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS compensation_rule (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        servicePersonId INTEGER NOT NULL,
                        serviceObjectId INTEGER,
                        ruleType TEXT NOT NULL,
                        amountMinor INTEGER NOT NULL,
                        currency TEXT NOT NULL,
                        shiftMinutes INTEGER NOT NULL,
                        effectiveFrom INTEGER NOT NULL,
                        effectiveTo INTEGER NOT NULL,
                        active INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(servicePersonId) REFERENCES service_person(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(serviceObjectId) REFERENCES service_object(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_compensation_rule_servicePersonId_effectiveFrom ON compensation_rule(servicePersonId, effectiveFrom)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_compensation_rule_serviceObjectId ON compensation_rule(serviceObjectId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_compensation_rule_ruleType_active ON compensation_rule(ruleType, active)")

                // Billing and payment rows hang off a service day record and are deleted with it.
                // Their optional receipt and bill media references are set to NULL when those
                // targets are deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS service_billing_payment (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        serviceRecordId INTEGER NOT NULL,
                        receiptId INTEGER,
                        billMediaId INTEGER,
                        billedAmountMinor INTEGER NOT NULL,
                        paidAmountMinor INTEGER NOT NULL,
                        currency TEXT NOT NULL,
                        billingStatus TEXT NOT NULL,
                        paymentStatus TEXT NOT NULL,
                        dueDate INTEGER NOT NULL,
                        paidAt INTEGER NOT NULL,
                        transactionRef TEXT NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(serviceRecordId) REFERENCES service_day_record(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(receiptId) REFERENCES receipt(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(billMediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_billing_payment_serviceRecordId ON service_billing_payment(serviceRecordId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_billing_payment_receiptId ON service_billing_payment(receiptId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_billing_payment_billMediaId ON service_billing_payment(billMediaId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_billing_payment_paymentStatus ON service_billing_payment(paymentStatus)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_service_billing_payment_billingStatus ON service_billing_payment(billingStatus)")

                // A payment request covers one person over a period. The person cannot be deleted
                // while requests reference it, and the optional service object is cleared on
                // delete.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS payment_request (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        servicePersonId INTEGER NOT NULL,
                        serviceObjectId INTEGER,
                        periodStart INTEGER NOT NULL,
                        periodEnd INTEGER NOT NULL,
                        amountMinor INTEGER NOT NULL,
                        currency TEXT NOT NULL,
                        status TEXT NOT NULL,
                        submittedAt INTEGER NOT NULL,
                        approvedAt INTEGER NOT NULL,
                        paidAt INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(servicePersonId) REFERENCES service_person(id) ON UPDATE NO ACTION ON DELETE RESTRICT,
                        FOREIGN KEY(serviceObjectId) REFERENCES service_object(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_payment_request_servicePersonId_periodStart ON payment_request(servicePersonId, periodStart)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_payment_request_serviceObjectId ON payment_request(serviceObjectId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_payment_request_status ON payment_request(status)")

                // Join table between payment requests and day records. The composite key lets a
                // record appear once per request, each pair carries its own amount, and the row
                // goes away if either side is deleted.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS payment_request_record (
                        paymentRequestId INTEGER NOT NULL,
                        serviceRecordId INTEGER NOT NULL,
                        amountMinor INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        PRIMARY KEY(paymentRequestId, serviceRecordId),
                        FOREIGN KEY(paymentRequestId) REFERENCES payment_request(id) ON UPDATE NO ACTION ON DELETE CASCADE,
                        FOREIGN KEY(serviceRecordId) REFERENCES service_day_record(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_payment_request_record_serviceRecordId ON payment_request_record(serviceRecordId)")

                // A snapshot holds a person's period totals for duration, service, billed and paid
                // amounts, plus optional links to a service object, a payment request and an
                // export file. Those optional links are cleared on delete, while RESTRICT blocks
                // deleting the person.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS monthly_report_snapshot (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        servicePersonId INTEGER NOT NULL,
                        serviceObjectId INTEGER,
                        paymentRequestId INTEGER,
                        periodStart INTEGER NOT NULL,
                        periodEnd INTEGER NOT NULL,
                        totalDurationMinutes INTEGER NOT NULL,
                        serviceAmountMinor INTEGER NOT NULL,
                        billedAmountMinor INTEGER NOT NULL,
                        paidAmountMinor INTEGER NOT NULL,
                        currency TEXT NOT NULL,
                        snapshotVersion INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        exportMediaId INTEGER,
                        confirmedAt INTEGER NOT NULL,
                        createdAt INTEGER NOT NULL,
                        updatedAt INTEGER NOT NULL,
                        FOREIGN KEY(servicePersonId) REFERENCES service_person(id) ON UPDATE NO ACTION ON DELETE RESTRICT,
                        FOREIGN KEY(serviceObjectId) REFERENCES service_object(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(paymentRequestId) REFERENCES payment_request(id) ON UPDATE NO ACTION ON DELETE SET NULL,
                        FOREIGN KEY(exportMediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE SET NULL
                    )
                    """.trimIndent()
                )
                // The unique (servicePersonId, periodStart, snapshotVersion) index lets one
                // person's period hold several snapshots only when each has a different version
                // number.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_monthly_report_snapshot_servicePersonId_periodStart_snapshotVersion ON monthly_report_snapshot(servicePersonId, periodStart, snapshotVersion)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_monthly_report_snapshot_serviceObjectId ON monthly_report_snapshot(serviceObjectId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_monthly_report_snapshot_paymentRequestId ON monthly_report_snapshot(paymentRequestId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_monthly_report_snapshot_exportMediaId ON monthly_report_snapshot(exportMediaId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_monthly_report_snapshot_status ON monthly_report_snapshot(status)")
            }
        }

        /**
         * Version 17 to 18 adds capture-time and location provenance to file metadata and events,
         * an AI association review state, and the pipeline_state, runtime_metric_bucket and
         * worker_run_log tables.
         */
        val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE file_metadata ADD COLUMN captureTimeSource TEXT NOT NULL DEFAULT 'UNKNOWN'")
                db.execSQL("ALTER TABLE file_metadata ADD COLUMN geoSource TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN aiAssociationReviewState TEXT NOT NULL DEFAULT 'NOT_REVIEWED'")
                db.execSQL("ALTER TABLE event_record ADD COLUMN eventAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE event_record ADD COLUMN eventLocalDate TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE event_record ADD COLUMN eventTimeSource TEXT NOT NULL DEFAULT 'UNKNOWN'")
                db.execSQL("ALTER TABLE event_record ADD COLUMN geoCity TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE event_record ADD COLUMN geoAddress TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE event_record ADD COLUMN ocrAddress TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE event_record ADD COLUMN locationSource TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE event_record ADD COLUMN locationSemantic TEXT NOT NULL DEFAULT 'NONE'")
                // Backfills eventAt only where it is still 0, using confirmedDate when positive
                // and eventDate otherwise. Example: confirmedDate 0 and eventDate 1000 give
                // eventAt 1000.
                db.execSQL("UPDATE event_record SET eventAt = CASE WHEN confirmedDate > 0 THEN confirmedDate ELSE eventDate END WHERE eventAt = 0")

                // Holds one row per media file, deleted with it. Every column except mediaId has a
                // default, so a row can be created from the id alone and starts at stage
                // DISCOVERED.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS pipeline_state (
                        mediaId INTEGER NOT NULL,
                        sourceType TEXT NOT NULL DEFAULT 'UNKNOWN',
                        semanticType TEXT NOT NULL DEFAULT 'UNKNOWN',
                        embeddedDocumentType TEXT NOT NULL DEFAULT 'UNKNOWN',
                        stage TEXT NOT NULL DEFAULT 'DISCOVERED',
                        stageReason TEXT NOT NULL DEFAULT '',
                        sourceDate INTEGER NOT NULL DEFAULT 0,
                        sourceDateSource TEXT NOT NULL DEFAULT 'UNKNOWN',
                        latitude REAL,
                        longitude REAL,
                        geoCity TEXT NOT NULL DEFAULT '',
                        geoAddress TEXT NOT NULL DEFAULT '',
                        ocrAddress TEXT NOT NULL DEFAULT '',
                        locationSource TEXT NOT NULL DEFAULT 'NONE',
                        locationSemantic TEXT NOT NULL DEFAULT 'NONE',
                        eventLocalDate TEXT NOT NULL DEFAULT '',
                        classificationReason TEXT NOT NULL DEFAULT '',
                        classificationConfidence INTEGER NOT NULL DEFAULT 0,
                        updatedAt INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pipeline_state_sourceType ON pipeline_state(sourceType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pipeline_state_semanticType ON pipeline_state(semanticType)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pipeline_state_stage ON pipeline_state(stage)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pipeline_state_locationSource ON pipeline_state(locationSource)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pipeline_state_eventLocalDate ON pipeline_state(eventLocalDate)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_pipeline_state_updatedAt ON pipeline_state(updatedAt)")

                // Metric buckets are keyed by bucket start, metric key and dimension, so each
                // combination has exactly one row with its count, total and maximum duration and
                // last value.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS runtime_metric_bucket (
                        bucketStart INTEGER NOT NULL,
                        metricKey TEXT NOT NULL,
                        dimension TEXT NOT NULL,
                        count INTEGER NOT NULL DEFAULT 0,
                        durationTotalMs INTEGER NOT NULL DEFAULT 0,
                        durationMaxMs INTEGER NOT NULL DEFAULT 0,
                        lastValue TEXT NOT NULL DEFAULT '',
                        updatedAt INTEGER NOT NULL DEFAULT 0,
                        PRIMARY KEY(bucketStart, metricKey, dimension)
                    )
                    """.trimIndent()
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS index_runtime_metric_bucket_updatedAt ON runtime_metric_bucket(updatedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_runtime_metric_bucket_metricKey_bucketStart ON runtime_metric_bucket(metricKey, bucketStart)")

                // One row per worker run. result defaults to RUNNING and finishedAt to 0, so a run
                // can be logged at its start with only its id, name and start time.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS worker_run_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        workId TEXT NOT NULL,
                        workerName TEXT NOT NULL,
                        startedAt INTEGER NOT NULL,
                        finishedAt INTEGER NOT NULL DEFAULT 0,
                        result TEXT NOT NULL DEFAULT 'RUNNING',
                        errorClass TEXT NOT NULL DEFAULT '',
                        errorMessage TEXT NOT NULL DEFAULT '',
                        runAttemptCount INTEGER NOT NULL DEFAULT 0,
                        rowsProcessed INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent()
                )
                // The unique workId index means logging the same work id twice fails unless the
                // insert handles the conflict.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_worker_run_log_workId ON worker_run_log(workId)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_worker_run_log_workerName_startedAt ON worker_run_log(workerName, startedAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_worker_run_log_result_finishedAt ON worker_run_log(result, finishedAt)")
            }
        }

        /**
         * Version 18 to 19 adds provenance columns to file_association and reclassifies every
         * existing link through updates that depend on their order, then adds nextAttemptAt to
         * processing_task.
         */
        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE file_association ADD COLUMN confirmedBy TEXT NOT NULL DEFAULT 'NONE'")
                db.execSQL("ALTER TABLE file_association ADD COLUMN createdBy TEXT NOT NULL DEFAULT 'LOCAL_RULE'")
                db.execSQL("ALTER TABLE file_association ADD COLUMN aiReviewStatus TEXT NOT NULL DEFAULT 'NOT_REVIEWED'")
                // First, every existing link is marked LEGACY, overwriting the LOCAL_RULE default
                // just added. The later steps can then tell untouched rows from reclassified ones.
                db.execSQL("UPDATE file_association SET createdBy='LEGACY'")
                // Links with either of the two listed reasons count as created and confirmed by
                // the user, whatever their status.
                db.execSQL("UPDATE file_association SET confirmedBy='USER', createdBy='USER' WHERE reason='USER_SELECTED_OBJECT' OR reason='MIGRATED_V01'")
                // Confirmed links whose reason starts with either AI prefix become created by AI,
                // confirmed by AI and AI_APPROVED.
                db.execSQL("UPDATE file_association SET confirmedBy='AI', createdBy='AI', aiReviewStatus='AI_APPROVED' WHERE status='CONFIRMED' AND (reason LIKE 'AI_AUTO_ASSOCIATED:%' OR reason LIKE 'AI_REVERSE_ASSOCIATED:%')")
                // Confirmed links from the local OCR rule are demoted to SUGGESTED, marked
                // NEEDS_USER_REVIEW and attributed to LOCAL_RULE.
                db.execSQL("UPDATE file_association SET status='SUGGESTED', confirmedBy='NONE', createdBy='LOCAL_RULE', aiReviewStatus='NEEDS_USER_REVIEW' WHERE status='CONFIRMED' AND reason LIKE 'LOCAL_OCR_AUTO:%'")
                // Catch-all for confirmed links that still have confirmedBy NONE after the steps
                // above: they are demoted to SUGGESTED for review. Run earlier, it would demote
                // user and AI links before they were claimed. Example: a CONFIRMED link with
                // reason 'EVIDENCE_DATE' is demoted here and then attributed to LOCAL_RULE by the
                // next statement.
                db.execSQL("UPDATE file_association SET status='SUGGESTED', confirmedBy='NONE', aiReviewStatus='NEEDS_USER_REVIEW' WHERE status='CONFIRMED' AND confirmedBy='NONE'")
                // Suggested links still marked LEGACY whose reason starts with EVIDENCE_ or LOCAL
                // are attributed to the local rule. All other legacy links keep LEGACY.
                db.execSQL("UPDATE file_association SET createdBy='LOCAL_RULE' WHERE status='SUGGESTED' AND createdBy='LEGACY' AND (reason LIKE 'EVIDENCE_%' OR reason LIKE 'LOCAL%')")
                // New indexes on the three provenance columns allow filtering links by who created
                // or confirmed them and by AI review status.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_association_confirmedBy ON file_association(confirmedBy)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_association_createdBy ON file_association(createdBy)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_association_aiReviewStatus ON file_association(aiReviewStatus)")

                // processing_task gets nextAttemptAt, set to 0 for existing rows. The index orders
                // taskType, state, nextAttemptAt and priority, so tasks of one type in one state
                // can be read by due time.
                db.execSQL("ALTER TABLE processing_task ADD COLUMN nextAttemptAt INTEGER NOT NULL DEFAULT 0")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_processing_task_taskType_state_nextAttemptAt_priority ON processing_task(taskType, state, nextAttemptAt, priority)")
            }
        }

        /**
         * Version 19 to 20 records who resolved a row's manual review and when.
         */
        val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN manualReviewResolvedBy TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE document_analysis ADD COLUMN manualReviewResolvedAt INTEGER NOT NULL DEFAULT 0")
                // Rows the user corrected that no longer need manual review are credited to USER
                // at their updatedAt.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET manualReviewResolvedBy='USER', manualReviewResolvedAt=updatedAt
                    WHERE userCorrected=1 AND needsManual=0
                    """.trimIndent()
                )
                // Rows classified by AI with a successful cloud result and a positive processed
                // time are credited to AI at aiProcessedAt. The manualReviewResolvedBy='' test
                // leaves rows the previous statement credited to USER alone. Rows matching neither
                // keep '' and 0.
                db.execSQL(
                    """
                    UPDATE document_analysis
                    SET manualReviewResolvedBy='AI', manualReviewResolvedAt=aiProcessedAt
                    WHERE classificationSource='AI' AND cloudState='SUCCESS'
                      AND aiProcessedAt>0 AND needsManual=0 AND manualReviewResolvedBy=''
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 20 to 21 gives every media row a fileUid.
         */
        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE media_file ADD COLUMN fileUid TEXT NOT NULL DEFAULT ''")
                // Fills blank values with 'MF-' and the row id as sixteen upper-case hex digits;
                // TRIM makes all-space values count as blank. Example: id 255 becomes
                // 'MF-00000000000000FF'. MIGRATION_21_22 later replaces these values with the F
                // form.
                db.execSQL("UPDATE media_file SET fileUid = 'MF-' || printf('%016X', id) WHERE TRIM(fileUid) = ''")
                // The unique index is created only after the fill. Before it, every row held '',
                // and those duplicates would have made index creation fail.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_media_file_fileUid ON media_file(fileUid)")
            }
        }

        /**
         * Version 21 to 22 switches file numbers to the F form, installs the trigger that keeps
         * new rows numbered, and adds file_change_log.
         */
        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Every stored file number is replaced with the F-prefixed form.
                // Rows inserted later are numbered by the insert trigger.
                db.execSQL("UPDATE media_file SET fileUid = 'F' || printf('%08d', id)")
                // Coming from version 21 the index already exists, so IF NOT EXISTS makes this
                // statement do nothing there. The rewritten numbers stay unique because each comes
                // from a distinct id; for example, id 42 becomes 'F00000042'.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_media_file_fileUid ON media_file(fileUid)")
                // Records changes per media row, storing both mediaId and the fileUid text along
                // with field, old and new values, actor, reason and an optional receipt id. It
                // declares no foreign keys, so deleting a media file or receipt neither removes
                // nor blocks its log rows.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS file_change_log (
                        id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        mediaId INTEGER NOT NULL,
                        fileUid TEXT NOT NULL,
                        changeType TEXT NOT NULL,
                        fieldName TEXT NOT NULL DEFAULT '',
                        oldValue TEXT NOT NULL DEFAULT '',
                        newValue TEXT NOT NULL DEFAULT '',
                        actor TEXT NOT NULL DEFAULT 'SYSTEM',
                        reason TEXT NOT NULL DEFAULT '',
                        receiptId INTEGER,
                        createdAt INTEGER NOT NULL
                    )
                    """.trimIndent()
                )
                // Each index pairs a lookup key with createdAt, so the changes for one file, one
                // file number, one change type or one actor can be read in time order.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_change_log_mediaId_createdAt ON file_change_log(mediaId, createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_change_log_fileUid_createdAt ON file_change_log(fileUid, createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_change_log_changeType_createdAt ON file_change_log(changeType, createdAt)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_file_change_log_actor_createdAt ON file_change_log(actor, createdAt)")
                // Installs the trigger for databases that reach version 22 by upgrade. getInstance
                // also calls this on every open, so databases created directly at the current
                // version get it too.
                ensurePermanentFileNumberTrigger(db)
            }
        }
        /**
         * Version 22 to 23 adds monetary_queue, fills it, sets receipt numbers from file numbers,
         * and removes queued files' links to other files' receipts. The link removal joins against
         * the queue, so it must run after the fill.
         */
        val MIGRATION_22_23 = object : Migration(22, 23) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // monetary_queue holds at most one row per media file, deleted with the file, and
                // source defaults to AUTO_CLASSIFIER.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS monetary_queue (
                        mediaId INTEGER NOT NULL,
                        enteredAt INTEGER NOT NULL,
                        source TEXT NOT NULL DEFAULT 'AUTO_CLASSIFIER',
                        updatedAt INTEGER NOT NULL,
                        PRIMARY KEY(mediaId),
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // In the fill that follows, enteredAt is importedAt if positive, else
                // discoveredAt, else the current time, and source is MIGRATION. Only files that
                // are not deleted and are imported qualify, and only if a qualifying receipt,
                // material type override or document type names them.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_monetary_queue_enteredAt ON monetary_queue(enteredAt)")
                // The receipt update after the fill copies a fileUid into receiptNumber only where
                // the source file row exists. A receipt whose sourceMediaId matches no media row
                // keeps its old number.
                db.execSQL("CREATE INDEX IF NOT EXISTS index_monetary_queue_source ON monetary_queue(source)")

                // Queue the imported files already recognised as receipts, bills, orders or quotes.
                db.execSQL(
                    """
                    INSERT OR IGNORE INTO monetary_queue(mediaId, enteredAt, source, updatedAt)
                    SELECT m.id,
                           CASE
                               WHEN m.importedAt > 0 THEN m.importedAt
                               WHEN m.discoveredAt > 0 THEN m.discoveredAt
                               ELSE CAST(strftime('%s','now') AS INTEGER) * 1000
                           END,
                           'MIGRATION',
                           CAST(strftime('%s','now') AS INTEGER) * 1000
                    FROM media_file m
                    WHERE m.isDeleted=0 AND m.isImported=1
                      AND (
                        EXISTS (SELECT 1 FROM receipt r WHERE r.sourceMediaId=m.id AND r.reviewState!='NOT_RECEIPT')
                        OR EXISTS (SELECT 1 FROM material_attribute ma WHERE ma.mediaId=m.id AND ma.materialTypeOverride IN ('RECEIPT','BILL','ORDER','QUOTE'))
                        OR EXISTS (SELECT 1 FROM document_analysis da WHERE da.mediaId=m.id AND da.documentType IN ('RECEIPT','BILL','INVOICE','PURCHASE_ORDER','QUOTE'))
                      )
                    """.trimIndent()
                )

                // A receipt takes the file number of its source file.
                db.execSQL(
                    """
                    UPDATE receipt
                    SET receiptNumber = (SELECT m.fileUid FROM media_file m WHERE m.id=receipt.sourceMediaId)
                    WHERE EXISTS (SELECT 1 FROM media_file m WHERE m.id=receipt.sourceMediaId)
                    """.trimIndent()
                )
                // Queued files lose suggested or confirmed links to receipts whose source they are not.
                db.execSQL(
                    """
                    DELETE FROM file_association
                    WHERE id IN (
                        SELECT fa.id
                        FROM file_association fa
                        JOIN monetary_queue mq ON mq.mediaId=fa.mediaId
                        JOIN receipt owner ON owner.id=fa.receiptId
                        WHERE owner.sourceMediaId != fa.mediaId
                          AND fa.status IN ('SUGGESTED','CONFIRMED')
                    )
                    """.trimIndent()
                )
            }
        }

        /**
         * Version 23 to 24 adds import_queue_number. Its AUTOINCREMENT key hands out running
         * numbers that SQLite does not reuse, even after rows are deleted.
         */
        val MIGRATION_23_24 = object : Migration(23, 24) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS import_queue_number (
                        queueNumber INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        mediaId INTEGER NOT NULL,
                        enteredAt INTEGER NOT NULL,
                        FOREIGN KEY(mediaId) REFERENCES media_file(id) ON UPDATE NO ACTION ON DELETE CASCADE
                    )
                    """.trimIndent()
                )
                // The unique mediaId index gives each file at most one number. Both the backfill
                // and the triggers check for an existing row first, so already-numbered files are
                // skipped rather than causing a constraint failure.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_import_queue_number_mediaId ON import_queue_number(mediaId)")
                // getInstance runs the same routine on every open. Here it numbers the existing
                // files and installs the triggers as part of the upgrade.
                ensureImportQueueNumberInfrastructure(db)
            }
        }

        /**
         * Numbers each eligible file that has no number yet, then installs two triggers that
         * number files as they become eligible. A file is eligible when it is not deleted, is
         * imported, has one of the five listed kinds, and matches none of the lowercased path and
         * name exclusions, with NULL read as ''. The backfill and both triggers repeat this
         * filter, so any change must be made in all three places or they will disagree.
         */
        internal fun ensureImportQueueNumberInfrastructure(db: SupportSQLiteDatabase) {
            // Inserts rows in ascending id order, so older files get lower numbers. Example:
            // unnumbered eligible ids 3 and 9 receive the next two numbers, with 3 first.
            // enteredAt is importedAt when positive, else discoveredAt. A path
            // 'Download/EzLedger/x.pdf' lowers to 'download/ezledger/x.pdf' and is excluded, while
            // a NULL relativePath becomes '' and passes.
            db.execSQL(
                """
                INSERT INTO import_queue_number(mediaId, enteredAt)
                SELECT m.id, CASE WHEN m.importedAt>0 THEN m.importedAt ELSE m.discoveredAt END
                FROM media_file m
                LEFT JOIN import_queue_number q ON q.mediaId=m.id
                WHERE q.mediaId IS NULL
                  AND m.isDeleted=0 AND m.isImported=1
                  AND m.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
                  AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
                  AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/一秒记账/%'
                  AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
                  AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'download/ezledger/%'
                  AND LOWER(COALESCE(m.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
                  AND LOWER(COALESCE(m.displayName, '')) NOT LIKE 'expense_association_%'
                ORDER BY m.id ASC
                """.trimIndent()
            )
            // Numbers a new media row at once when it already qualifies on insert. A row that is
            // inserted ineligible is left to the update trigger or to the backfill on the next
            // open.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS import_queue_number_after_insert
                AFTER INSERT ON media_file
                WHEN NEW.isDeleted=0 AND NEW.isImported=1
                  AND NEW.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'download/一秒记账/%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'download/ezledger/%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
                  AND LOWER(COALESCE(NEW.displayName, '')) NOT LIKE 'expense_association_%'
                  AND NOT EXISTS (SELECT 1 FROM import_queue_number q WHERE q.mediaId=NEW.id)
                BEGIN
                    INSERT INTO import_queue_number(mediaId, enteredAt)
                    VALUES(NEW.id, CASE WHEN NEW.importedAt>0 THEN NEW.importedAt ELSE NEW.discoveredAt END);
                END
                """.trimIndent()
            )
            // UPDATE OF fires whenever one of the listed columns appears in an UPDATE's SET, even
            // if its value does not change; the NOT EXISTS test prevents a second number. Example:
            // a file whose isImported changes from 0 to 1 gets its number at that update. Nothing
            // here removes a number when a file later becomes ineligible; only deleting the media
            // row removes it, through CASCADE.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS import_queue_number_after_update
                AFTER UPDATE OF kind,isImported,isDeleted,relativePath,displayName ON media_file
                WHEN NEW.isDeleted=0 AND NEW.isImported=1
                  AND NEW.kind IN ('RECEIPT','IMAGE','PDF','WORD','EXCEL')
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE '%ezledger_local_backup%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'download/一秒记账/%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'downloads/一秒记账/%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'download/ezledger/%'
                  AND LOWER(COALESCE(NEW.relativePath, '')) NOT LIKE 'downloads/ezledger/%'
                  AND LOWER(COALESCE(NEW.displayName, '')) NOT LIKE 'expense_association_%'
                  AND NOT EXISTS (SELECT 1 FROM import_queue_number q WHERE q.mediaId=NEW.id)
                BEGIN
                    INSERT INTO import_queue_number(mediaId, enteredAt)
                    VALUES(NEW.id, CASE WHEN NEW.importedAt>0 THEN NEW.importedAt ELSE NEW.discoveredAt END);
                END
                """.trimIndent()
            )
        }

        /**
         * Installs an AFTER INSERT trigger that replaces a new row's fileUid with 'F' plus the id
         * padded to eight digits, unless the value already has that shape. It fires when the value
         * is shorter than nine characters, does not start with F, or has any non-digit after the
         * F. Examples: '' and 'MF-00000000000000FF' are rewritten, while 'F00000042' is kept as
         * given, even on a row whose id is different.
         */
        internal fun ensurePermanentFileNumberTrigger(db: SupportSQLiteDatabase) {
            // Each row is renumbered right after its own insert, so rows inserted with the empty
            // default never share a value, and the unique fileUid index does not reject the next
            // one. The printf width is only a minimum: id 123456789 gives 'F123456789'.
            db.execSQL(
                """
                CREATE TRIGGER IF NOT EXISTS media_file_assign_permanent_file_uid
                AFTER INSERT ON media_file
                WHEN LENGTH(NEW.fileUid) < 9
                  OR SUBSTR(NEW.fileUid, 1, 1) != 'F'
                  OR SUBSTR(NEW.fileUid, 2) GLOB '*[^0-9]*'
                BEGIN
                    UPDATE media_file
                    SET fileUid = 'F' || printf('%08d', NEW.id)
                    WHERE id = NEW.id;
                END
                """.trimIndent()
            )
        }

        /**
         * Returns the process-wide database and creates it on first use with double-checked
         * locking. The unlocked read serves the common case, and the second read inside
         * synchronized stops two racing callers from building two instances.
         */
        fun getInstance(context: Context): AppDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    // Uses the application context so the singleton does not keep a shorter-lived
                    // context alive. Room chains the registered steps from the installed version
                    // up to 26. No destructive fallback is configured, so a version with no
                    // complete path through these steps makes opening fail.
                    val database = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "ezledger_v020.db")
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10, MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14, MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18, MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22, MIGRATION_22_23, MIGRATION_23_24, MIGRATION_24_25, MIGRATION_25_26)
                        .addCallback(object : RoomDatabase.Callback() {
                            // onOpen runs on every open, after any creation or migration. Room
                            // builds new databases from the entity classes, which cannot declare
                            // these triggers, so this callback is what gives fresh installs the
                            // file number trigger and the queue numbering. IF NOT EXISTS and the
                            // missing-row checks mean repeat runs add nothing.
                            override fun onOpen(db: SupportSQLiteDatabase) {
                                super.onOpen(db)
                                ensurePermanentFileNumberTrigger(db)
                                // Besides installing the triggers, the backfill here also numbers
                                // eligible files that were written while no trigger existed, or
                                // that became eligible through a change the update trigger does
                                // not watch.
                                ensureImportQueueNumberInfrastructure(db)
                            }
                        })
                        .build()
                    // The instance is published only after build() returns, so the volatile read
                    // outside the lock never returns a partly configured database.
                    INSTANCE = database
                    database
                }
            }
        }
    }
}
