/*
 * Room callback that runs the same two AppDatabase setup steps on creation and on every open. This
 * way, databases opened without onCreate firing also get the file-number trigger and import-queue
 * numbering.
 */
package com.prinefen.ezledger.data.local

import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

class AppDatabaseCallback : RoomDatabase.Callback() {
    override fun onCreate(db: SupportSQLiteDatabase) {
        super.onCreate(db)
        AppDatabase.ensurePermanentFileNumberTrigger(db)
        AppDatabase.ensureImportQueueNumberInfrastructure(db)
    }

    override fun onOpen(db: SupportSQLiteDatabase) {
        super.onOpen(db)
        AppDatabase.ensurePermanentFileNumberTrigger(db)
        AppDatabase.ensureImportQueueNumberInfrastructure(db)
    }
}
