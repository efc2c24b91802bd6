/*
 * Stores and reads classification feedback rows and checks whether a caller still holds a lease on
 * a task in one of two queue tables. Every method runs its SQL inside performSuspending. Reads
 * pass read-only true with no transaction; writes pass read-only false with a transaction. Inserts
 * go through one shared insert adapter that turns an id of 0 into a new row. Rows with syncedAt 0
 * and source USER form a pending set: pendingUserCorrections reads it in id order, and markSynced
 * removes rows from it by stamping a nonzero time.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.ClassificationFeedbackEntity
import kotlin.reflect.KClass

/**
 * The class holds only the database and the insert adapter. Each call sets up and closes its own
 * statement, so nothing else carries over between calls.
 */
@Suppress("ktlint:standard:the-official-code-style")
class ClassificationFeedbackDao_Impl(
    private val __db: RoomDatabase,
) : ClassificationFeedbackDao {
    /**
     * This is the single insert path for both insert methods. Its SQL text and its bind order must
     * change together whenever the entity gains or loses a column.
     */
    private val __insertAdapterOfClassificationFeedbackEntity: EntityInsertAdapter<ClassificationFeedbackEntity> =
        object : EntityInsertAdapter<ClassificationFeedbackEntity>() {
            // nullif(?, 0) sends NULL for an id of 0, so SQLite assigns a fresh rowid. For
            // example, id 0 inserts a new row, while id 7 with OR REPLACE overwrites any row that
            // conflicts on that key instead of failing.
            override fun createQuery(): String = "INSERT OR REPLACE INTO `classification_feedback` (`id`,`mediaId`,`oldDocumentType`,`newDocumentType`,`oldCategoryCode`,`newCategoryCode`,`source`,`createdAt`,`syncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

            override fun bind(
                statement: SQLiteStatement,
                entity: ClassificationFeedbackEntity,
            ) {
                // Bind positions are 1-based and must follow the column list in the INSERT text
                // exactly. A swapped pair would silently store values in the wrong columns.
                statement.bindLong(1, entity.id)
                statement.bindLong(2, entity.mediaId)
                statement.bindText(3, entity.oldDocumentType)
                statement.bindText(4, entity.newDocumentType)
                statement.bindText(5, entity.oldCategoryCode)
                statement.bindText(6, entity.newCategoryCode)
                statement.bindText(7, entity.source)
                statement.bindLong(8, entity.createdAt)
                statement.bindLong(9, entity.syncedAt)
            }
        }

    /**
     * Runs as a write inside a transaction and returns the rowid that insertAndReturnId reports.
     * That rowid is the newly assigned id when the entity's id was 0.
     */
    override suspend fun insertUnfenced(item: ClassificationFeedbackEntity): Long =
        performSuspending(
            __db,
            false,
            true,
        ) { _connection: SQLiteConnection ->
            val _result = __insertAdapterOfClassificationFeedbackEntity.insertAndReturnId(_connection, item)
            _result
        }

    // Runs the interface's default insert inside a transaction.
    override suspend fun insert(item: ClassificationFeedbackEntity): Long =
        performInTransactionSuspending(__db) {
            // The qualified super call executes the interface's own default body. Wrapping it in
            // performInTransactionSuspending means whatever that body does through this DAO
            // commits or rolls back as one unit.
            super@ClassificationFeedbackDao_Impl.insert(item)
        }

    /**
     * Reports true only while the matching queue row is RUNNING, carries the same leaseToken, and
     * has a lease that ends strictly after now.
     */
    public override suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long,
    ): Boolean {
        // The CASE picks the table from the queue string. Any queue other than 'processing' or
        // 'media_change' yields 0, so the result is false. Because the test is leaseUntil > now, a
        // lease ending at 1000 counts at now 999 but not at now 1000.
        val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
        // A plain read with no transaction of its own. When called from inside insert's
        // transaction, it sees that transaction's state.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // Each ? in the SQL is a separate parameter, so queue, taskId, token and now are
                // bound twice. Positions 1 to 4 feed the first branch and 5 to 8 the second, even
                // though only one branch is evaluated.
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
                // The query always yields one row. The false branch only covers step finding no
                // row.
                if (_stmt.step()) {
                    val _tmp: Int
                    // EXISTS and the ELSE branch both produce 0 or 1 as an integer, so any nonzero
                    // value means the claim is held.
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

    public override suspend fun getForMedia(mediaId: Long): List<ClassificationFeedbackEntity> {
        // Newest feedback comes first. Rows sharing a createdAt have no defined relative order.
        val _sql: String = "SELECT * FROM classification_feedback WHERE mediaId = ? ORDER BY createdAt DESC"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, mediaId)
                // Columns are looked up by name because of SELECT *, so column order in the table
                // does not matter. A missing column throws here before any row is read.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfOldDocumentType: Int = getColumnIndexOrThrow(_stmt, "oldDocumentType")
                val _columnIndexOfNewDocumentType: Int = getColumnIndexOrThrow(_stmt, "newDocumentType")
                val _columnIndexOfOldCategoryCode: Int = getColumnIndexOrThrow(_stmt, "oldCategoryCode")
                val _columnIndexOfNewCategoryCode: Int = getColumnIndexOrThrow(_stmt, "newCategoryCode")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<ClassificationFeedbackEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClassificationFeedbackEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpMediaId: Long
                    _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
                    val _tmpOldDocumentType: String
                    _tmpOldDocumentType = _stmt.getText(_columnIndexOfOldDocumentType)
                    val _tmpNewDocumentType: String
                    _tmpNewDocumentType = _stmt.getText(_columnIndexOfNewDocumentType)
                    val _tmpOldCategoryCode: String
                    _tmpOldCategoryCode = _stmt.getText(_columnIndexOfOldCategoryCode)
                    val _tmpNewCategoryCode: String
                    _tmpNewCategoryCode = _stmt.getText(_columnIndexOfNewCategoryCode)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSyncedAt: Long
                    _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    _item =
                        ClassificationFeedbackEntity(
                            id = _tmpId,
                            mediaId = _tmpMediaId,
                            oldDocumentType = _tmpOldDocumentType,
                            newDocumentType = _tmpNewDocumentType,
                            oldCategoryCode = _tmpOldCategoryCode,
                            newCategoryCode = _tmpNewCategoryCode,
                            source = _tmpSource,
                            createdAt = _tmpCreatedAt,
                            syncedAt = _tmpSyncedAt,
                        )
                    _result.add(_item)
                }
                // Returns an empty list when the media has no feedback.
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    public override suspend fun pendingUserCorrections(limit: Int): List<ClassificationFeedbackEntity> {
        // A syncedAt of 0 marks a row as not yet synced. Ascending id returns the oldest inserts
        // first, and a limit of 0 returns nothing.
        val _sql: String =
            "SELECT * FROM classification_feedback WHERE source = 'USER' AND syncedAt = 0 ORDER BY id ASC LIMIT ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                _stmt.bindLong(_argIndex, limit.toLong())
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
                val _columnIndexOfOldDocumentType: Int = getColumnIndexOrThrow(_stmt, "oldDocumentType")
                val _columnIndexOfNewDocumentType: Int = getColumnIndexOrThrow(_stmt, "newDocumentType")
                val _columnIndexOfOldCategoryCode: Int = getColumnIndexOrThrow(_stmt, "oldCategoryCode")
                val _columnIndexOfNewCategoryCode: Int = getColumnIndexOrThrow(_stmt, "newCategoryCode")
                val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
                val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
                val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
                val _result: MutableList<ClassificationFeedbackEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: ClassificationFeedbackEntity
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpMediaId: Long
                    _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
                    val _tmpOldDocumentType: String
                    _tmpOldDocumentType = _stmt.getText(_columnIndexOfOldDocumentType)
                    val _tmpNewDocumentType: String
                    _tmpNewDocumentType = _stmt.getText(_columnIndexOfNewDocumentType)
                    val _tmpOldCategoryCode: String
                    _tmpOldCategoryCode = _stmt.getText(_columnIndexOfOldCategoryCode)
                    val _tmpNewCategoryCode: String
                    _tmpNewCategoryCode = _stmt.getText(_columnIndexOfNewCategoryCode)
                    val _tmpSource: String
                    _tmpSource = _stmt.getText(_columnIndexOfSource)
                    val _tmpCreatedAt: Long
                    _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
                    val _tmpSyncedAt: Long
                    _tmpSyncedAt = _stmt.getLong(_columnIndexOfSyncedAt)
                    _item =
                        ClassificationFeedbackEntity(
                            id = _tmpId,
                            mediaId = _tmpMediaId,
                            oldDocumentType = _tmpOldDocumentType,
                            newDocumentType = _tmpNewDocumentType,
                            oldCategoryCode = _tmpOldCategoryCode,
                            newCategoryCode = _tmpNewCategoryCode,
                            source = _tmpSource,
                            createdAt = _tmpCreatedAt,
                            syncedAt = _tmpSyncedAt,
                        )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Stamps syncedAt on the given ids and returns how many rows actually changed.
     */
    public override suspend fun markSynced(
        ids: List<Long>,
        syncedAt: Long,
    ): Int {
        val _stringBuilder: StringBuilder = StringBuilder()
        // For three ids the built SQL is "UPDATE classification_feedback SET syncedAt = ? WHERE id
        // IN (?,?,?) AND syncedAt = 0". The placeholder count follows ids.size, so the text
        // differs per call.
        _stringBuilder.append("UPDATE classification_feedback SET syncedAt = ")
        _stringBuilder.append("?")
        _stringBuilder.append(" WHERE id IN (")
        val _inputSize: Int = ids.size
        appendPlaceholders(_stringBuilder, _inputSize)
        // The syncedAt = 0 guard leaves rows that were already synced untouched and keeps them out
        // of the returned count.
        _stringBuilder.append(") AND syncedAt = 0")
        val _sql: String = _stringBuilder.toString()
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            var _argIndex: Int = 1
            try {
                // The timestamp takes position 1, so ids start at position 2. Passing 0 as
                // syncedAt would leave the rows matching the pending query.
                _stmt.bindLong(_argIndex, syncedAt)
                _argIndex = 2
                // Placeholders are bound in list order. A duplicate id just matches the same row
                // again and is counted only once.
                for (_item: Long in ids) {
                    _stmt.bindLong(_argIndex, _item)
                    _argIndex++
                }
                // A single step runs the UPDATE, since it returns no rows.
                _stmt.step()
                // Reads SQLite's change count for the last statement on this connection, which is
                // the number of rows this UPDATE modified.
                getTotalChangedRows(_connection)
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * No type converters are registered because every mapped column is read and written directly
     * as Long or String.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
