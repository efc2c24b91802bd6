/*
 * Backs up, clears, repairs and restores the app's business tables for one account, using a
 * gzip-compressed file of JSON lines in the app's private files directory. backup streams a header
 * object holding the format version, account id, timestamp, schema version and settings, then one
 * line per row of each table in BACKUP_TABLES, then an end marker. It writes to a .part file that
 * replaces the target only after being synced. restoreIfLocalEmpty runs only when hasBusinessData
 * finds no imported media, reads either that line format or an older single JSON document, and
 * does delete-then-insert in one transaction that must pass a foreign key check.
 */
package com.prinefen.ezledger.data.backup

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.util.Base64
import androidx.sqlite.db.SupportSQLiteDatabase
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.preferences.UserSettings
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Uses the context for file locations, the database for all SQL work, and the preferences store
 * whose settings go into the backup header and are restored afterwards.
 */
class LocalDataBackupManager(
    private val context: Context,
    private val database: AppDatabase,
    private val preferences: AppPreferences
) {
    /**
     * Outcome of restoreIfLocalEmpty: restored is true only when at least one row was inserted,
     * rowCount counts successful inserts, and reason is a short code such as restored,
     * empty_backup or one of the refusal codes.
     */
    data class RestoreResult(
        val restored: Boolean,
        val rowCount: Int = 0,
        val reason: String = ""
    )

    /**
     * Returns true as soon as one of three counts is positive, checked left to right by
     * short-circuit ||: imported non-deleted media, receipts sourced from such media, and file
     * associations on those receipts. Rows tied only to deleted or non-imported media don't count,
     * so such leftovers still let a restore proceed.
     */
    suspend fun hasBusinessData(): Boolean = withContext(Dispatchers.IO) {
        val db = database.openHelper.writableDatabase
        scalarLong(
            db,
            "SELECT COUNT(*) FROM media_file WHERE isImported = 1 AND isDeleted = 0"
        ) > 0L ||
            scalarLong(
                db,
                "SELECT COUNT(*) FROM receipt r JOIN media_file m ON m.id = r.sourceMediaId WHERE m.isImported = 1 AND m.isDeleted = 0"
            ) > 0L ||
            scalarLong(
                db,
                "SELECT COUNT(*) FROM file_association a JOIN receipt r ON r.id = a.receiptId JOIN media_file m ON m.id = r.sourceMediaId WHERE m.isImported = 1 AND m.isDeleted = 0"
            ) > 0L
    }

    /**
     * Returns false without writing when accountId isn't positive or the account directory can't
     * be created. The header is built before the file is opened, so settings are the first value
     * the preferences flow emits at that moment.
     */
    suspend fun backup(accountId: Long): Boolean = withContext(Dispatchers.IO) {
        if (accountId <= 0L) return@withContext false
        val target = backupFile(context, accountId, create = true) ?: return@withContext false
        // Rows go to a sibling .part file, so an interrupted write never leaves a truncated file
        // under the real name.
        val temporary = File(target.parentFile, "${target.name}.part")
        val db = database.openHelper.writableDatabase
        val now = System.currentTimeMillis()
        val backup = JSONObject()
            .put("kind", "header")
            .put("formatVersion", FORMAT_VERSION)
            .put("accountId", accountId)
            .put("createdAt", now)
            .put("databaseVersion", scalarLong(db, "PRAGMA user_version"))
        backup.put("settings", settingsToJson(preferences.settings.first()))

        // An exception from I/O, a query or the replace step deletes the .part file and makes the
        // method return false.
        runCatching {
            temporary.parentFile?.mkdirs()
            FileOutputStream(temporary).use { output ->
                val gzip = GZIPOutputStream(output)
                // A 32 KiB buffered UTF-8 writer feeds the gzip stream; each record is one JSON
                // object on its own line, so restore can use readLine without loading the whole
                // file.
                val writer = BufferedWriter(OutputStreamWriter(gzip, Charsets.UTF_8), 32 * 1024)
                writer.write(backup.toString())
                writer.newLine()
                // SELECT * writes every column of the current schema; restore later drops any
                // column the target table no longer has.
                for (table in BACKUP_TABLES) {
                    db.query("SELECT * FROM `$table`").use { cursor ->
                        while (cursor.moveToNext()) {
                            writer.write(
                                JSONObject()
                                    .put("kind", "row")
                                    .put("table", table)
                                    .put("row", cursorRowToJson(cursor))
                                    .toString()
                            )
                            writer.newLine()
                        }
                    }
                }
                // The end record lets restore stop reading early; a file without it is still read
                // to EOF.
                writer.write(JSONObject().put("kind", "end").toString())
                writer.newLine()
                // Order matters: flush pushes buffered text into gzip, finish writes the gzip
                // trailer without closing the file, and fd.sync forces the bytes to disk before
                // the rename; the use block then closes the stream.
                writer.flush()
                gzip.finish()
                output.fd.sync()
            }
            // The old backup is removed before the rename; if it can't be removed, error throws,
            // which the surrounding runCatching turns into false after deleting the .part file.
            if (target.exists() && !target.delete()) {
                error("无法替换旧的本地备份")
            }
            // When rename fails, the bytes are copied over the target and the .part file deleted
            // instead.
            if (!temporary.renameTo(target)) {
                temporary.copyTo(target, overwrite = true)
                temporary.delete()
            }
            // Success requires the final file to exist and be non-empty, so a copy that produced
            // nothing counts as failure.
            target.isFile && target.length() > 0L
        }.getOrElse {
            temporary.delete()
            false
        }
    }

    /**
     * Deletes every row of each table in DELETE_ORDER, children before parents, in one
     * transaction. If a delete fails or the foreign key check finds violations, endTransaction
     * without setTransactionSuccessful rolls everything back and the method returns false. Backup
     * files are not touched.
     */
    suspend fun clearBusinessData(): Boolean = withContext(Dispatchers.IO) {
        val db = database.openHelper.writableDatabase
        runCatching {
            db.beginTransaction()
            try {
                for (table in DELETE_ORDER) {
                    db.delete(table, null, null)
                }
                // check throws when violations remain, which skips setTransactionSuccessful so the
                // finally block rolls back.
                requireForeignKeysClean(db, "clear_business_data")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // Rows were deleted through the raw helper database, so observers are notified by
            // asking the tracker to re-read table versions.
            database.invalidationTracker.refreshVersionsAsync()
            true
        }.getOrDefault(false)
    }

    /**
     * Returns the total rows deleted or re-pointed in the three reference tables, or 0 if any
     * statement or the final foreign key check throws, in which case the transaction rolls back.
     * The lookup key is printf('F%08d', id); for example, orphaned mediaId 42 matches the media
     * row whose fileUid is F00000042.
     */
    suspend fun repairLegacyOrphanedMediaReferences(): Int = withContext(Dispatchers.IO) {
        val db = database.openHelper.writableDatabase
        runCatching {
            var repaired = 0
            db.beginTransaction()
            try {
                // Legacy queue rows may still reference a historical media id. Map it back
                // to the current media id through the derived fileUid, drop rows that would
                // collide with it, and delete references with no matching media row.
                // media_file rows themselves are never deleted.
                repaired += executeUpdateDelete(
                    db,
                    """
                    DELETE FROM import_queue_number
                    WHERE mediaId IN (
                        SELECT current.id
                        FROM import_queue_number orphan
                        JOIN media_file current
                          ON current.fileUid = printf('F%08d', orphan.mediaId)
                        WHERE orphan.mediaId NOT IN (SELECT id FROM media_file)
                    )
                      AND mediaId IN (SELECT id FROM media_file)
                    """.trimIndent()
                )
                // Runs after the collision delete, so a re-pointed orphan doesn't land on a row
                // that already held its new id; LIMIT 1 picks one match if several media rows
                // share a fileUid, and rows with no match are left for the next statement.
                repaired += executeUpdateDelete(
                    db,
                    """
                    UPDATE import_queue_number
                    SET mediaId = (
                        SELECT current.id
                        FROM media_file current
                        WHERE current.fileUid = printf('F%08d', import_queue_number.mediaId)
                        LIMIT 1
                    )
                    WHERE mediaId NOT IN (SELECT id FROM media_file)
                      AND EXISTS (
                          SELECT 1
                          FROM media_file current
                          WHERE current.fileUid = printf('F%08d', import_queue_number.mediaId)
                      )
                    """.trimIndent()
                )
                // Whatever is still orphaned had no fileUid match and is deleted outright.
                repaired += executeUpdateDelete(
                    db,
                    "DELETE FROM import_queue_number WHERE mediaId NOT IN (SELECT id FROM media_file)"
                )
                // Sets the sqlite_sequence counter for import_queue_number to the highest
                // remaining queueNumber, or 0 when the table is empty, since SQLite hands out
                // seq+1 next; with survivors up to 5, the next value is 6.
                db.execSQL(
                    "UPDATE sqlite_sequence SET seq=(SELECT COALESCE(MAX(queueNumber),0) FROM import_queue_number) " +
                        "WHERE name='import_queue_number'"
                )

                // monetary_queue goes through the same three steps (drop rows holding an id an
                // orphan maps to, re-point orphans, delete unmatched ones), with no sequence reset
                // afterwards.
                repaired += executeUpdateDelete(
                    db,
                    """
                    DELETE FROM monetary_queue
                    WHERE mediaId IN (
                        SELECT current.id
                        FROM monetary_queue orphan
                        JOIN media_file current
                          ON current.fileUid = printf('F%08d', orphan.mediaId)
                        WHERE orphan.mediaId NOT IN (SELECT id FROM media_file)
                    )
                      AND mediaId IN (SELECT id FROM media_file)
                    """.trimIndent()
                )
                repaired += executeUpdateDelete(
                    db,
                    """
                    UPDATE monetary_queue
                    SET mediaId = (
                        SELECT current.id
                        FROM media_file current
                        WHERE current.fileUid = printf('F%08d', monetary_queue.mediaId)
                        LIMIT 1
                    )
                    WHERE mediaId NOT IN (SELECT id FROM media_file)
                      AND EXISTS (
                          SELECT 1
                          FROM media_file current
                          WHERE current.fileUid = printf('F%08d', monetary_queue.mediaId)
                      )
                    """.trimIndent()
                )
                repaired += executeUpdateDelete(
                    db,
                    "DELETE FROM monetary_queue WHERE mediaId NOT IN (SELECT id FROM media_file)"
                )

                // analysis_revision has no collision delete before its re-point, only the update
                // and the final delete of unmatched rows.
                repaired += executeUpdateDelete(
                    db,
                    """
                    UPDATE analysis_revision
                    SET mediaId = (
                        SELECT current.id
                        FROM media_file current
                        WHERE current.fileUid = printf('F%08d', analysis_revision.mediaId)
                        LIMIT 1
                    )
                    WHERE mediaId NOT IN (SELECT id FROM media_file)
                      AND EXISTS (
                          SELECT 1
                          FROM media_file current
                          WHERE current.fileUid = printf('F%08d', analysis_revision.mediaId)
                      )
                    """.trimIndent()
                )
                repaired += executeUpdateDelete(
                    db,
                    "DELETE FROM analysis_revision WHERE mediaId NOT IN (SELECT id FROM media_file)"
                )

                // The check covers only the three tables touched here, so violations elsewhere in
                // the database don't abort this repair.
                requireForeignKeysClean(
                    db,
                    "legacy_media_reference_repair",
                    listOf("import_queue_number", "monetary_queue", "analysis_revision")
                )
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            // repaired sums the change counts of the delete and update statements; the
            // sqlite_sequence update isn't counted.
            repaired
        }.getOrDefault(0)
    }

    /**
     * Deletes the backup file and its .part sibling for one account. When accountId is null or not
     * positive, it does this for every account_ directory under the backup root. Returns true when
     * every targeted file is gone or there was nothing to delete, and false on a failed delete or
     * any exception; directories are kept.
     */
    suspend fun clearRestoreBackupMetadata(accountId: Long? = null): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val accountDirectories = if (accountId != null && accountId > 0L) {
                listOfNotNull(accountDirectory(context, accountId, create = false))
                    .filter { it.exists() && it.isDirectory }
            } else {
                // listFiles can return null, which orEmpty turns into an empty list, so a missing
                // root counts as success.
                backupRoot(context, create = false)
                    ?.takeIf { it.exists() }
                    ?.listFiles()
                    ?.filter { it.isDirectory && it.name.startsWith("account_") }
                    .orEmpty()
            }
            // all over an empty list is true, and it stops at the first directory whose files
            // can't be removed, leaving later directories untouched.
            accountDirectories.all { directory ->
                listOf(
                    File(directory, BACKUP_FILE),
                    File(directory, "$BACKUP_FILE.part")
                ).all { file ->
                    !file.exists() || (file.delete() && !file.exists())
                }
            }
        }.getOrDefault(false)
    }

    /**
     * Checks the account id, then hasBusinessData, then that the backup file exists and is
     * non-empty, each failure with its own reason. It sniffs the first decompressed characters to
     * pick the line reader or the single-document reader. Both paths clear the DELETE_ORDER tables
     * and insert in one transaction, and settings are restored only after that transaction
     * commits.
     */
    suspend fun restoreIfLocalEmpty(accountId: Long): RestoreResult = withContext(Dispatchers.IO) {
        if (accountId <= 0L) return@withContext RestoreResult(false, reason = "invalid_account")
        if (hasBusinessData()) return@withContext RestoreResult(false, reason = "local_data_present")
        val file = backupFile(context, accountId, create = false)
            ?: return@withContext RestoreResult(false, reason = "storage_unavailable")
        if (!file.isFile || file.length() <= 0L) return@withContext RestoreResult(false, reason = "backup_missing")
        // Reads at most 1024 characters after decompression; a non-gzip or corrupt file throws
        // here and returns backup_unreadable, while an empty gzip gives an empty string and falls
        // through to the single-document path.
        val firstBytes = runCatching {
            FileInputStream(file).use { stream ->
                BufferedReader(InputStreamReader(GZIPInputStream(stream), Charsets.UTF_8), 4096).use { reader ->
                    val buffer = CharArray(1024)
                    val read = reader.read(buffer)
                    if (read > 0) String(buffer, 0, read) else ""
                }
            }
        }.getOrNull() ?: return@withContext RestoreResult(false, reason = "backup_unreadable")
        // Streaming backups (format 6 and 7) start with a header line, older ones are a single JSON document.
        if ((firstBytes.contains("\"formatVersion\":$FORMAT_VERSION") || firstBytes.contains("\"formatVersion\":6")) &&
            firstBytes.contains("\"kind\":\"header\"")
        ) {
            // Parses only the first line of a fresh stream; a header that isn't valid JSON returns
            // backup_unreadable before anything is deleted.
            val header = runCatching {
                FileInputStream(file).use { stream ->
                    BufferedReader(InputStreamReader(GZIPInputStream(stream), Charsets.UTF_8), 4096).use {
                        JSONObject(it.readLine().orEmpty())
                    }
                }
            }.getOrNull() ?: return@withContext RestoreResult(false, reason = "backup_unreadable")
            // A backup made for another account is refused; a missing accountId reads as -1, which
            // never equals the positive id checked above.
            if (header.optLong("accountId", -1L) != accountId) return@withContext RestoreResult(false, reason = "account_mismatch")
            val db = database.openHelper.writableDatabase
            var total = 0
            val ok = runCatching {
                db.beginTransaction()
                try {
                    // All existing rows are cleared first, children before parents, so restored
                    // rows never mix with old ones.
                    for (table in DELETE_ORDER) db.delete(table, null, null)
                    FileInputStream(file).use { stream ->
                        BufferedReader(InputStreamReader(GZIPInputStream(stream), Charsets.UTF_8), 32 * 1024).use { reader ->
                            reader.readLine()
                            while (true) {
                                val line = reader.readLine() ?: break
                                if (line.isBlank()) continue
                                // A malformed line throws, which ends the loop and rolls back the
                                // whole restore, including the deletes.
                                val row = JSONObject(line)
                                if (row.optString("kind") == "end") break
                                // Unknown kinds are skipped, and only tables listed in
                                // BACKUP_TABLES are written to.
                                if (row.optString("kind") != "row") continue
                                val table = row.optString("table")
                                if (table !in BACKUP_TABLES) continue
                                // tableColumns is queried for each row and trims it to columns
                                // that exist in the current schema; a record without a row object
                                // is skipped by continue.
                                val values = jsonToContentValues(
                                    row = row.optJSONObject("row") ?: continue,
                                    allowedColumns = tableColumns(db, table)
                                )
                                ensureRestoredFileUid(table, values)
                                // CONFLICT_REPLACE lets a later row with the same key overwrite an
                                // earlier one; an insert returning -1 isn't counted but doesn't
                                // stop the restore.
                                if (values.size() != 0 &&
                                    db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values) != -1L
                                ) total += 1
                            }
                        }
                    }
                    // Violations in the restored data throw, rolling back both deletes and
                    // inserts, so the previous local rows survive.
                    requireForeignKeysClean(db, "streaming_restore")
                    db.setTransactionSuccessful()
                } finally {
                    db.endTransaction()
                }
            }.isSuccess
            if (!ok) return@withContext RestoreResult(false, reason = "restore_failed")
            // Applied only after the transaction commits; a header without a settings object leads
            // to no preferences call.
            header.optJSONObject("settings")?.let { preferences.restoreOperationalSettings(jsonToSettings(it)) }
            database.invalidationTracker.refreshVersionsAsync()
            // A valid backup that inserted zero rows returns restored=false with reason
            // empty_backup, even though local tables were cleared.
            return@withContext RestoreResult(total > 0, total, if (total > 0) "restored" else "empty_backup")
        }
        // The whole document is read into memory; any file that failed the header sniff, including
        // one with no formatVersion, ends up here.
        val root = runCatching {
            FileInputStream(file).use { raw ->
                GZIPInputStream(raw).bufferedReader(Charsets.UTF_8).use { JSONObject(it.readText()) }
            }
        }.getOrNull() ?: return@withContext RestoreResult(false, reason = "backup_unreadable")
        val version = root.optInt("formatVersion", 0)
        // Accepts versions 1 through 6; a missing formatVersion reads as 0 and is rejected, as is
        // 7 or above.
        if (version !in 1 until FORMAT_VERSION) return@withContext RestoreResult(false, reason = "backup_version")
        if (root.optLong("accountId", -1L) != accountId) return@withContext RestoreResult(false, reason = "account_mismatch")
        // tables maps each table name to an array of row objects; a missing tables object gives
        // backup_invalid, while a missing array for one table restores nothing for that table.
        val tables = root.optJSONObject("tables") ?: return@withContext RestoreResult(false, reason = "backup_invalid")
        val db = database.openHelper.writableDatabase
        var inserted = 0
        val restored = runCatching {
            db.beginTransaction()
            try {
                for (table in DELETE_ORDER) {
                    db.delete(table, null, null)
                }
                // Iterates TABLES, which unlike BACKUP_TABLES includes processing_task and
                // scan_session, so rows for those tables in such a file are restored too.
                for (table in TABLES) {
                    val allowed = tableColumns(db, table)
                    val rows = tables.optJSONArray(table) ?: JSONArray()
                    // Non-object array entries are skipped, and rows left with no known columns
                    // aren't inserted.
                    for (i in 0 until rows.length()) {
                        val values = jsonToContentValues(
                            row = rows.optJSONObject(i) ?: continue,
                            allowedColumns = allowed
                        )
                        ensureRestoredFileUid(table, values)
                        if (values.size() == 0) continue
                        if (db.insert(table, SQLiteDatabase.CONFLICT_REPLACE, values) != -1L) {
                            inserted += 1
                        }
                    }
                }
                requireForeignKeysClean(db, "legacy_restore")
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }.isSuccess
        if (!restored) return@withContext RestoreResult(false, reason = "restore_failed")
        root.optJSONObject("settings")?.let { preferences.restoreOperationalSettings(jsonToSettings(it)) }
        database.invalidationTracker.refreshVersionsAsync()
        RestoreResult(inserted > 0, inserted, if (inserted > 0) "restored" else "empty_backup")
    }

    /**
     * Keeps SQLite storage classes: integers as Long, reals as Double, text as String, NULL as
     * JSONObject.NULL, and blobs as an object whose BLOB_MARKER key holds NO_WRAP Base64; bytes
     * 0x01 0x02 become "AQI=".
     */
    private fun cursorRowToJson(cursor: Cursor): JSONObject {
        val row = JSONObject()
        for (index in 0 until cursor.columnCount) {
            val name = cursor.getColumnName(index)
            when (cursor.getType(index)) {
                Cursor.FIELD_TYPE_NULL -> row.put(name, JSONObject.NULL)
                Cursor.FIELD_TYPE_INTEGER -> row.put(name, cursor.getLong(index))
                Cursor.FIELD_TYPE_FLOAT -> row.put(name, cursor.getDouble(index))
                Cursor.FIELD_TYPE_STRING -> row.put(name, cursor.getString(index))
                Cursor.FIELD_TYPE_BLOB -> row.put(
                    name,
                    JSONObject().put(BLOB_MARKER, Base64.encodeToString(cursor.getBlob(index), Base64.NO_WRAP))
                )
            }
        }
        return row
    }

    private fun tableColumns(db: SupportSQLiteDatabase, table: String): Set<String> =
        db.query("PRAGMA table_info(`$table`)").use { cursor ->
            val result = linkedSetOf<String>()
            val nameIndex = cursor.getColumnIndex("name")
            while (cursor.moveToNext()) {
                if (nameIndex >= 0) result += cursor.getString(nameIndex)
            }
            result
        }

    /**
     * Copies only keys in allowedColumns, mapping JSON values back to SQLite: null to NULL,
     * booleans to 1 or 0, Double and Float as reals, other numbers through toLong, and anything
     * else through toString.
     */
    private fun jsonToContentValues(
        row: JSONObject,
        allowedColumns: Set<String>
    ): ContentValues =
        ContentValues().apply {
            val keys = row.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key !in allowedColumns) continue
                val value = row.opt(key)
                when {
                    value == null || value == JSONObject.NULL -> putNull(key)
                    // Only an object with a non-blank BLOB_MARKER string becomes a blob; any other
                    // nested object, or an empty blob, leaves the column out of the insert, so the
                    // column default applies.
                    value is JSONObject -> {
                        val encoded = value.optString(BLOB_MARKER, "")
                        if (encoded.isNotBlank()) {
                            put(key, Base64.decode(encoded, Base64.DEFAULT))
                        }
                    }
                    value is Boolean -> put(key, if (value) 1 else 0)
                    value is Double -> put(key, value)
                    value is Float -> put(key, value)
                    // Double is matched first, so 1.5 stays a real, while Integer and Long values
                    // are widened to Long here.
                    value is Number -> put(key, value.toLong())
                    else -> put(key, value.toString())
                }
            }
        }

    /**
     * 旧备份可能缺少 media_file.fileUid，恢复时用历史 media id 派生稳定 UID。
     */
    private fun ensureRestoredFileUid(table: String, values: ContentValues) {
        // Only rows with no fileUid key get one: id 42 gives F00000042, the same format the repair
        // queries look up, and a missing or negative id gives F00000000.
        if (table == "media_file" && !values.containsKey("fileUid")) {
            val id = values.getAsLong("id") ?: 0L
            values.put("fileUid", String.format(Locale.US, "F%08d", id.coerceAtLeast(0L)))
        }
    }

    /**
     * jsonToSettings reads these same keys, so a field added here must also be read there.
     */
    private fun settingsToJson(settings: UserSettings): JSONObject =
        JSONObject()
            .put("autoImportEnabled", settings.autoImportEnabled)
            .put("selectedDirectories", settings.selectedDirectories)
            .put("autoImportKinds", settings.autoImportKinds)
            .put("autoImportTypes", settings.autoImportTypes)
            .put("autoAssociateEnabled", settings.autoAssociateEnabled)
            .put("aiSmartRecognitionEnabled", settings.aiSmartRecognitionEnabled)
            .put("appAutoRotateEnabled", settings.appAutoRotateEnabled)
            .put("migrationCompleted", settings.migrationCompleted)
            .put("tutorialSeen", settings.tutorialSeen)
            .put("ocrEngineVersion", settings.ocrEngineVersion)
            .put("smartImportConsentVersion", settings.smartImportConsentVersion)
            .put("languageCode", settings.languageCode)
            .put("regionCode", settings.regionCode)
            .put("timeZoneId", settings.timeZoneId)
            .put("ocrLanguageMode", settings.ocrLanguageMode)
            .put("languageSelected", settings.languageSelected)
            .put("languagePackVersion", settings.languagePackVersion)

    /**
     * Every key falls back to a default when absent, so a settings object missing any key still
     * produces a complete UserSettings.
     */
    private fun jsonToSettings(json: JSONObject): UserSettings =
        UserSettings(
            autoImportEnabled = json.optBoolean("autoImportEnabled", true),
            selectedDirectories = json.optString("selectedDirectories", DEFAULT_DIRECTORIES),
            autoImportKinds = json.optString("autoImportKinds", ""),
            autoImportTypes = json.optString("autoImportTypes", ""),
            autoAssociateEnabled = json.optBoolean("autoAssociateEnabled", true),
            aiSmartRecognitionEnabled = json.optBoolean("aiSmartRecognitionEnabled", false),
            appAutoRotateEnabled = json.optBoolean("appAutoRotateEnabled", false),
            migrationCompleted = json.optBoolean("migrationCompleted", false),
            tutorialSeen = json.optBoolean("tutorialSeen", false),
            ocrEngineVersion = json.optInt("ocrEngineVersion", 0),
            smartImportConsentVersion = json.optInt("smartImportConsentVersion", 0),
            languageCode = json.optString("languageCode", "zh-CN"),
            regionCode = json.optString("regionCode", "US"),
            timeZoneId = json.optString("timeZoneId", "America/Chicago"),
            ocrLanguageMode = json.optString("ocrLanguageMode", "auto"),
            languageSelected = json.optBoolean("languageSelected", false),
            languagePackVersion = json.optInt("languagePackVersion", 1)
        )

    companion object {
        // Written into every new header; the line reader accepts this value or 6, and the document
        // reader accepts only lower values.
        private const val FORMAT_VERSION = 7
        // One fixed file name per account directory; writes go to this name with a .part suffix
        // first.
        private const val BACKUP_FILE = "ezledger_data_v1.json.gz"
        private const val PRIVATE_BACKUP_DIRECTORY = "account_backups"
        private const val PRIVATE_MEDIA_DIRECTORY = "persistent_media"
        private const val LEGACY_BACKUP_DIRECTORY = ".ezledger_local_backup"
        private const val LEGACY_BACKUP_DIRECTORY_VISIBLE = "ezledger_local_backup"
        // Written by cursorRowToJson and required by jsonToContentValues before it decodes a value
        // as a blob.
        private const val BLOB_MARKER = "__ezledger_blob_base64"
        private const val DEFAULT_DIRECTORIES =
            "/storage/emulated/0/DCIM/|/storage/emulated/0/Pictures/|/storage/emulated/0/Download/|/storage/emulated/0/Documents/"

        // Export order, and insert order for the document-format restore; media_file comes first
        // so rows referring to it are inserted after their parent.
        val TABLES: List<String> = listOf(
            "media_file",
            // queue and per-media child rows follow the media batch.
            "import_queue_number",
            "monetary_queue",
            "image_analysis",
            "file_duplicate",
            "file_metadata",
            "document_analysis",
            "accounting_mapping",
            "classification_feedback",
            "file_change_log",
            "receipt",
            "file_association",
            "expense_association",
            "association_caption",
            "processing_task",
            "scan_session",
            "custom_option",
            "directory_metadata",
            "journal_record",
            "event_record",
            "receipt_link_context",
            "media_link_context",
            "material_attribute",
            "translation_entry",
        )

        // Runtime/transient import-session or task-progress rows should reset after restore.
        val BACKUP_TABLES: List<String> = TABLES.filter { it !in setOf("processing_task", "scan_session") }

        // Includes tables absent from TABLES, such as ai_apply_outbox and pipeline_state, so
        // clearing and restoring empty them even though they are never backed up.
        internal val DELETE_ORDER: List<String> = listOf(
            // Strict foreign keys require child tables to be emptied before their parents.
            "translation_entry",
            "ai_apply_outbox",
            "watermark_evidence",
            "media_scan_checkpoint",
            "media_change_queue",
            "pipeline_state",
            "analysis_revision",
            "material_attribute",
            "media_link_context",
            "receipt_link_context",
            "association_caption",
            "expense_association",
            "file_association",
            "processing_task",
            "image_analysis",
            "file_duplicate",
            "file_metadata",
            "document_analysis",
            "accounting_mapping",
            "classification_feedback",
            "file_change_log",
            "receipt",
            "monetary_queue",
            "import_queue_number",
            "media_file",
            "scan_session",
            "event_record",
            "journal_record",
            "directory_metadata",
            "custom_option"
        )

        // With create=false, returns the account_backups path under internal files whether or not
        // it exists; with create=true, returns null if mkdirs fails.
        fun backupRoot(context: Context, create: Boolean): File? {
            val root = File(context.filesDir, PRIVATE_BACKUP_DIRECTORY)
            if (create && !root.exists() && !root.mkdirs()) return null
            return if (root.exists() || !create) root else null
        }

        // Non-positive ids give null; the account_<id> subdirectory follows the same create rules
        // as backupRoot.
        fun accountDirectory(context: Context, accountId: Long, create: Boolean): File? {
            if (accountId <= 0L) return null
            val root = backupRoot(context, create) ?: return null
            val account = File(root, "account_$accountId")
            if (create && !account.exists() && !account.mkdirs()) return null
            return if (account.exists() || !create) account else null
        }

        // Prefers the app-specific external files directory and falls back to internal storage
        // when getExternalFilesDir returns null, as it does when external storage is unavailable.
        fun publicMediaRoot(context: Context, accountId: Long, create: Boolean = true): File? {
            if (accountId <= 0L) return null
            val base = context.getExternalFilesDir(PRIVATE_MEDIA_DIRECTORY)
                ?: File(context.filesDir, PRIVATE_MEDIA_DIRECTORY)
            val root = File(base, "account_$accountId")
            if (create && !root.exists() && !root.mkdirs()) return null
            return if (root.exists() || !create) root else null
        }

        // Only builds the path; with create=false the file may not exist, so callers check it
        // themselves.
        fun backupFile(context: Context, accountId: Long, create: Boolean): File? =
            accountDirectory(context, accountId, create)?.let { File(it, BACKUP_FILE) }

        // Gives the hidden and visible folder variants under the public Documents directory,
        // deduplicated by canonical path, or by absolute path when canonicalization throws.
        fun legacyPublicBackupRoots(context: Context): List<File> {
            val documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
            return listOf(
                File(documents, LEGACY_BACKUP_DIRECTORY),
                File(documents, LEGACY_BACKUP_DIRECTORY_VISIBLE)
            ).distinctBy {
                runCatching { it.canonicalPath }.getOrDefault(it.absolutePath)
            }
        }
    }

    /**
     * Reads column 0 of the first row as a Long, or 0 when the query returns no rows.
     */
    private fun scalarLong(db: SupportSQLiteDatabase, sql: String): Long =
        db.query(sql).use { cursor -> if (cursor.moveToFirst()) cursor.getLong(0) else 0L }

    /**
     * Returns how many rows a single UPDATE or DELETE statement changed.
     */
    private fun executeUpdateDelete(db: SupportSQLiteDatabase, sql: String): Int =
        db.compileStatement(sql).executeUpdateDelete()

    private fun requireForeignKeysClean(
        db: SupportSQLiteDatabase,
        stage: String,
        tables: List<String>? = null
    ) {
        var violations = 0
        for (table in tables ?: listOf(null)) {
            val sql = if (table == null) {
                "PRAGMA foreign_key_check"
            } else {
                "PRAGMA foreign_key_check($table)"
            }
            db.query(sql).use { cursor ->
                var count = 0
                while (cursor.moveToNext()) {
                    count++
                }
                violations += count
            }
        }
        check(violations == 0) { "$stage:foreign_key_violations=$violations" }
    }
}
