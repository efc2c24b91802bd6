/*
 * Builds the app's shared objects: installs I18n, gets the database, creates preferences, and
 * passes both with a new MediaStoreScanner into the repository. Kotlin runs the init block and
 * property initializers in source order, so each step sees the earlier ones ready.
 */
package com.prinefen.ezledger

import android.content.Context
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.scanner.MediaStoreScanner

/**
 * 应用级依赖容器。
 */
class AppContainer(context: Context) {

    init {
        // 先安装多语言支持，再创建依赖。
        I18n.install(context)
    }

    /** 应用数据库实例。 */
    val database: AppDatabase = AppDatabase.getInstance(context)

    /** 应用偏好设置实例。 */
    val preferences: AppPreferences = AppPreferences(context)

    /** 应用数据仓库。 */
    val repository: EzLedgerRepository = EzLedgerRepository(
        context = context,
        database = database,
        preferences = preferences,
        mediaStoreScanner = MediaStoreScanner(context)
    )
}
