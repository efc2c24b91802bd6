/*
 * Supplies the concrete AppDatabase, whose accessor methods each hand out one data-access object.
 * Every DAO field is a Kotlin lazy delegate whose initializer builds the matching _Impl class with
 * this database. As a result, a DAO exists only once its accessor has been called. Each public
 * override reads its delegate's value. The first read runs the initializer, and every later read
 * returns the same cached instance for the life of this database object. The accessors need no
 * set-up order among themselves, because each initializer takes only the database itself.
 */
package com.prinefen.ezledger.data.local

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

/**
 * Generated database class. Each DAO implementation is created lazily on
 * first use.
 */
@Suppress("UNCHECKED_CAST", "RemoveRedundantVisibilityModifier", "LocalVariableName")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Uses the default synchronized lazy mode. If several threads ask for this DAO at the same
   * moment, only one AiApplyOutboxDao_Impl is built and all of them receive that one object.
   */
  private val _aiApplyOutboxDao: Lazy<AiApplyOutboxDao> = lazy {
    AiApplyOutboxDao_Impl(this)
  }

  /**
   * Building inside the lazy block gives this to the DAO only after the database object has
   * finished construction. Because of that, the DAO never receives a database whose fields further
   * down the class are still unset.
   */
  private val _mediaDao: Lazy<MediaDao> = lazy {
    MediaDao_Impl(this)
  }

  /**
   * If the _Impl constructor throws, the synchronized lazy leaves the value uninitialized. The
   * next monetaryQueueDao call then runs the initializer again rather than rethrowing a stored
   * failure.
   */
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

  /**
   * The Lazy wrapper object itself is created eagerly with the database. Only the
   * ProcessingTaskDao_Impl inside it waits for the first access.
   */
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

  /**
   * The field is typed as the DAO interface, so nothing outside this initializer depends on the
   * _Impl class. The implementation can change without touching callers of documentAnalysisDao.
   */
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

  /**
   * A DAO that is never requested is never constructed. Opening the database therefore costs
   * nothing for areas such as the media change queue until some caller first uses them.
   */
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

  /**
   * Each delegate locks on its own, so building PipelineStateDao_Impl never waits on the
   * initialization of a different DAO.
   */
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
   * Like the other fields, this delegate keeps a strong reference once it is filled. The
   * WatermarkEvidenceDao_Impl stays alive exactly as long as this database instance does.
   */
  private val _watermarkEvidenceDao: Lazy<WatermarkEvidenceDao> = lazy {
    WatermarkEvidenceDao_Impl(this)
  }

  /**
   * Returns the identical object on every call. Callers may store the reference or call again each
   * time; two calls compare equal by identity and cause no extra allocation.
   */
  public override fun aiApplyOutboxDao(): AiApplyOutboxDao = _aiApplyOutboxDao.value

  public override fun mediaDao(): MediaDao = _mediaDao.value

  public override fun monetaryQueueDao(): MonetaryQueueDao = _monetaryQueueDao.value

  public override fun importQueueNumberDao(): ImportQueueNumberDao = _importQueueNumberDao.value

  public override fun receiptDao(): ReceiptDao = _receiptDao.value

  public override fun associationDao(): AssociationDao = _associationDao.value

  public override fun expenseAssociationDao(): ExpenseAssociationDao = _expenseAssociationDao.value

  /**
   * The first call on a given thread may block briefly if another thread is already inside this
   * delegate's initializer. It then returns the instance that thread built.
   */
  public override fun processingTaskDao(): ProcessingTaskDao = _processingTaskDao.value

  public override fun scanSessionDao(): ScanSessionDao = _scanSessionDao.value

  public override fun customOptionDao(): CustomOptionDao = _customOptionDao.value

  public override fun imageAnalysisDao(): ImageAnalysisDao = _imageAnalysisDao.value

  public override fun fileDuplicateDao(): FileDuplicateDao = _fileDuplicateDao.value

  public override fun translationDao(): TranslationDao = _translationDao.value

  public override fun fileMetadataDao(): FileMetadataDao = _fileMetadataDao.value

  public override fun documentAnalysisDao(): DocumentAnalysisDao = _documentAnalysisDao.value

  public override fun accountingMappingDao(): AccountingMappingDao = _accountingMappingDao.value

  /**
   * Behaves like every other accessor here: one construction on first use, then the cached
   * ClassificationFeedbackDao_Impl.
   */
  public override fun classificationFeedbackDao(): ClassificationFeedbackDao =
      _classificationFeedbackDao.value

  public override fun categoryDao(): CategoryDao = _categoryDao.value

  public override fun journalDao(): JournalDao = _journalDao.value

  public override fun materialAttributeDao(): MaterialAttributeDao = _materialAttributeDao.value

  public override fun mediaChangeQueueDao(): MediaChangeQueueDao = _mediaChangeQueueDao.value

  public override fun mediaScanCheckpointDao(): MediaScanCheckpointDao = _mediaScanCheckpointDao.value

  public override fun analysisRevisionDao(): AnalysisRevisionDao = _analysisRevisionDao.value

  /**
   * Because the instance is cached per database object, a second AppDatabase_Impl gets its own
   * ServiceDao_Impl. The two never share a DAO.
   */
  public override fun serviceDao(): ServiceDao = _serviceDao.value

  public override fun pipelineStateDao(): PipelineStateDao = _pipelineStateDao.value

  public override fun runtimeMetricDao(): RuntimeMetricDao = _runtimeMetricDao.value

  public override fun workerRunDao(): WorkerRunDao = _workerRunDao.value

  public override fun fileChangeLogDao(): FileChangeLogDao = _fileChangeLogDao.value

  /**
   * No accessor replaces or resets its delegate after the first read. A DAO obtained here stays
   * the one returned for as long as this database instance lives.
   */
  public override fun watermarkEvidenceDao(): WatermarkEvidenceDao = _watermarkEvidenceDao.value
}
