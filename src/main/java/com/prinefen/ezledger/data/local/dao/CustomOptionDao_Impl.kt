/*
 * Stores user-defined option values as custom_option rows grouped by optionType, and builds
 * per-project and per-customer receipt summaries over them. The methods ending in Unfenced each
 * run one write on a writable connection. insert, rename, delete and the reference-renaming and
 * clearing methods run the interface's default bodies inside one transaction through
 * performInTransactionSuspending. Reads either run once (getByType, getByValue, fenceOwnsClaim) or
 * return a Flow from createFlow that runs its query again when a listed table changes. A summary
 * ties a receipt to an option by id through receipt_link_context first, and falls back to matching
 * the option's text in expense_association only when that id is NULL. For that fallback to keep
 * matching, the text references must follow any rename or clear of an option.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "unused", "redundant", "REDUNDANT_NULLABLE")
public class CustomOptionDao_Impl(
    __db: RoomDatabase,
) : CustomOptionDao {
    /**
     * Source of every connection used below; createFlow also uses it to learn when the watched
     * tables are invalidated.
     */
    private val __db: RoomDatabase

    /**
     * Single insert adapter for custom_option, built once in init and reused by each
     * insertUnfenced call.
     */
    private val __insertAdapterOfCustomOptionEntity: EntityInsertAdapter<CustomOptionEntity>
    /**
     * Both fields are assigned exactly once here, before any DAO method can run.
     */
    init {
        this.__db = __db
        this.__insertAdapterOfCustomOptionEntity = object : EntityInsertAdapter<CustomOptionEntity>() {
            // nullif(?, 0) turns an id of 0 into NULL so SQLite picks a new rowid. For example, an
            // entity with id 0 is stored under the next free rowid, while id 7 is stored as 7.
            // Under OR ABORT, a constraint clash aborts the statement and raises an error rather
            // than replacing the existing row.
            protected override fun createQuery(): String = "INSERT OR ABORT INTO `custom_option` (`id`,`optionType`,`value`,`createdAt`) VALUES (nullif(?, 0),?,?,?)"

            // Bind positions 1 to 4 must follow the column order written in createQuery; changing
            // one list without the other would store fields in the wrong columns.
            protected override fun bind(statement: SQLiteStatement, entity: CustomOptionEntity) {
                statement.bindLong(1, entity.id)
                statement.bindText(2, entity.optionType)
                statement.bindText(3, entity.value)
                statement.bindLong(4, entity.createdAt)
            }
        }
    }

    /**
     * The false/true flags request a writable connection inside a transaction; the returned Long
     * is the rowid that the adapter reports for the inserted row.
     */
    public override suspend fun insertUnfenced(option: CustomOptionEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfCustomOptionEntity.insertAndReturnId(_connection, option)
        _result
    }

    /**
     * Runs the interface's default insert body as one transaction, so every statement it issues
     * commits together or is rolled back together if it throws.
     */
    public override suspend fun insert(option: CustomOptionEntity): Long = performInTransactionSuspending(__db) {
        super.insert(option)
    }

    /**
     * rememberValues and the methods below, up to clearCustomerReferences, use the same wrapper:
     * if the default body fails partway, its changes to custom_option and expense_association are
     * rolled back. The Int it returns is passed through unchanged.
     */
    public override suspend fun rememberValues(type: String, values: List<String>): Int = performInTransactionSuspending(__db) {
        super.rememberValues(type, values)
    }

    /**
     * Same transactional wrapping; the count from the default body is returned as is.
     */
    public override suspend fun deduplicateType(type: String): Int = performInTransactionSuspending(__db) {
        super.deduplicateType(type)
    }

    public override suspend fun rename(id: Long, newValue: String): Unit = performInTransactionSuspending(__db) {
        super.rename(id, newValue)
    }

    public override suspend fun delete(id: Long): Unit = performInTransactionSuspending(__db) {
        super.delete(id)
    }

    public override suspend fun deleteByValuePrefix(type: String, prefix: String): Unit = performInTransactionSuspending(__db) {
        super.deleteByValuePrefix(type, prefix)
    }

    /**
     * Wrapped like the others, so any statements the default body issues for this rename commit as
     * one unit.
     */
    public override suspend fun renameProjectReferences(
        oldValue: String,
        newValue: String,
        now: Long,
    ): Unit = performInTransactionSuspending(__db) {
        super.renameProjectReferences(oldValue, newValue, now)
    }

    public override suspend fun renameCustomerReferences(
        oldValue: String,
        newValue: String,
        now: Long,
    ): Unit = performInTransactionSuspending(__db) {
        super.renameCustomerReferences(oldValue, newValue, now)
    }

    /**
     * Clearing also runs inside one transaction; the timestamp is handed to the default body
     * unchanged.
     */
    public override suspend fun clearProjectReferences(value: String, now: Long): Unit = performInTransactionSuspending(__db) {
        super.clearProjectReferences(value, now)
    }

    public override suspend fun clearCustomerReferences(value: String, now: Long): Unit = performInTransactionSuspending(__db) {
        super.clearCustomerReferences(value, now)
    }

    public override fun observeByType(type: String): Flow<List<CustomOptionEntity>> {
        // SELECT * leaves column positions unfixed, so each index below is looked up by name
        // rather than assumed.
        val _sql: String = "SELECT * FROM custom_option WHERE optionType = ? ORDER BY value"
        // createFlow runs this block again and emits a fresh list whenever custom_option is
        // invalidated; the false flag means the read itself opens no transaction.
        return createFlow(__db, false, arrayOf("custom_option")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, type)
                // getColumnIndexOrThrow fails at once if the result lacks one of these four
                // columns, instead of reading a wrong position.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
                val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<CustomOptionEntity> = mutableListOf()
                // When no option of this type exists, the loop never runs and an empty list is
                // emitted, not null.
                while (_stmt.step()) {
                    val _item: CustomOptionEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpOptionType: String
                    _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
                    val _tmpValue: String
                    _tmpValue = _stmt.getText(_columnIndexOfValue)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item = CustomOptionEntity(_tmpId,_tmpOptionType,_tmpValue,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                // Closed in finally so the prepared statement is released even when reading a row
                // throws.
                _stmt.close()
            }
        }
    }

    public override suspend fun getByType(type: String): List<CustomOptionEntity> {
        val _sql: String = "SELECT * FROM custom_option WHERE optionType = ? ORDER BY value"
        // One-shot read on a read-only connection outside a transaction (flags true/false); it
        // uses the same query and mapping as observeByType but tracks no changes.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, type)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
                val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: MutableList<CustomOptionEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CustomOptionEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpOptionType: String
                    _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
                    val _tmpValue: String
                    _tmpValue = _stmt.getText(_columnIndexOfValue)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item = CustomOptionEntity(_tmpId,_tmpOptionType,_tmpValue,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun getByValue(type: String, value: String): CustomOptionEntity? {
        // Matches type and value together; at most one row is read, even if the pair appears more
        // than once.
        val _sql: String = "SELECT * FROM custom_option WHERE optionType = ? AND value = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, type)
                _argIndex = 2
                _stmt.bindText(_argIndex, value)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
                val _columnIndexOfValue: Int = getColumnIndexOrThrow(_stmt, "value")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _result: CustomOptionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpOptionType: String
                    _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
                    val _tmpValue: String
                    _tmpValue = _stmt.getText(_columnIndexOfValue)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _result = CustomOptionEntity(_tmpId,_tmpOptionType,_tmpValue,_tmpCreatedAt)
                } else {
                    _result = null
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun observeProjectSummaries(currency: String): Flow<List<ProjectCustomerSummary>> {
        // Each result row is one PROJECT option with five correlated subqueries. A receipt belongs
        // to option o when receipt_link_context.projectId equals o.id, or, only when that id is
        // NULL, when expense_association.project equals o.value. Receipts in state NOT_RECEIPT are
        // left out of the count, sum and dates. associationCount instead counts distinct CONFIRMED
        // media on any linked receipt. COALESCE turns empty aggregates into 0, so an option
        // without receipts has lastDate 0, sorts after dated ones, and then sorts by name ignoring
        // case.
        val _sql: String = """
        |
        |        SELECT o.id AS id, o.value AS name,
        |          (SELECT COUNT(DISTINCT r.id)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND (rc.projectId = o.id OR (rc.projectId IS NULL AND e.project = o.value))) AS receiptCount,
        |          COALESCE((SELECT SUM(r.amountMinor)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND UPPER(COALESCE(NULLIF(TRIM(r.currency), ''), ?)) = UPPER(?)
        |              AND (rc.projectId = o.id OR (rc.projectId IS NULL AND e.project = o.value))), 0) AS amountMinor,
        |          COALESCE((SELECT MIN(r.receiptDate)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND (rc.projectId = o.id OR (rc.projectId IS NULL AND e.project = o.value))), 0) AS firstDate,
        |          COALESCE((SELECT MAX(r.receiptDate)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND (rc.projectId = o.id OR (rc.projectId IS NULL AND e.project = o.value))), 0) AS lastDate,
        |          (SELECT COUNT(DISTINCT fa.mediaId)
        |             FROM file_association fa
        |             JOIN receipt r ON r.id = fa.receiptId
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE fa.status = 'CONFIRMED'
        |              AND (rc.projectId = o.id OR (rc.projectId IS NULL AND e.project = o.value))) AS associationCount,
        |          o.createdAt AS createdAt
        |        FROM custom_option o
        |        WHERE o.optionType = 'PROJECT'
        |        ORDER BY lastDate DESC, o.value COLLATE NOCASE
        |    
        """.trimMargin()
        // Watches every table the subqueries read, so changing a receipt, a link, a file
        // association or an option makes the summaries emit again.
        return createFlow(__db, false, arrayOf("receipt","expense_association","receipt_link_context","file_association","custom_option")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The currency fills both placeholders of the amount filter: first as the fallback
                // for a receipt whose currency is NULL or blank, then as the value to compare
                // with. With "usd" and a receipt currency of " ", TRIM gives '', NULLIF gives
                // NULL, COALESCE gives 'usd', and UPPER makes 'USD' = 'USD' true. An 'EUR' receipt
                // stays out of amountMinor but still counts in receiptCount and the dates.
                _stmt.bindText(_argIndex, currency)
                _argIndex = 2
                _stmt.bindText(_argIndex, currency)
                // Fixed positions 0 to 7 follow the SELECT list order; reordering the query's
                // columns requires changing these indexes too.
                val _columnIndexOfId: Int = 0
                val _columnIndexOfName: Int = 1
                val _columnIndexOfReceiptCount: Int = 2
                val _columnIndexOfAmountMinor: Int = 3
                val _columnIndexOfFirstDate: Int = 4
                val _columnIndexOfLastDate: Int = 5
                val _columnIndexOfAssociationCount: Int = 6
                val _columnIndexOfCreatedAt: Int = 7
                val _result: MutableList<ProjectCustomerSummary> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ProjectCustomerSummary
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpReceiptCount: Int
                    // COUNT comes back as a 64-bit value, and Kotlin's toInt keeps its low 32
                    // bits.
                    _tmpReceiptCount = _stmt.getLong(_columnIndexOfReceiptCount).toInt()
                    val _tmpAmountMinor: Long
                    // Sum in minor units of the receipts whose currency matched; 0 when none
                    // matched.
                    _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
                    val _tmpFirstDate: Long
                    // Both dates are 0 when the option has no qualifying receipt, because of the
                    // COALESCE in the query.
                    _tmpFirstDate = _stmt.getLong(_columnIndexOfFirstDate)
                    val _tmpLastDate: Long
                    _tmpLastDate = _stmt.getLong(_columnIndexOfLastDate)
                    val _tmpAssociationCount: Int
                    // Distinct confirmed media across the linked receipts, narrowed to Int like
                    // receiptCount.
                    _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item = ProjectCustomerSummary(_tmpId,_tmpName,_tmpReceiptCount,_tmpAmountMinor,_tmpFirstDate,_tmpLastDate,_tmpAssociationCount,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override fun observeCustomerSummaries(currency: String): Flow<List<ProjectCustomerSummary>> {
        // Same query as observeProjectSummaries, with customerId, expense_association.customer and
        // optionType 'CUSTOMER' in place of the project columns. The linking, currency,
        // zero-default and ordering rules are identical.
        val _sql: String = """
        |
        |        SELECT o.id AS id, o.value AS name,
        |          (SELECT COUNT(DISTINCT r.id)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND (rc.customerId = o.id OR (rc.customerId IS NULL AND e.customer = o.value))) AS receiptCount,
        |          COALESCE((SELECT SUM(r.amountMinor)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND UPPER(COALESCE(NULLIF(TRIM(r.currency), ''), ?)) = UPPER(?)
        |              AND (rc.customerId = o.id OR (rc.customerId IS NULL AND e.customer = o.value))), 0) AS amountMinor,
        |          COALESCE((SELECT MIN(r.receiptDate)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND (rc.customerId = o.id OR (rc.customerId IS NULL AND e.customer = o.value))), 0) AS firstDate,
        |          COALESCE((SELECT MAX(r.receiptDate)
        |             FROM receipt r
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE r.reviewState != 'NOT_RECEIPT'
        |              AND (rc.customerId = o.id OR (rc.customerId IS NULL AND e.customer = o.value))), 0) AS lastDate,
        |          (SELECT COUNT(DISTINCT fa.mediaId)
        |             FROM file_association fa
        |             JOIN receipt r ON r.id = fa.receiptId
        |             LEFT JOIN expense_association e ON e.receiptId = r.id
        |             LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
        |            WHERE fa.status = 'CONFIRMED'
        |              AND (rc.customerId = o.id OR (rc.customerId IS NULL AND e.customer = o.value))) AS associationCount,
        |          o.createdAt AS createdAt
        |        FROM custom_option o
        |        WHERE o.optionType = 'CUSTOMER'
        |        ORDER BY lastDate DESC, o.value COLLATE NOCASE
        |    
        """.trimMargin()
        // Watches the same five tables as the project summaries.
        return createFlow(__db, false, arrayOf("receipt","expense_association","receipt_link_context","file_association","custom_option")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Bound twice for the same fallback-and-compare currency filter as in the project
                // query.
                _stmt.bindText(_argIndex, currency)
                _argIndex = 2
                _stmt.bindText(_argIndex, currency)
                // Column positions match the SELECT order exactly as in the project mapping.
                val _columnIndexOfId: Int = 0
                val _columnIndexOfName: Int = 1
                val _columnIndexOfReceiptCount: Int = 2
                val _columnIndexOfAmountMinor: Int = 3
                val _columnIndexOfFirstDate: Int = 4
                val _columnIndexOfLastDate: Int = 5
                val _columnIndexOfAssociationCount: Int = 6
                val _columnIndexOfCreatedAt: Int = 7
                val _result: MutableList<ProjectCustomerSummary> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ProjectCustomerSummary
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpName: String
                    _tmpName = _stmt.getText(_columnIndexOfName)
                    val _tmpReceiptCount: Int
                    _tmpReceiptCount = _stmt.getLong(_columnIndexOfReceiptCount).toInt()
                    val _tmpAmountMinor: Long
                    _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
                    val _tmpFirstDate: Long
                    _tmpFirstDate = _stmt.getLong(_columnIndexOfFirstDate)
                    val _tmpLastDate: Long
                    _tmpLastDate = _stmt.getLong(_columnIndexOfLastDate)
                    val _tmpAssociationCount: Int
                    _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    _item = ProjectCustomerSummary(_tmpId,_tmpName,_tmpReceiptCount,_tmpAmountMinor,_tmpFirstDate,_tmpLastDate,_tmpAssociationCount,_tmpCreatedAt)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun renameUnfenced(id: Long, newValue: String) {
        // Changes only the option row; expense_association rows that still hold the old text are
        // left alone here, and the reference-renaming methods rewrite those.
        val _sql: String = "UPDATE custom_option SET value = ? WHERE id = ?"
        // Writable connection inside a transaction; step runs the single UPDATE, and an unknown id
        // changes no rows without raising an error.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, newValue)
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteUnfenced(id: Long) {
        // Once the row is gone, the option no longer appears in either summary list, since both
        // queries start from custom_option.
        val _sql: String = "DELETE FROM custom_option WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun deleteByValuePrefixUnfenced(type: String, prefix: String) {
        // value LIKE prefix || '%' matches every value that starts with prefix. A % or _ inside
        // prefix also acts as a wildcard, and SQLite's LIKE ignores ASCII case by default. An
        // empty prefix deletes every option of that type.
        val _sql: String = "DELETE FROM custom_option WHERE optionType = ? AND value LIKE ? || '%'"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, type)
                _argIndex = 2
                _stmt.bindText(_argIndex, prefix)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun renameProjectReferencesUnfenced(
        oldValue: String,
        newValue: String,
        now: Long,
    ) {
        // Rewrites the text that the summaries fall back on. Only rows whose project equals
        // oldValue change, and each of them gets updatedAt = now. After renaming "Alpha" to
        // "Beta", receipts with no linked projectId still count under the renamed option.
        val _sql: String = "UPDATE expense_association SET project = ?, updatedAt = ? WHERE project = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, newValue)
                _argIndex = 2
                _stmt.bindLong(_argIndex, now)
                _argIndex = 3
                // oldValue sits last because it feeds the WHERE clause, after the two SET values.
                _stmt.bindText(_argIndex, oldValue)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun renameCustomerReferencesUnfenced(
        oldValue: String,
        newValue: String,
        now: Long,
    ) {
        // Customer counterpart of the project rename; it writes the customer column and stamps
        // updatedAt the same way.
        val _sql: String = "UPDATE expense_association SET customer = ?, updatedAt = ? WHERE customer = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindText(_argIndex, newValue)
                _argIndex = 2
                _stmt.bindLong(_argIndex, now)
                _argIndex = 3
                _stmt.bindText(_argIndex, oldValue)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun clearProjectReferencesUnfenced(value: String, now: Long) {
        // Writes an empty string rather than NULL, so cleared rows stop matching any option whose
        // value is not empty.
        val _sql: String = "UPDATE expense_association SET project = '', updatedAt = ? WHERE project = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, now)
                _argIndex = 2
                _stmt.bindText(_argIndex, value)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun clearCustomerReferencesUnfenced(value: String, now: Long) {
        // Customer counterpart of the project clear, with the same empty-string rule.
        val _sql: String = "UPDATE expense_association SET customer = '', updatedAt = ? WHERE customer = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, now)
                _argIndex = 2
                _stmt.bindText(_argIndex, value)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    // True only while the task in the named queue is RUNNING, leased to this token and not yet expired.
    public override suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long,
    ): Boolean {
        // Values 1 to 4 feed the 'processing' branch and values 5 to 8 feed the 'media_change'
        // branch, so each argument is bound twice. Any other queue name falls to ELSE 0.
        // leaseUntil > now is strict, so a lease whose leaseUntil equals now already counts as
        // expired.
        val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
        // Read-only connection outside a transaction; the check itself changes no row.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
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
                // EXISTS yields 0 or 1, and any non-zero value becomes true; a statement that
                // returns no row is treated as false.
                if (_stmt.step()) {
                    val _tmp: Int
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

    public companion object {
        /**
         * No type converters are listed, since every column bound or read here is a plain Long or
         * String.
         */
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
