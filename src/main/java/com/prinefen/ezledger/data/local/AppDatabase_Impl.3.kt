package com.prinefen.ezledger.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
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
 * These warnings are silenced for the whole class, so new casts or deprecated calls added here
 * will not be flagged either.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION"
)
/**
 * This class implements the abstract AppDatabase. It wires every DAO accessor to its
 * implementation and tells Room which tables to track and clear, which converters each DAO needs,
 * and which migrations to build.
 */
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Each DAO is built on first use with kotlin.lazy, whose default mode is synchronized.
   * Concurrent first calls still yield a single instance per database object. Every DAO receives
   * this database, so its queries share one connection pool and one invalidation tracker.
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


  private val _watermarkEvidenceDao: Lazy<WatermarkEvidenceDao> = lazy {
    WatermarkEvidenceDao_Impl(this)
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // The shadow-table map is empty because the schema maps no full-text search tables to content
    // tables.
    val shadowTablesMap = mutableMapOf<String, String>()
    // The view map is empty because no database views are declared, so no view needs to forward
    // changes from its base tables.
    val viewTables = mutableMapOf<String, Set<String>>()
    // Room notifies observers (Flow, LiveData) only about tables named in this list. Each of the
    // 42 names needs an entry, and a new table left out here would never refresh queries that read
    // it. Some DAOs read several tables: 29 DAOs span these 42 names.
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

  public override fun clearAllTables() {
    // Every table is emptied in a single call. The leading true tells Room the schema has foreign
    // keys, so it defers constraint checks to the end of the clearing transaction. That is why the
    // order here can differ from the tracker list (service_day_record comes before service_person)
    // without failing. Any new table must be added both here and in createInvalidationTracker, or
    // it will survive a clear.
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
   * The map is rebuilt on every call. Its keys are the DAO interfaces, not their implementations,
   * because the interfaces are what the abstract database exposes.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
    // Each DAO is keyed to the converter classes its queries use. At startup Room checks that
    // every converter listed here was supplied to the builder, and a missing one fails there
    // rather than at first query. A new DAO needs a matching put.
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

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // The set is empty because no auto-migration specs are declared.
    val autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
    return autoMigrationSpecsSet
  }

  /**
   * The supplied spec instances go unused, since the returned list is always empty.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    // The list is empty, so no version step is derived automatically. Upgrades between schema
    // versions depend entirely on what the database builder is given.
    val autoMigrations = mutableListOf<Migration>()
    return autoMigrations
  }

  /**
   * Each accessor returns the cached lazy value, so repeated calls on one database hand back the
   * same DAO object. The DAO is only constructed when its accessor is first called.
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

  public override fun watermarkEvidenceDao(): WatermarkEvidenceDao = _watermarkEvidenceDao.value
}
