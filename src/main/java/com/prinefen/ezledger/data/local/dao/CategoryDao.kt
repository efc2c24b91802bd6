/*
 * Streams every categories row as a list of CategoryFileRow, and Room emits a new list each time
 * that table changes.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.prinefen.ezledger.data.local.CategoryFileRow
import kotlinx.coroutines.flow.Flow

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories")
    fun observeAllCategoryFiles(): Flow<List<CategoryFileRow>>
}
