/*
 * Runs as a background job that claims account-mapping tasks in batches and, for each one, works
 * out a canonical account code and QuickBooks, Xero and Zoho Books account names for the media's
 * category. It writes these to the media's analysis and updates the matching receipt. Each task
 * runs inside TaskWriteFence, and its outcome is recorded through the task DAO. Configured mapping
 * rows override AccountingEngine's fallback one field at a time. The number of tasks mapped
 * successfully is returned as output data under "processed".
 */
package com.prinefen.ezledger.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.i18n.BusinessText
import com.prinefen.ezledger.core.model.TaskState
import com.prinefen.ezledger.core.model.TaskType
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.domain.document.AccountingEngine
import java.util.concurrent.CancellationException

class AccountingMappingWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val app = applicationContext as EzLedgerApplication
        val repository = app.container.repository
        // Awaited before any database access below.
        repository.awaitStartupPolicyForWorker()
        val database = repository.database
        val taskDao = database.processingTaskDao()
        val analysisDao = database.documentAnalysisDao()
        val mappingDao = database.accountingMappingDao()
        val receiptDao = database.receiptDao()
        val now = System.currentTimeMillis()
        // Seeds default mapping rows on every run, before any task reads them through
        // getForCategory.
        mappingDao.seed(AccountingEngine.seedRows(now))
        var processed = 0
        // Process fewer tasks while many higher-priority tasks are active.
        val yieldForUserAi = taskDao.activePrimaryLocalAtOrAbove(50) > 6

        // With more than 6 such tasks active (for example 7), the job runs one round that claims
        // at most 2 tasks. Otherwise it runs 10 rounds of up to 10 tasks, so at most 100 tasks per
        // run.
        repeat(if (yieldForUserAi) 1 else 10) {
            val claimed = taskDao.claim(TaskType.ACCOUNT_MAP, if (yieldForUserAi) 2 else 10, 60_000L)
            claimed.forEach { task ->
                TaskWriteFence.run(database, task) {
                    try {
                        val media = database.mediaDao().getById(task.mediaId)
                        // Media that is missing, deleted or not imported marks the task done
                        // rather than failed, so it is not retried, and it is not counted in
                        // processed.
                        if (media == null || media.isDeleted || !media.isImported) {
                            taskDao.markDone(task.id)
                            return@run
                        }
                        val analysis = analysisDao.get(task.mediaId)
                        if (analysis == null) {
                            taskDao.markDone(task.id)
                            return@run
                        }
                        // The fallback gives both the category code used for lookup and the
                        // default for every field.
                        val fallback = AccountingEngine.resolve(analysis.userCategoryCode)
                        val configuredRows = mappingDao.getForCategory(fallback.userCategoryCode)
                        // Each field takes the first row that matches, falling back when that row
                        // is blank. For example, if the first QUICKBOOKS row has a blank name,
                        // fallback.quickBooksAccount is used even when a later QUICKBOOKS row has
                        // a name.
                        val canonicalAccountCode = configuredRows
                            .firstOrNull { it.canonicalAccountCode.isNotBlank() }
                            ?.canonicalAccountCode
                            ?: fallback.canonicalAccountCode
                        val quickBooksAccount = configuredRows
                            .firstOrNull { it.software == "QUICKBOOKS" }
                            ?.externalAccountName
                            ?.takeIf { it.isNotBlank() }
                            ?: fallback.quickBooksAccount
                        val xeroAccount = configuredRows
                            .firstOrNull { it.software == "XERO" }
                            ?.externalAccountName
                            ?.takeIf { it.isNotBlank() }
                            ?: fallback.xeroAccount
                        val zohoBooksAccount = configuredRows
                            .firstOrNull { it.software == "ZOHO_BOOKS" }
                            ?.externalAccountName
                            ?.takeIf { it.isNotBlank() }
                            ?: fallback.zohoBooksAccount
                        analysisDao.applyAccounting(
                            task.mediaId,
                            canonicalAccountCode,
                            quickBooksAccount,
                            xeroAccount,
                            zohoBooksAccount,
                            System.currentTimeMillis(),
                        )
                        // The receipt subject comes from the category code, not from the resolved
                        // account.
                        receiptDao.updateSubjectBySourceMediaId(
                            task.mediaId,
                            BusinessText.primaryAccountingCategoryCode(fallback.userCategoryCode),
                            System.currentTimeMillis(),
                        )
                        taskDao.markDone(task.id)
                        processed++
                    } catch (error: Throwable) {
                        // Cancellation is rethrown so stopping the job is not recorded as a task
                        // failure.
                        if (error is CancellationException) throw error
                        // An attemptCount of 0 or 1 returns the task to PENDING; 2 or more marks
                        // it FAILED. A null message is stored as an empty string.
                        val nextState = if (task.attemptCount < 2) {
                            TaskState.PENDING
                        } else {
                            TaskState.FAILED
                        }
                        taskDao.markFailedOrPending(task.id, nextState, error.message.orEmpty())
                    }
                }
            }
        }

        // Reports success even when tasks failed, because each failure is already recorded on its
        // task.
        return Result.success(workDataOf("processed" to processed))
    }

}
