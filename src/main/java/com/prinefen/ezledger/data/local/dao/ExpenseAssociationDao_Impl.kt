/*
 * Stores and reads expense-association rows and their per-media captions on a Room database. It
 * also streams sorted, de-duplicated, trimmed text values for suggestion lists and checks whether
 * a queue task's lease is still held. Writes come in pairs. Each method ending in "Unfenced" runs
 * its SQL directly on a writable connection. The matching method without the suffix runs the
 * interface's default body inside a transaction through performInTransactionSuspending. Flows
 * built with createFlow rerun their query whenever one of their listed tables changes. Every
 * statement is prepared, bound by 1-based position, stepped and closed in a finally block, so the
 * statement is released even when binding or reading throws.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.data.local.entity.AssociationCaptionEntity
import com.prinefen.ezledger.data.local.entity.ExpenseAssociationEntity

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class ExpenseAssociationDao_Impl(
  __db: RoomDatabase,
) : ExpenseAssociationDao {
  /**
   * The single database that every query, flow and transaction in this class runs against; it is
   * set once in init.
   */
  private val __db: RoomDatabase

  /**
   * Writes ExpenseAssociationEntity rows with INSERT OR REPLACE, so a row that clashes with an
   * existing key replaces that row instead of failing the insert.
   */
  private val __insertAdapterOfExpenseAssociationEntity: EntityInsertAdapter<ExpenseAssociationEntity>

  /**
   * Writes AssociationCaptionEntity rows with INSERT OR REPLACE, so saving a caption that clashes
   * with an existing key replaces the stored caption.
   */
  private val __insertAdapterOfAssociationCaptionEntity: EntityInsertAdapter<AssociationCaptionEntity>
  init {
    this.__db = __db
    // The query lists 16 columns and 16 placeholders; bind must fill them in exactly that column
    // order.
    this.__insertAdapterOfExpenseAssociationEntity = object : EntityInsertAdapter<ExpenseAssociationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `expense_association` (`receiptId`,`associationNumber`,`purchaseHandler`,`purchaseAddress`,`salesHandler`,`merchant`,`project`,`customer`,`warranty`,`userDepartment`,`useAddress`,`productDetails`,`paymentCurrency`,`paymentMethod`,`remarks`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 16 follow the column list in createQuery; adding a column means changing
      // both the list and this binding, or values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ExpenseAssociationEntity) {
        statement.bindLong(1, entity.receiptId)
        statement.bindText(2, entity.associationNumber)
        statement.bindText(3, entity.purchaseHandler)
        statement.bindText(4, entity.purchaseAddress)
        statement.bindText(5, entity.salesHandler)
        statement.bindText(6, entity.merchant)
        statement.bindText(7, entity.project)
        statement.bindText(8, entity.customer)
        statement.bindText(9, entity.warranty)
        statement.bindText(10, entity.userDepartment)
        statement.bindText(11, entity.useAddress)
        statement.bindText(12, entity.productDetails)
        statement.bindText(13, entity.paymentCurrency)
        statement.bindText(14, entity.paymentMethod)
        statement.bindText(15, entity.remarks)
        statement.bindLong(16, entity.updatedAt)
      }
    }
    // The caption insert has four columns: receiptId, mediaId, caption and updatedAt.
    this.__insertAdapterOfAssociationCaptionEntity = object : EntityInsertAdapter<AssociationCaptionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `association_caption` (`receiptId`,`mediaId`,`caption`,`updatedAt`) VALUES (?,?,?,?)"

      // Positions 1 to 4 match the column order of the caption insert query above.
      protected override fun bind(statement: SQLiteStatement, entity: AssociationCaptionEntity) {
        statement.bindLong(1, entity.receiptId)
        statement.bindLong(2, entity.mediaId)
        statement.bindText(3, entity.caption)
        statement.bindLong(4, entity.updatedAt)
      }
    }
  }

  /**
   * The arguments false and true ask for a writable connection and a transaction, so the single
   * insert commits or fails as a whole.
   */
  public override suspend fun upsertUnfenced(item: ExpenseAssociationEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfExpenseAssociationEntity.insert(_connection, item)
  }

  /**
   * Inserts each item in turn with the same adapter inside one transaction, so a failure partway
   * rolls back the earlier rows; an empty list writes nothing.
   */
  public override suspend fun upsertCaptionsUnfenced(items: List<AssociationCaptionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAssociationCaptionEntity.insert(_connection, items)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun upsert(item: ExpenseAssociationEntity): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.upsert(item)
  }

  /**
   * Runs the interface's default body in a transaction; the arguments pass through unchanged.
   */
  public override suspend fun syncReceiptCurrency(
    receiptId: Long,
    oldCurrency: String,
    newCurrency: String,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.syncReceiptCurrency(receiptId, oldCurrency, newCurrency, now)
  }

  /**
   * Runs the interface's default body in a transaction with the same list of items.
   */
  public override suspend fun upsertCaptions(items: List<AssociationCaptionEntity>): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.upsertCaptions(items)
  }

  /**
   * Runs the interface's default body in a transaction; receiptId and mediaIds pass through
   * unchanged.
   */
  public override suspend fun deleteMissingCaptions(receiptId: Long, mediaIds: List<Long>): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.deleteMissingCaptions(receiptId, mediaIds)
  }

  /**
   * Runs the interface's default body in a transaction for this receipt.
   */
  public override suspend fun deleteAllCaptions(receiptId: Long): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.deleteAllCaptions(receiptId)
  }

  /**
   * Runs the interface's default body in a transaction for this media id.
   */
  public override suspend fun deleteCaptionByMediaId(mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.deleteCaptionByMediaId(mediaId)
  }

  /**
   * Runs the interface's default body in a transaction for this receipt and media pair.
   */
  public override suspend fun deleteCaption(receiptId: Long, mediaId: Long): Unit = performInTransactionSuspending(__db) {
    super@ExpenseAssociationDao_Impl.deleteCaption(receiptId, mediaId)
  }

  /**
   * Reports whether the task with this id in the named queue is still leased under this token. It
   * runs as a read-only query outside any transaction, as the arguments true and false ask.
   */
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The CASE picks the table from the queue name: 'processing' checks processing_task and
    // 'media_change' checks media_change_queue. Any other name yields 0, which becomes false. A
    // match needs the same id, the same leaseToken, state RUNNING and leaseUntil strictly later
    // than now. For example, leaseUntil 1000 with now 1000 gives false, while now 999 gives true.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each CASE branch has its own four placeholders, so queue, taskId, token and now are
        // bound twice, at positions 1 to 4 and again at 5 to 8, in the order the SQL uses them.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // A SELECT of a CASE expression with no FROM always returns one row; the else branch only
        // covers a step that yields nothing.
        if (_stmt.step()) {
          val _tmp: Int
          // EXISTS and the ELSE branch give 0 or 1, so any nonzero value means the lease is still
          // owned.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the association for the receipt, or null when none exists, and emits again each time
   * expense_association changes. The false argument means the query is not run inside a
   * transaction.
   */
  public override fun observe(receiptId: Long): Flow<ExpenseAssociationEntity?> {
    val _sql: String = "SELECT * FROM expense_association WHERE receiptId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("expense_association")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        // Columns are found by name, so the layout of SELECT * does not matter; a missing column
        // throws instead of reading the wrong field.
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfAssociationNumber: Int = getColumnIndexOrThrow(_stmt, "associationNumber")
        val _columnIndexOfPurchaseHandler: Int = getColumnIndexOrThrow(_stmt, "purchaseHandler")
        val _columnIndexOfPurchaseAddress: Int = getColumnIndexOrThrow(_stmt, "purchaseAddress")
        val _columnIndexOfSalesHandler: Int = getColumnIndexOrThrow(_stmt, "salesHandler")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfWarranty: Int = getColumnIndexOrThrow(_stmt, "warranty")
        val _columnIndexOfUserDepartment: Int = getColumnIndexOrThrow(_stmt, "userDepartment")
        val _columnIndexOfUseAddress: Int = getColumnIndexOrThrow(_stmt, "useAddress")
        val _columnIndexOfProductDetails: Int = getColumnIndexOrThrow(_stmt, "productDetails")
        val _columnIndexOfPaymentCurrency: Int = getColumnIndexOrThrow(_stmt, "paymentCurrency")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfRemarks: Int = getColumnIndexOrThrow(_stmt, "remarks")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ExpenseAssociationEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpAssociationNumber: String
          _tmpAssociationNumber = _stmt.getText(_columnIndexOfAssociationNumber)
          val _tmpPurchaseHandler: String
          _tmpPurchaseHandler = _stmt.getText(_columnIndexOfPurchaseHandler)
          val _tmpPurchaseAddress: String
          _tmpPurchaseAddress = _stmt.getText(_columnIndexOfPurchaseAddress)
          val _tmpSalesHandler: String
          _tmpSalesHandler = _stmt.getText(_columnIndexOfSalesHandler)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpProject: String
          _tmpProject = _stmt.getText(_columnIndexOfProject)
          val _tmpCustomer: String
          _tmpCustomer = _stmt.getText(_columnIndexOfCustomer)
          val _tmpWarranty: String
          _tmpWarranty = _stmt.getText(_columnIndexOfWarranty)
          val _tmpUserDepartment: String
          _tmpUserDepartment = _stmt.getText(_columnIndexOfUserDepartment)
          val _tmpUseAddress: String
          _tmpUseAddress = _stmt.getText(_columnIndexOfUseAddress)
          val _tmpProductDetails: String
          _tmpProductDetails = _stmt.getText(_columnIndexOfProductDetails)
          val _tmpPaymentCurrency: String
          _tmpPaymentCurrency = _stmt.getText(_columnIndexOfPaymentCurrency)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpRemarks: String
          _tmpRemarks = _stmt.getText(_columnIndexOfRemarks)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The constructor takes its arguments by position, so this order must match the
          // parameter order of ExpenseAssociationEntity.
          _result = ExpenseAssociationEntity(_tmpReceiptId,_tmpAssociationNumber,_tmpPurchaseHandler,_tmpPurchaseAddress,_tmpSalesHandler,_tmpMerchant,_tmpProject,_tmpCustomer,_tmpWarranty,_tmpUserDepartment,_tmpUseAddress,_tmpProductDetails,_tmpPaymentCurrency,_tmpPaymentMethod,_tmpRemarks,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-time read of the same row that observe streams. It runs read-only without a transaction
   * and returns null when the receipt has no association.
   */
  public override suspend fun get(receiptId: Long): ExpenseAssociationEntity? {
    val _sql: String = "SELECT * FROM expense_association WHERE receiptId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfAssociationNumber: Int = getColumnIndexOrThrow(_stmt, "associationNumber")
        val _columnIndexOfPurchaseHandler: Int = getColumnIndexOrThrow(_stmt, "purchaseHandler")
        val _columnIndexOfPurchaseAddress: Int = getColumnIndexOrThrow(_stmt, "purchaseAddress")
        val _columnIndexOfSalesHandler: Int = getColumnIndexOrThrow(_stmt, "salesHandler")
        val _columnIndexOfMerchant: Int = getColumnIndexOrThrow(_stmt, "merchant")
        val _columnIndexOfProject: Int = getColumnIndexOrThrow(_stmt, "project")
        val _columnIndexOfCustomer: Int = getColumnIndexOrThrow(_stmt, "customer")
        val _columnIndexOfWarranty: Int = getColumnIndexOrThrow(_stmt, "warranty")
        val _columnIndexOfUserDepartment: Int = getColumnIndexOrThrow(_stmt, "userDepartment")
        val _columnIndexOfUseAddress: Int = getColumnIndexOrThrow(_stmt, "useAddress")
        val _columnIndexOfProductDetails: Int = getColumnIndexOrThrow(_stmt, "productDetails")
        val _columnIndexOfPaymentCurrency: Int = getColumnIndexOrThrow(_stmt, "paymentCurrency")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfRemarks: Int = getColumnIndexOrThrow(_stmt, "remarks")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ExpenseAssociationEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpAssociationNumber: String
          _tmpAssociationNumber = _stmt.getText(_columnIndexOfAssociationNumber)
          val _tmpPurchaseHandler: String
          _tmpPurchaseHandler = _stmt.getText(_columnIndexOfPurchaseHandler)
          val _tmpPurchaseAddress: String
          _tmpPurchaseAddress = _stmt.getText(_columnIndexOfPurchaseAddress)
          val _tmpSalesHandler: String
          _tmpSalesHandler = _stmt.getText(_columnIndexOfSalesHandler)
          val _tmpMerchant: String
          _tmpMerchant = _stmt.getText(_columnIndexOfMerchant)
          val _tmpProject: String
          _tmpProject = _stmt.getText(_columnIndexOfProject)
          val _tmpCustomer: String
          _tmpCustomer = _stmt.getText(_columnIndexOfCustomer)
          val _tmpWarranty: String
          _tmpWarranty = _stmt.getText(_columnIndexOfWarranty)
          val _tmpUserDepartment: String
          _tmpUserDepartment = _stmt.getText(_columnIndexOfUserDepartment)
          val _tmpUseAddress: String
          _tmpUseAddress = _stmt.getText(_columnIndexOfUseAddress)
          val _tmpProductDetails: String
          _tmpProductDetails = _stmt.getText(_columnIndexOfProductDetails)
          val _tmpPaymentCurrency: String
          _tmpPaymentCurrency = _stmt.getText(_columnIndexOfPaymentCurrency)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpRemarks: String
          _tmpRemarks = _stmt.getText(_columnIndexOfRemarks)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ExpenseAssociationEntity(_tmpReceiptId,_tmpAssociationNumber,_tmpPurchaseHandler,_tmpPurchaseAddress,_tmpSalesHandler,_tmpMerchant,_tmpProject,_tmpCustomer,_tmpWarranty,_tmpUserDepartment,_tmpUseAddress,_tmpProductDetails,_tmpPaymentCurrency,_tmpPaymentMethod,_tmpRemarks,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Values are trimmed before DISTINCT, so " abc" and "abc" become one entry, and blank values are
   * dropped. Only associations whose receipt's source media is neither deleted nor unimported are
   * counted. DISTINCT is case-sensitive but the sort ignores case, so "abc" and "ABC" both appear
   * next to each other.
   */
  public override fun observeDistinctPurchaseHandlers(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(e.purchaseHandler) FROM expense_association e
        JOIN receipt r ON r.id = e.receiptId
        JOIN media_file m ON m.id = r.sourceMediaId
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(e.purchaseHandler) <> ''
        ORDER BY TRIM(e.purchaseHandler) COLLATE NOCASE
    """
    // All three joined tables are listed, so a change to the association, to the receipt link, or
    // to a media file's deleted or imported flags reruns the query.
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        // Each row holds one text column at index 0; the flow emits an empty list when nothing
        // matches.
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the purchase-handler query but on purchaseAddress, with the same trimming, media
   * filter and case-insensitive sort.
   */
  public override fun observeDistinctPurchaseAddresses(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(e.purchaseAddress) FROM expense_association e
        JOIN receipt r ON r.id = e.receiptId
        JOIN media_file m ON m.id = r.sourceMediaId
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(e.purchaseAddress) <> ''
        ORDER BY TRIM(e.purchaseAddress) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the purchase-handler query but on salesHandler.
   */
  public override fun observeDistinctSalesHandlers(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(e.salesHandler) FROM expense_association e
        JOIN receipt r ON r.id = e.receiptId
        JOIN media_file m ON m.id = r.sourceMediaId
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(e.salesHandler) <> ''
        ORDER BY TRIM(e.salesHandler) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Merges four sources: the association's merchant, the receipt's vendor, and
   * material_attribute's seller and payee. UNION removes exact duplicates across all sources after
   * trimming. Receipts reach media through sourceMediaId and material attributes through mediaId.
   * Vendors come only from receipts whose reviewState is not NOT_RECEIPT.
   */
  public override fun observeDistinctMerchants(): Flow<List<String>> {
    val _sql: String = """
        SELECT value FROM (
            SELECT TRIM(e.merchant) AS value FROM expense_association e
            JOIN receipt r ON r.id = e.receiptId JOIN media_file m ON m.id = r.sourceMediaId
            WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(e.merchant) <> ''
            UNION
            SELECT TRIM(r.vendor) AS value FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId
            WHERE r.reviewState != 'NOT_RECEIPT' AND m.isDeleted = 0 AND m.isImported = 1 AND TRIM(r.vendor) <> ''
            UNION
            SELECT TRIM(ma.seller) AS value FROM material_attribute ma JOIN media_file m ON m.id = ma.mediaId
            WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(ma.seller) <> ''
            UNION
            SELECT TRIM(ma.payee) AS value FROM material_attribute ma JOIN media_file m ON m.id = ma.mediaId
            WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(ma.payee) <> ''
        ) ORDER BY value COLLATE NOCASE
    """
    // material_attribute is also watched because two of the merged sources read from it.
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file","material_attribute")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the purchase-handler query but on userDepartment.
   */
  public override fun observeDistinctDepartments(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(e.userDepartment) FROM expense_association e
        JOIN receipt r ON r.id = e.receiptId
        JOIN media_file m ON m.id = r.sourceMediaId
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(e.userDepartment) <> ''
        ORDER BY TRIM(e.userDepartment) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the purchase-handler query but on useAddress.
   */
  public override fun observeDistinctUseAddresses(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(e.useAddress) FROM expense_association e
        JOIN receipt r ON r.id = e.receiptId
        JOIN media_file m ON m.id = r.sourceMediaId
        WHERE m.isDeleted = 0 AND m.isImported = 1 AND TRIM(e.useAddress) <> ''
        ORDER BY TRIM(e.useAddress) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Merges association projects with material_attribute projects; UNION removes duplicates after
   * trimming, and the result is sorted without regard to case.
   */
  public override fun observeDistinctProjects(): Flow<List<String>> {
    val _sql: String = """
        SELECT value FROM (
            SELECT TRIM(e.project) AS value FROM expense_association e
            JOIN receipt r ON r.id=e.receiptId JOIN media_file m ON m.id=r.sourceMediaId
            WHERE m.isDeleted=0 AND m.isImported=1 AND TRIM(e.project)<>''
            UNION
            SELECT TRIM(ma.project) AS value FROM material_attribute ma JOIN media_file m ON m.id=ma.mediaId
            WHERE m.isDeleted=0 AND m.isImported=1 AND TRIM(ma.project)<>''
        ) ORDER BY value COLLATE NOCASE
    """
    // All four tables read by either branch are watched, so edits on either side refresh the list.
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file","material_attribute")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the purchase-handler query but on customer.
   */
  public override fun observeDistinctCustomers(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(e.customer) FROM expense_association e
        JOIN receipt r ON r.id=e.receiptId JOIN media_file m ON m.id=r.sourceMediaId
        WHERE m.isDeleted=0 AND m.isImported=1 AND TRIM(e.customer)<>''
        ORDER BY TRIM(e.customer) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("expense_association","receipt","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads payees only from material_attribute whose media is neither deleted nor unimported; the
   * same trimmed values also feed the merchant list through its union.
   */
  public override fun observeDistinctPayees(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(ma.payee) FROM material_attribute ma JOIN media_file m ON m.id=ma.mediaId
        WHERE m.isDeleted=0 AND m.isImported=1 AND TRIM(ma.payee)<>''
        ORDER BY TRIM(ma.payee) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("material_attribute","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Works like the payee query but on material_attribute.contacts.
   */
  public override fun observeDistinctContacts(): Flow<List<String>> {
    val _sql: String = """
        SELECT DISTINCT TRIM(ma.contacts) FROM material_attribute ma JOIN media_file m ON m.id=ma.mediaId
        WHERE m.isDeleted=0 AND m.isImported=1 AND TRIM(ma.contacts)<>''
        ORDER BY TRIM(ma.contacts) COLLATE NOCASE
    """
    return createFlow(__db, false, arrayOf("material_attribute","media_file")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every caption for the receipt, newest updatedAt first, and an empty list when there are
   * none; it reruns whenever association_caption changes.
   */
  public override fun observeCaptions(receiptId: Long): Flow<List<AssociationCaptionEntity>> {
    val _sql: String = "SELECT * FROM association_caption WHERE receiptId = ? ORDER BY updatedAt DESC"
    return createFlow(__db, false, arrayOf("association_caption")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfCaption: Int = getColumnIndexOrThrow(_stmt, "caption")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<AssociationCaptionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AssociationCaptionEntity
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          val _tmpCaption: String
          _tmpCaption = _stmt.getText(_columnIndexOfCaption)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = AssociationCaptionEntity(_tmpReceiptId,_tmpMediaId,_tmpCaption,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the receipt's paymentCurrency to newCurrency and stamps updatedAt, but only where the
   * stored currency is blank after trimming or equals oldCurrency without regard to case. For
   * example, with oldCurrency "USD" a stored "usd" is replaced and a stored "JPY" is kept. Because
   * only the blank test trims, a stored " USD" is not matched.
   */
  public override suspend fun syncReceiptCurrencyUnfenced(
    receiptId: Long,
    oldCurrency: String,
    newCurrency: String,
    now: Long,
  ) {
    val _sql: String = """
        UPDATE expense_association
        SET paymentCurrency = ?, updatedAt = ?
        WHERE receiptId = ?
          AND (TRIM(paymentCurrency) = '' OR UPPER(paymentCurrency) = UPPER(?))
    """
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, newCurrency)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 4
        _stmt.bindText(_argIndex, oldCurrency)
        // Stepping runs the UPDATE; the number of changed rows is not read, so a receipt with no
        // association, or no matching currency, changes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the receipt's captions whose mediaId is not in the given list, keeping only the listed
   * media. The SQL is built per call because the placeholder count depends on the list size.
   */
  public override suspend fun deleteMissingCaptionsUnfenced(receiptId: Long, mediaIds: List<Long>): Unit {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM association_caption WHERE receiptId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND mediaId NOT IN (")
    val _inputSize: Int = mediaIds.size
    // Adds one placeholder per id; three ids give "NOT IN (?,?,?)". An empty list leaves "NOT IN
    // ()", which SQLite treats as always true, so every caption of the receipt is deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        // receiptId takes position 1, so the media ids are bound from position 2 upward in list
        // order, one per placeholder.
        _argIndex = 2
        for (_item: Long in mediaIds) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every caption of the receipt; a receipt without captions deletes nothing.
   */
  public override suspend fun deleteAllCaptionsUnfenced(receiptId: Long): Unit {
    val _sql: String = "DELETE FROM association_caption WHERE receiptId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches on mediaId alone, so the media's captions are removed under every receipt that has
   * one.
   */
  public override suspend fun deleteCaptionByMediaIdUnfenced(mediaId: Long): Unit {
    val _sql: String = "DELETE FROM association_caption WHERE mediaId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes at most the caption that matches both receiptId and mediaId.
   */
  public override suspend fun deleteCaptionUnfenced(receiptId: Long, mediaId: Long): Unit {
    val _sql: String = "DELETE FROM association_caption WHERE receiptId = ? AND mediaId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters, because every column bound or read here is a Long or a String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
