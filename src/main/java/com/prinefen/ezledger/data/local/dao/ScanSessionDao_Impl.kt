/*
 * Implements ScanSessionDao on Room's connection API: the query methods prepare SQL, bind
 * arguments by position and map result rows into ScanSessionEntity, passing status through one
 * shared RoomConverters instance in both directions. Writes have two layers: each Unfenced method
 * runs a single statement as a write transaction, while insert, update, updateProgress and
 * incrementImportedCount run the interface's default bodies in one enclosing transaction.
 * fenceOwnsClaim checks whether a lease token still holds a live RUNNING claim in one of two queue
 * tables. The single-row readers return null when no row matches, and the two observe methods
 * return Flows that query again whenever scan_session is written.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.ScanStatus
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL"
)
/**
 * Every database call goes through __db, so the constructor only keeps the handle; statements are
 * prepared per call and closed before the call returns, so no statement is held between calls.
 */
public class ScanSessionDao_Impl(
    private val __db: RoomDatabase,
) : ScanSessionDao {
    /**
     * A single converter instance is shared by both write adapters and every reader, so a status
     * written by bind and read back by a query goes through the same fromScanStatus/toScanStatus
     * pair.
     */
    private val __roomConverters: RoomConverters = RoomConverters()

    /**
     * Used only by insertUnfenced; its statement lists all nine columns, so the bind order below
     * must match the column list exactly.
     */
    private val __insertAdapterOfScanSessionEntity: EntityInsertAdapter<ScanSessionEntity> = object :
        EntityInsertAdapter<ScanSessionEntity>() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity built with id 0 is inserted
        // without an explicit key and the database assigns one; any other id is inserted as given.
        // OR ABORT makes a constraint conflict fail the statement with an exception instead of
        // replacing the row.
        public override fun createQuery(): String =
            "INSERT OR ABORT INTO `scan_session` (`id`,`startedAt`,`finishedAt`,`sessionType`,`discoveredCount`,`insertedCount`,`importedCount`,`status`,`error`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

        public override fun bind(statement: SQLiteStatement, entity: ScanSessionEntity) {
            // Parameters are 1-based and follow the column order of createQuery: id, startedAt,
            // finishedAt, sessionType, the three counts, status, error.
            statement.bindLong(1, entity.id)
            statement.bindLong(2, entity.startedAt)
            // finishedAt is the only nullable field written, so it alone needs an explicit
            // bindNull branch; a session with no finish time is stored as SQL NULL.
            val _tmpFinishedAt: Long? = entity.finishedAt
            if (_tmpFinishedAt == null) {
                statement.bindNull(3)
            } else {
                statement.bindLong(3, _tmpFinishedAt)
            }
            statement.bindText(4, entity.sessionType)
            // The Int counts widen to Long for binding, which never loses value; the readers
            // narrow them back with toInt().
            statement.bindLong(5, entity.discoveredCount.toLong())
            statement.bindLong(6, entity.insertedCount.toLong())
            statement.bindLong(7, entity.importedCount.toLong())
            // status is stored as the text produced by fromScanStatus, and the SQL filters
            // elsewhere in this class compare it to the literals 'RUNNING' and 'COMPLETED', so the
            // converter's text must match those literals.
            val _tmp: String = __roomConverters.fromScanStatus(entity.status)
            statement.bindText(8, _tmp)
            statement.bindText(9, entity.error)
        }
    }

    /**
     * Used only by updateUnfenced; it rewrites every column of the row whose id matches, so a
     * stale entity passed in overwrites newer counts stored in the row.
     */
    private val __updateAdapterOfScanSessionEntity: EntityDeleteOrUpdateAdapter<ScanSessionEntity> = object :
        EntityDeleteOrUpdateAdapter<ScanSessionEntity>() {
        // The statement has ten parameters: nine for SET and one for the WHERE key. An update
        // whose id matches no row changes nothing and raises no error.
        public override fun createQuery(): String =
            "UPDATE OR ABORT `scan_session` SET `id` = ?,`startedAt` = ?,`finishedAt` = ?,`sessionType` = ?,`discoveredCount` = ?,`insertedCount` = ?,`importedCount` = ?,`status` = ?,`error` = ? WHERE `id` = ?"

        public override fun bind(statement: SQLiteStatement, entity: ScanSessionEntity) {
            // Parameter 1 sets id to its own value, so the key is left unchanged; parameter 10
            // binds the same id again to select the row.
            statement.bindLong(1, entity.id)
            statement.bindLong(2, entity.startedAt)
            val _tmpFinishedAt: Long? = entity.finishedAt
            if (_tmpFinishedAt == null) {
                statement.bindNull(3)
            } else {
                statement.bindLong(3, _tmpFinishedAt)
            }
            statement.bindText(4, entity.sessionType)
            statement.bindLong(5, entity.discoveredCount.toLong())
            statement.bindLong(6, entity.insertedCount.toLong())
            statement.bindLong(7, entity.importedCount.toLong())
            val _tmp: String = __roomConverters.fromScanStatus(entity.status)
            statement.bindText(8, _tmp)
            statement.bindText(9, entity.error)
            // This is the WHERE id = ? parameter, which is why id is bound twice.
            statement.bindLong(10, entity.id)
        }
    }



    /**
     * Runs as a write in its own transaction (read-only false, in-transaction true) and returns
     * the row id SQLite reports for the new row. For an entity with id 0 this is the assigned key,
     * which callers need in order to refer to the session later.
     */
    override suspend fun insertUnfenced(session: ScanSessionEntity): Long = performSuspending(__db, false, true) { _connection ->
        val _result: Long = __insertAdapterOfScanSessionEntity.insertAndReturnId(_connection, session)
        _result
    }

    /**
     * The adapter's handle result, the count of changed rows, is discarded, so callers cannot tell
     * a missed id from a successful update.
     */
    override suspend fun updateUnfenced(session: ScanSessionEntity): Unit = performSuspending(__db, false, true) { _connection ->
        __updateAdapterOfScanSessionEntity.handle(_connection, session)
    }

    // The following run the interface's default implementations inside a transaction.
    override suspend fun insert(session: ScanSessionEntity): Long = performInTransactionSuspending(__db) {
        // If the default body throws, the enclosing transaction rolls back, so every statement it
        // ran is undone together.
        super@ScanSessionDao_Impl.insert(session)
    }

    override suspend fun update(session: ScanSessionEntity): Unit = performInTransactionSuspending(__db) {
        super@ScanSessionDao_Impl.update(session)
    }

    /**
     * Runs the interface's default progress update inside one transaction, so any steps the
     * default body takes commit or roll back as one unit.
     */
    override suspend fun updateProgress(
        id: Long,
        discovered: Int,
        inserted: Int,
        imported: Int,
        error: String,
    ): Unit = performInTransactionSuspending(__db) {
        super@ScanSessionDao_Impl.updateProgress(id, discovered, inserted, imported, error)
    }

    /**
     * Same wrapping as updateProgress: the default body for a relative increment runs in one
     * transaction.
     */
    override suspend fun incrementImportedCount(id: Long, delta: Int): Unit = performInTransactionSuspending(__db) {
        super@ScanSessionDao_Impl.incrementImportedCount(id, delta)
    }

    /**
     * Answers with one SQL statement whether a claim on a queue row is still live. queue picks the
     * table: 'processing' checks processing_task and 'media_change' checks media_change_queue; any
     * other value yields false. The row must have this id and leaseToken, be in state RUNNING, and
     * have leaseUntil strictly greater than now.
     */
    override suspend fun fenceOwnsClaim(
        queue: String,
        taskId: Long,
        token: String,
        now: Long,
    ): Boolean {
        val _sql: String =
            "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
        // Runs as a read-only call outside an explicit transaction; the CASE and EXISTS are
        // evaluated in one statement, so the answer reflects a single read.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // The SQL repeats each input for its two CASE branches, so the arguments are bound
                // as two identical groups of four: queue, taskId, token, now, and again at
                // positions 5 to 8. Changing the SQL's placeholder order requires changing both
                // groups.
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, queue)
                _argIndex = 2
                _stmt.bindLong(_argIndex, taskId)
                _argIndex = 3
                _stmt.bindText(_argIndex, token)
                _argIndex = 4
                // Example: with now 1000, a row whose leaseUntil is 1000 fails the strict
                // leaseUntil > ? check, so a lease is treated as expired at its exact deadline.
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
                // The statement yields one integer, 1 or 0; anything nonzero maps to true, and a
                // missing row maps to false.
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

    /**
     * Returns a Flow of the newest session with sessionType 'SCAN', or null when there is none.
     * createFlow watches the scan_session table and runs the query again after each write to it,
     * so collectors see inserts, progress updates and status changes without polling.
     */
    override fun observeLatest(): Flow<ScanSessionEntity?> {
        val _sql: String =
            "SELECT * FROM scan_session WHERE sessionType = 'SCAN' ORDER BY startedAt DESC, id DESC LIMIT 1"
        return createFlow(__db, false, arrayOf("scan_session")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                // Column positions are looked up by name rather than assumed; a renamed or missing
                // column makes getColumnIndexOrThrow throw when the query runs, not at
                // construction.
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
                val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
                val _columnIndexOfDiscoveredCount: Int = getColumnIndexOrThrow(_stmt, "discoveredCount")
                val _columnIndexOfInsertedCount: Int = getColumnIndexOrThrow(_stmt, "insertedCount")
                val _columnIndexOfImportedCount: Int = getColumnIndexOrThrow(_stmt, "importedCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
                val _result: ScanSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpFinishedAt: Long?
                    if (_stmt.isNull(_columnIndexOfFinishedAt)) {
                        _tmpFinishedAt = null
                    } else {
                        _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
                    }
                    val _tmpSessionType: String
                    _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
                    val _tmpDiscoveredCount: Int
                    // Counts are read as Long and narrowed with toInt(), so a stored value beyond
                    // the Int range would wrap rather than fail.
                    _tmpDiscoveredCount = _stmt.getLong(_columnIndexOfDiscoveredCount).toInt()
                    val _tmpInsertedCount: Int
                    _tmpInsertedCount = _stmt.getLong(_columnIndexOfInsertedCount).toInt()
                    val _tmpImportedCount: Int
                    _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    val _tmpStatus: ScanStatus
                    // Turns the stored status text back into a ScanStatus; how unknown text is
                    // handled depends on RoomConverters.toScanStatus.
                    _tmpStatus = __roomConverters.toScanStatus(_tmp)
                    val _tmpError: String
                    // error is read with getText into a non-null String, so rows are expected to
                    // hold text in this column; writers in this class always bind a String here.
                    _tmpError = _stmt.getText(_columnIndexOfError)
                    _result =
                        ScanSessionEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpSessionType,_tmpDiscoveredCount,_tmpInsertedCount,_tmpImportedCount,_tmpStatus,_tmpError)
                } else {
                    // No matching row gives a null emission, not an empty Flow, so collectors
                    // always get a value per change.
                    _result = null
                }
                _result
            } finally {
                // The statement is closed in finally so it is released even when a column lookup
                // or conversion throws.
                _stmt.close()
            }
        }
    }

    /**
     * Unlike observeLatest this ignores sessionType: any session with at least one imported item
     * and status 'COMPLETED' qualifies, so a running session with imports, or a failed one, is
     * never returned.
     */
    override fun observeLatestImported(): Flow<ScanSessionEntity?> {
        val _sql: String =
            "SELECT * FROM scan_session WHERE importedCount > 0 AND status = 'COMPLETED' ORDER BY startedAt DESC, id DESC LIMIT 1"
        return createFlow(__db, false, arrayOf("scan_session")) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
                val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
                val _columnIndexOfDiscoveredCount: Int = getColumnIndexOrThrow(_stmt, "discoveredCount")
                val _columnIndexOfInsertedCount: Int = getColumnIndexOrThrow(_stmt, "insertedCount")
                val _columnIndexOfImportedCount: Int = getColumnIndexOrThrow(_stmt, "importedCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
                val _result: ScanSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpFinishedAt: Long?
                    if (_stmt.isNull(_columnIndexOfFinishedAt)) {
                        _tmpFinishedAt = null
                    } else {
                        _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
                    }
                    val _tmpSessionType: String
                    _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
                    val _tmpDiscoveredCount: Int
                    _tmpDiscoveredCount = _stmt.getLong(_columnIndexOfDiscoveredCount).toInt()
                    val _tmpInsertedCount: Int
                    _tmpInsertedCount = _stmt.getLong(_columnIndexOfInsertedCount).toInt()
                    val _tmpImportedCount: Int
                    _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    val _tmpStatus: ScanStatus
                    _tmpStatus = __roomConverters.toScanStatus(_tmp)
                    val _tmpError: String
                    _tmpError = _stmt.getText(_columnIndexOfError)
                    _result =
                        ScanSessionEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpSessionType,_tmpDiscoveredCount,_tmpInsertedCount,_tmpImportedCount,_tmpStatus,_tmpError)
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
     * A one-shot read of the query observeLatestImported watches, run as a read-only call; it
     * gives a snapshot at the time of the call and does not update afterwards.
     */
    override suspend fun getLatestImported(): ScanSessionEntity? {
        val _sql: String =
            "SELECT * FROM scan_session WHERE importedCount > 0 AND status = 'COMPLETED' ORDER BY startedAt DESC, id DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
                val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
                val _columnIndexOfDiscoveredCount: Int = getColumnIndexOrThrow(_stmt, "discoveredCount")
                val _columnIndexOfInsertedCount: Int = getColumnIndexOrThrow(_stmt, "insertedCount")
                val _columnIndexOfImportedCount: Int = getColumnIndexOrThrow(_stmt, "importedCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
                val _result: ScanSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpFinishedAt: Long?
                    if (_stmt.isNull(_columnIndexOfFinishedAt)) {
                        _tmpFinishedAt = null
                    } else {
                        _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
                    }
                    val _tmpSessionType: String
                    _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
                    val _tmpDiscoveredCount: Int
                    _tmpDiscoveredCount = _stmt.getLong(_columnIndexOfDiscoveredCount).toInt()
                    val _tmpInsertedCount: Int
                    _tmpInsertedCount = _stmt.getLong(_columnIndexOfInsertedCount).toInt()
                    val _tmpImportedCount: Int
                    _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    val _tmpStatus: ScanStatus
                    _tmpStatus = __roomConverters.toScanStatus(_tmp)
                    val _tmpError: String
                    _tmpError = _stmt.getText(_columnIndexOfError)
                    _result =
                        ScanSessionEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpSessionType,_tmpDiscoveredCount,_tmpInsertedCount,_tmpImportedCount,_tmpStatus,_tmpError)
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
     * Looks up a session by key; LIMIT 1 stops after the first row, and an unknown id returns null
     * rather than throwing.
     */
    override suspend fun getById(id: Long): ScanSessionEntity? {
        val _sql: String = "SELECT * FROM scan_session WHERE id = ? LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // The only parameter is bound before the column lookups; both happen before
                // step(), so their order does not affect the result.
                _stmt.bindLong(_argIndex, id)
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
                val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
                val _columnIndexOfDiscoveredCount: Int = getColumnIndexOrThrow(_stmt, "discoveredCount")
                val _columnIndexOfInsertedCount: Int = getColumnIndexOrThrow(_stmt, "insertedCount")
                val _columnIndexOfImportedCount: Int = getColumnIndexOrThrow(_stmt, "importedCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
                val _result: ScanSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpFinishedAt: Long?
                    if (_stmt.isNull(_columnIndexOfFinishedAt)) {
                        _tmpFinishedAt = null
                    } else {
                        _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
                    }
                    val _tmpSessionType: String
                    _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
                    val _tmpDiscoveredCount: Int
                    _tmpDiscoveredCount = _stmt.getLong(_columnIndexOfDiscoveredCount).toInt()
                    val _tmpInsertedCount: Int
                    _tmpInsertedCount = _stmt.getLong(_columnIndexOfInsertedCount).toInt()
                    val _tmpImportedCount: Int
                    _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    val _tmpStatus: ScanStatus
                    _tmpStatus = __roomConverters.toScanStatus(_tmp)
                    val _tmpError: String
                    _tmpError = _stmt.getText(_columnIndexOfError)
                    _result =
                        ScanSessionEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpSessionType,_tmpDiscoveredCount,_tmpInsertedCount,_tmpImportedCount,_tmpStatus,_tmpError)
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
     * Returns the newest SCAN session still marked 'RUNNING'. If several are RUNNING at once, only
     * the latest by startedAt then id is returned; the others are not reported by this method.
     */
    override suspend fun getLatestRunningScan(): ScanSessionEntity? {
        val _sql: String =
            "SELECT * FROM scan_session WHERE sessionType = 'SCAN' AND status = 'RUNNING' ORDER BY startedAt DESC, id DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
                val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
                val _columnIndexOfDiscoveredCount: Int = getColumnIndexOrThrow(_stmt, "discoveredCount")
                val _columnIndexOfInsertedCount: Int = getColumnIndexOrThrow(_stmt, "insertedCount")
                val _columnIndexOfImportedCount: Int = getColumnIndexOrThrow(_stmt, "importedCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
                val _result: ScanSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpFinishedAt: Long?
                    if (_stmt.isNull(_columnIndexOfFinishedAt)) {
                        _tmpFinishedAt = null
                    } else {
                        _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
                    }
                    val _tmpSessionType: String
                    _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
                    val _tmpDiscoveredCount: Int
                    _tmpDiscoveredCount = _stmt.getLong(_columnIndexOfDiscoveredCount).toInt()
                    val _tmpInsertedCount: Int
                    _tmpInsertedCount = _stmt.getLong(_columnIndexOfInsertedCount).toInt()
                    val _tmpImportedCount: Int
                    _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    val _tmpStatus: ScanStatus
                    _tmpStatus = __roomConverters.toScanStatus(_tmp)
                    val _tmpError: String
                    _tmpError = _stmt.getText(_columnIndexOfError)
                    _result =
                        ScanSessionEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpSessionType,_tmpDiscoveredCount,_tmpInsertedCount,_tmpImportedCount,_tmpStatus,_tmpError)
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
     * Counterpart of getLatestRunningScan for 'COMPLETED' scans, with the same newest-first
     * ordering and id tie-break, and null when no scan has completed.
     */
    override suspend fun getLatestCompletedScan(): ScanSessionEntity? {
        val _sql: String =
            "SELECT * FROM scan_session WHERE sessionType = 'SCAN' AND status = 'COMPLETED' ORDER BY startedAt DESC, id DESC LIMIT 1"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
                val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
                val _columnIndexOfFinishedAt: Int = getColumnIndexOrThrow(_stmt, "finishedAt")
                val _columnIndexOfSessionType: Int = getColumnIndexOrThrow(_stmt, "sessionType")
                val _columnIndexOfDiscoveredCount: Int = getColumnIndexOrThrow(_stmt, "discoveredCount")
                val _columnIndexOfInsertedCount: Int = getColumnIndexOrThrow(_stmt, "insertedCount")
                val _columnIndexOfImportedCount: Int = getColumnIndexOrThrow(_stmt, "importedCount")
                val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
                val _columnIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
                val _result: ScanSessionEntity?
                if (_stmt.step()) {
                    val _tmpId: Long
                    _tmpId = _stmt.getLong(_columnIndexOfId)
                    val _tmpStartedAt: Long
                    _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
                    val _tmpFinishedAt: Long?
                    if (_stmt.isNull(_columnIndexOfFinishedAt)) {
                        _tmpFinishedAt = null
                    } else {
                        _tmpFinishedAt = _stmt.getLong(_columnIndexOfFinishedAt)
                    }
                    val _tmpSessionType: String
                    _tmpSessionType = _stmt.getText(_columnIndexOfSessionType)
                    val _tmpDiscoveredCount: Int
                    _tmpDiscoveredCount = _stmt.getLong(_columnIndexOfDiscoveredCount).toInt()
                    val _tmpInsertedCount: Int
                    _tmpInsertedCount = _stmt.getLong(_columnIndexOfInsertedCount).toInt()
                    val _tmpImportedCount: Int
                    _tmpImportedCount = _stmt.getLong(_columnIndexOfImportedCount).toInt()
                    val _tmp: String
                    _tmp = _stmt.getText(_columnIndexOfStatus)
                    val _tmpStatus: ScanStatus
                    _tmpStatus = __roomConverters.toScanStatus(_tmp)
                    val _tmpError: String
                    _tmpError = _stmt.getText(_columnIndexOfError)
                    _result =
                        ScanSessionEntity(_tmpId,_tmpStartedAt,_tmpFinishedAt,_tmpSessionType,_tmpDiscoveredCount,_tmpInsertedCount,_tmpImportedCount,_tmpStatus,_tmpError)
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
     * Overwrites the three counts and error on the row with this id in one write transaction; the
     * values are absolute, not added, and the row's status and finishedAt are left as they are. An
     * unknown id changes nothing.
     */
    override suspend fun updateProgressUnfenced(
        id: Long,
        discovered: Int,
        inserted: Int,
        imported: Int,
        error: String,
    ) {
        val _sql: String =
            "UPDATE scan_session SET discoveredCount = ?, insertedCount = ?, importedCount = ?, error = ? WHERE id = ?"
        // Declared without a return type, so it returns Unit and the Boolean from step() is
        // dropped; the statement's effect is the update itself.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Bind order follows the SET list and then the WHERE key: discovered, inserted,
                // imported, error, id.
                _stmt.bindLong(_argIndex, discovered.toLong())
                _argIndex = 2
                _stmt.bindLong(_argIndex, inserted.toLong())
                _argIndex = 3
                _stmt.bindLong(_argIndex, imported.toLong())
                _argIndex = 4
                _stmt.bindText(_argIndex, error)
                _argIndex = 5
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Adds delta to importedCount in SQL, so the read and write of the count happen in one
     * statement and two callers incrementing at once cannot lose an update. Example: importedCount
     * 5 and delta 3 give 8; a negative delta lowers the count, and an unknown id changes nothing.
     */
    override suspend fun incrementImportedCountUnfenced(id: Long, delta: Int) {
        val _sql: String =
            "UPDATE scan_session SET importedCount = importedCount + ? WHERE id = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // delta is widened to Long before binding; the sum is computed by SQLite as a
                // 64-bit integer, and the readers later narrow it with toInt().
                _stmt.bindLong(_argIndex, delta.toLong())
                _argIndex = 2
                _stmt.bindLong(_argIndex, id)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Room calls getRequiredConverters to learn which converter classes the database builder must
     * supply from outside; the list is empty because RoomConverters is created directly in this
     * class.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
