/*
 * Stores user-defined option values per type and merges duplicates among dictionary types. Each
 * public write first calls TaskWriteFence.check with fenceOwnsClaim, then delegates to an abstract
 * query whose name ends in Unfenced. For types in FieldOptionNormalizer.dictionaryTypes, insert,
 * rememberValues and deduplicateType group rows by FieldOptionNormalizer.key. Within each group
 * the row with the smallest id is kept, the others are deleted, and the kept row is renamed to
 * FieldOptionNormalizer.preferred when its text differs.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import com.prinefen.ezledger.data.local.ProjectCustomerSummary
import com.prinefen.ezledger.data.local.TaskWriteFence
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.util.FieldOptionNormalizer
import java.util.Locale
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomOptionDao {
    // Dictionary types are merged into the oldest entry sharing the same normalized key.
    suspend fun insert(option: CustomOptionEntity): Long {
        TaskWriteFence.check(::fenceOwnsClaim)
        // Locale.ROOT keeps the uppercasing independent of the device locale, so the dictionary
        // test gives the same result everywhere.
        val type = option.optionType.uppercase(Locale.ROOT)
        // A non-dictionary option is stored exactly as passed: its value is not cleaned and its
        // type is not uppercased.
        if (type !in FieldOptionNormalizer.dictionaryTypes) return insertUnfenced(option)
        val value = FieldOptionNormalizer.clean(option.value)
        // A value that is blank after cleaning writes nothing and returns -1 instead of a row id.
        if (value.isBlank()) return -1L
        val matches = getByType(type).filter {
            FieldOptionNormalizer.key(type, it.value) == FieldOptionNormalizer.key(type, value)
        }
        // A new dictionary row is saved with the uppercased type and the cleaned value.
        if (matches.isEmpty()) return insertUnfenced(option.copy(optionType = type, value = value))
        // For example, matches with ids 7 and 3 keep row 3, delete row 7 and return 3.
        val keep = matches.minBy { it.id }
        // The incoming value is a candidate for the display text even when no row is added for it.
        val display = FieldOptionNormalizer.preferred(type, matches.map { it.value } + value)
        matches.filter { it.id != keep.id }.forEach { deleteUnfenced(it.id) }
        if (keep.value != display) renameUnfenced(keep.id, display)
        return keep.id
    }

    /**
     * Returns the number of inserts, deletes and renames, plus the count from the final
     * deduplicateType pass. The type is compared as given and is not uppercased first.
     */
    suspend fun rememberValues(type: String, values: List<String>): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        if (type !in FieldOptionNormalizer.dictionaryTypes) return 0
        // This grouping is a snapshot taken once and is not updated as the loop writes; the
        // closing deduplicateType call reads the table again.
        val existingByKey = getByType(type).groupBy { FieldOptionNormalizer.key(type, it.value) }
        var writes = 0
        FieldOptionNormalizer.options(type, values).forEach { value ->
            val matches = existingByKey[FieldOptionNormalizer.key(type, value)].orEmpty()
            val keep = matches.minByOrNull { it.id }
            if (keep == null) {
                val inserted = insertUnfenced(
                    CustomOptionEntity(
                        optionType = type,
                        value = value,
                        createdAt = System.currentTimeMillis()
                    )
                )
                // An insert counts only when the returned id is positive.
                if (inserted > 0) writes++
                return@forEach
            }
            matches.filter { it.id != keep.id }.forEach {
                deleteUnfenced(it.id)
                writes++
            }
            val display = FieldOptionNormalizer.preferred(type, matches.map { it.value } + value)
            if (display != keep.value) {
                renameUnfenced(keep.id, display)
                writes++
            }
        }
        return writes + deduplicateType(type)
    }

    /**
     * Also deletes the kept row when the preferred text for its group is blank.
     */
    suspend fun deduplicateType(type: String): Int {
        TaskWriteFence.check(::fenceOwnsClaim)
        if (type !in FieldOptionNormalizer.dictionaryTypes) return 0
        var writes = 0
        getByType(type).groupBy { FieldOptionNormalizer.key(type, it.value) }.values.forEach { group ->
            val keep = group.minByOrNull { it.id } ?: return@forEach
            group.filter { it.id != keep.id }.forEach {
                deleteUnfenced(it.id)
                writes++
            }
            val display = FieldOptionNormalizer.preferred(type, group.map { it.value })
            if (display.isBlank()) {
                deleteUnfenced(keep.id)
                writes++
            } else if (keep.value != display) {
                // This rename is not added to writes, so the result counts deletions only.
                renameUnfenced(keep.id, display)
            }
        }
        return writes
    }

    /**
     * This wrapper and the ones after it, through clearCustomerReferences, run the fence check and
     * pass their arguments unchanged. None of them normalizes or merges values.
     */
    suspend fun rename(id: Long, newValue: String) {
        TaskWriteFence.check(::fenceOwnsClaim)
        renameUnfenced(id, newValue)
    }

    suspend fun delete(id: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteUnfenced(id)
    }

    suspend fun deleteByValuePrefix(type: String, prefix: String) {
        TaskWriteFence.check(::fenceOwnsClaim)
        deleteByValuePrefixUnfenced(type, prefix)
    }

    suspend fun renameProjectReferences(oldValue: String, newValue: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        renameProjectReferencesUnfenced(oldValue, newValue, now)
    }

    suspend fun renameCustomerReferences(oldValue: String, newValue: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        renameCustomerReferencesUnfenced(oldValue, newValue, now)
    }

    suspend fun clearProjectReferences(value: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearProjectReferencesUnfenced(value, now)
    }

    suspend fun clearCustomerReferences(value: String, now: Long) {
        TaskWriteFence.check(::fenceOwnsClaim)
        clearCustomerReferencesUnfenced(value, now)
    }

    fun observeByType(type: String): Flow<List<CustomOptionEntity>>

    suspend fun getByType(type: String): List<CustomOptionEntity>

    suspend fun getByValue(type: String, value: String): CustomOptionEntity?

    fun observeProjectSummaries(currency: String): Flow<List<ProjectCustomerSummary>>

    fun observeCustomerSummaries(currency: String): Flow<List<ProjectCustomerSummary>>

    /**
     * The queries from here down skip the fence. The default methods above call them only after
     * their own check.
     */
    suspend fun insertUnfenced(option: CustomOptionEntity): Long

    suspend fun renameUnfenced(id: Long, newValue: String)

    suspend fun deleteUnfenced(id: Long)

    suspend fun deleteByValuePrefixUnfenced(type: String, prefix: String)

    suspend fun renameProjectReferencesUnfenced(oldValue: String, newValue: String, now: Long)

    suspend fun renameCustomerReferencesUnfenced(oldValue: String, newValue: String, now: Long)

    suspend fun clearProjectReferencesUnfenced(value: String, now: Long)

    suspend fun clearCustomerReferencesUnfenced(value: String, now: Long)

    /**
     * Passed as a function reference to TaskWriteFence.check, which supplies all four arguments.
     */
    suspend fun fenceOwnsClaim(queue: String, taskId: Long, token: String, now: Long): Boolean
}
