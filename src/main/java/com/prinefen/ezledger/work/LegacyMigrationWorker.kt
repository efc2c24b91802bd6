/*
 * A WorkManager job that moves import records kept as a JSON array in shared preferences into the
 * Room database, once per install. doWork waits for the repository's startup policy, stops early
 * if settings already say migration is done, and marks it done straight away when there is nothing
 * stored. Otherwise the whole array is migrated inside one database transaction by
 * LegacyMigrationBlock, which receives this worker and so can reach its internal parsing helpers.
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.util.parseAmountInputMinor
import com.prinefen.ezledger.util.parseShortDate
import kotlinx.coroutines.flow.first
import org.json.JSONArray

class LegacyMigrationWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        repository.awaitStartupPolicyForWorker()
        val settings = repository.settings.first()
        // This is checked before preferences are read, so a rerun after success does nothing.
        if (settings.migrationCompleted) return Result.success()

        val localeSettings = settings.localeSettings
        val sp = applicationContext.getSharedPreferences("ezledger_prefs", Context.MODE_PRIVATE)
        val legacyRaw = sp.getString("persisted_import_files_v010", null)

        if (legacyRaw.isNullOrBlank()) {
            repository.markMigrationCompleted()
            return Result.success()
        }

        return runCatching {
            val db = app.container.database
            val array = JSONArray(legacyRaw)
            // Running in one transaction means a failing record rolls back every insert, so a
            // retry starts from an empty slate instead of adding duplicates.
            db.withTransaction {
                migrateLegacyImports(
                    db = db,
                    importsArray = array,
                    worker = this@LegacyMigrationWorker,
                    localeSettings = localeSettings
                )
            }
            // Receipts taken over from the old app's RECEIPT category are audited for bills and quotes.
            repository.enqueueReceiptSemanticAudit()
            // The flag is set only after the transaction commits and the audit is queued; any
            // earlier exception leaves it unset so the next attempt migrates again.
            repository.markMigrationCompleted()
            Result.success()
        }.getOrElse { t ->
            if (runAttemptCount < 2) Result.retry() else {
                Result.failure(Data.Builder().put("error", t.message.orEmpty()).build())
            }
        }
    }


    /** Imports the legacy records in one pass; the body stands in LegacyMigrationBlock. */
    private suspend fun migrateLegacyImports(
        db: AppDatabase,
        importsArray: JSONArray,
        worker: LegacyMigrationWorker,
        localeSettings: AppLocaleSettings
    ) = LegacyMigrationBlock(db, importsArray, worker, localeSettings).run()

    /**
     * An amount that cannot be parsed counts as 0 rather than failing the migration.
     */
    internal fun parseMinor(value: String): Long = parseAmountInputMinor(value) ?: 0L

    internal fun parseLegacyDate(value: String, fallback: Long, localeSettings: AppLocaleSettings): Long {
        return parseShortDate(value, localeSettings) ?: fallback
    }

    /**
     * Takes the first one-to-three-digit number before a percent sign: "87% match" gives 87,
     * "250%" is clamped to 100, and no match gives 0.
     */
    internal fun extractAccuracy(status: String): Int {
        val regex = Regex("(\\d{1,3})%")
        val hit = regex.find(status)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        return hit.coerceIn(0, 100)
    }
}
