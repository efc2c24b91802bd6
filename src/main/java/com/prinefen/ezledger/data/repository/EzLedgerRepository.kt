package com.prinefen.ezledger.data.repository

import android.content.Context
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.scanner.MediaStoreScanner

/**
 * The one door to the app's data: the screens and the workers read and write through it. Member
 * bodies that stand in their own files beside this one (extension functions, flows, collectors)
 * are this class's own code and are called from here.
 */
class EzLedgerRepository(
    val context: Context,
    val database: AppDatabase,
    val preferences: AppPreferences,
    val mediaStoreScanner: MediaStoreScanner,
) {
    val mediaDao = database.mediaDao()
    val receiptDao = database.receiptDao()
    val associationDao = database.associationDao()
    val expenseAssociationDao = database.expenseAssociationDao()
    val imageAnalysisDao = database.imageAnalysisDao()
    val documentAnalysisDao = database.documentAnalysisDao()
    val fileMetadataDao = database.fileMetadataDao()
    val watermarkEvidenceDao = database.watermarkEvidenceDao()
    val journalDao = database.journalDao()
    val customOptionDao = database.customOptionDao()
    val classificationFeedbackDao = database.classificationFeedbackDao()
    val mediaChangeQueueDao = database.mediaChangeQueueDao()
    val scanDao = database.scanSessionDao()
    val taskDao = database.processingTaskDao()

    // ---- A/B. Settings, language, account and session ----

    // ---- end of A/B ----

    // ---- C. Scanning, import and the dashboard ----

    // ---- end of C ----

    // ---- D. Analysis results and the pipeline ----

    // ---- end of D ----

    // ---- E. Receipts, materials, associations and the projects/customers directory ----

    // ---- end of E ----

    // ---- F. Journals ----

    // ---- end of F ----
}
