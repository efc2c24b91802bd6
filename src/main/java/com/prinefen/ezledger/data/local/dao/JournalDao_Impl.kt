package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import kotlin.reflect.KClass

/**
 * Room data-access object for journals, events and their linked receipt and media contexts. Each
 * write runs on a database connection taken from the RoomDatabase passed in.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
internal class JournalDao_Impl(
  __db: RoomDatabase,
) : JournalDao {
  private val __db: RoomDatabase

  private val __roomConverters: RoomConverters = RoomConverters()

  private val __insertAdapterOfDirectoryMetadataEntity: EntityInsertAdapter<DirectoryMetadataEntity>

  private val __insertAdapterOfJournalRecordEntity: EntityInsertAdapter<JournalRecordEntity>

  private val __insertAdapterOfReceiptLinkContextEntity: EntityInsertAdapter<ReceiptLinkContextEntity>

  private val __insertAdapterOfMediaLinkContextEntity: EntityInsertAdapter<MediaLinkContextEntity>

  private val __upsertAdapterOfEventRecordEntity: EntityUpsertAdapter<EventRecordEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDirectoryMetadataEntity = object :
        EntityInsertAdapter<DirectoryMetadataEntity>() {
      // INSERT OR REPLACE deletes any existing row whose key conflicts, then writes this one. A
      // repeated key therefore overwrites the old row instead of failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `directory_metadata` (`directoryType`,`largestIntegerValue`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DirectoryMetadataEntity) {
        statement.bindText(1, entity.directoryType)
        statement.bindLong(2, entity.largestIntegerValue)
      }
    }
    this.__insertAdapterOfJournalRecordEntity = object :
        EntityInsertAdapter<JournalRecordEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `journal_records` (`id`,`journalDate`,`journalType`,`title`,`weatherCode`,`weatherLocation`,`participants`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JournalRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.journalDate)
        statement.bindText(3, entity.journalType)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.weatherCode)
        statement.bindText(6, entity.weatherLocation)
        statement.bindText(7, entity.participants)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__insertAdapterOfReceiptLinkContextEntity = object :
        EntityInsertAdapter<ReceiptLinkContextEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `receipt_link_contexts` (`id`,`eventId`,`expenseId`,`sourceFileName`,`sourceType`,`documentType`,`documentNumber`,`transactionAt`,`totalAmount`,`ownerName`,`platformName`,`itemDescription`,`meteredUsage`,`itemCount`,`extractedTagsJson`,`linkedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReceiptLinkContextEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.eventId)
        statement.bindText(3, entity.expenseId)
        statement.bindText(4, entity.sourceFileName)
        statement.bindText(5, entity.sourceType)
        statement.bindText(6, entity.documentType)
        statement.bindText(7, entity.documentNumber)
        // Nullable columns are bound with bindNull when absent. Binding a value here would store
        // it instead of NULL.
        if (entity.transactionAt == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, entity.transactionAt)
        }
        if (entity.totalAmount == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, entity.totalAmount)
        }
        statement.bindText(10, entity.ownerName)
        statement.bindText(11, entity.platformName)
        statement.bindText(12, entity.itemDescription)
        statement.bindText(13, entity.meteredUsage)
        if (entity.itemCount == null) {
          statement.bindNull(14)
        } else {
          // Int values are widened to Long for binding. Null stays SQL NULL rather than becoming
          // 0.
          statement.bindLong(14, entity.itemCount.toLong())
        }
        statement.bindText(15, entity.extractedTagsJson)
        statement.bindLong(16, entity.linkedAt)
      }
    }
    this.__insertAdapterOfMediaLinkContextEntity = object :
        EntityInsertAdapter<MediaLinkContextEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `media_link_contexts` (`id`,`eventId`,`relativePath`,`mimeType`,`capturedAt`,`latitude`,`longitude`,`altitude`,`width`,`height`,`orientation`,`make`,`model`,`isImported`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaLinkContextEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.eventId)
        statement.bindText(3, entity.relativePath)
        statement.bindText(4, entity.mimeType)
        if (entity.capturedAt == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, entity.capturedAt)
        }
        if (entity.latitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, entity.latitude)
        }
        if (entity.longitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, entity.longitude)
        }
        if (entity.altitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, entity.altitude)
        }
        if (entity.width == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, entity.width.toLong())
        }
        if (entity.height == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, entity.height.toLong())
        }
        statement.bindText(11, entity.orientation)
        statement.bindText(12, entity.make)
        statement.bindText(13, entity.model)
        // The Boolean is stored as INTEGER 1 or 0.
        val _tmp: Int = if (entity.isImported) 1 else 0
        statement.bindLong(14, _tmp.toLong())
        statement.bindLong(15, entity.createdAt)
      }
    }
    // Unlike the REPLACE adapters, this first tries a plain INSERT. If the insert fails on a
    // unique or primary-key conflict, the UPDATE below runs instead, so the existing row is
    // changed in place rather than deleted and reinserted.
    this.__upsertAdapterOfEventRecordEntity = EntityUpsertAdapter<EventRecordEntity>(object :
        EntityInsertAdapter<EventRecordEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `event_records` (`id`,`journalId`,`occurredAt`,`category`,`summary`,`detailText`,`amount`,`currencyCode`,`transactionKind`,`sourcePlatform`,`sourceChannel`,`accountName`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.journalId)
        statement.bindLong(3, entity.occurredAt)
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.detailText)
        statement.bindText(7, entity.amount)
        statement.bindText(8, entity.currencyCode)
        statement.bindText(9, entity.transactionKind)
        statement.bindText(10, entity.sourcePlatform)
        statement.bindText(11, entity.sourceChannel)
        statement.bindText(12, entity.accountName)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<EventRecordEntity>() {
      // The id appears twice: once in SET, which writes the same value back, and once in WHERE to
      // pick the row. Both come from entity.id.
      protected override fun createQuery(): String =
          "UPDATE `event_records` SET `id` = ?,`journalId` = ?,`occurredAt` = ?,`category` = ?,`summary` = ?,`detailText` = ?,`amount` = ?,`currencyCode` = ?,`transactionKind` = ?,`sourcePlatform` = ?,`sourceChannel` = ?,`accountName` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: EventRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.journalId)
        statement.bindLong(3, entity.occurredAt)
        statement.bindText(4, entity.category)
        statement.bindText(5, entity.summary)
        statement.bindText(6, entity.detailText)
        statement.bindText(7, entity.amount)
        statement.bindText(8, entity.currencyCode)
        statement.bindText(9, entity.transactionKind)
        statement.bindText(10, entity.sourcePlatform)
        statement.bindText(11, entity.sourceChannel)
        statement.bindText(12, entity.accountName)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        // The WHERE id is bound last, at position 15, after the 14 SET columns. Reordering the
        // columns requires moving this index too.
        statement.bindLong(15, entity.id)
      }
    })
  }

  public override suspend fun upsertDirectoryMetadataUnfenced(item: DirectoryMetadataEntity): Unit {
    // The arguments mark this as a write (not read-only) that runs inside a transaction. A failed
    // insert therefore leaves no partial change.
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfDirectoryMetadataEntity.insert(_connection, item)
    }
  }

  public override suspend fun upsertJournalUnfenced(item: JournalRecordEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfJournalRecordEntity.insertAndReturnId(_connection, item)
    _result
  }

  public override suspend fun upsertReceiptContextUnfenced(item: ReceiptLinkContextEntity):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReceiptLinkContextEntity.insert(_connection, item)
  }

  public override suspend fun upsertMediaContextUnfenced(item: MediaLinkContextEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaLinkContextEntity.insert(_connection, item)
  }

  /**
   * The interface's own implementation runs inside one transaction. Every statement it issues
   * commits together or rolls back together on an exception.
   */
  override suspend fun upsertDirectoryMetadata(item: DirectoryMetadataEntity): Unit = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.upsertDirectoryMetadata(item)
  }

  /**
   * The id is whatever the interface's implementation returns. The wrapper only adds the
   * transaction boundary.
   */
  override suspend fun upsertJournal(item: JournalRecordEntity): Long = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.upsertJournal(item)
  }

  /**
   * All steps of the interface's implementation run in a single transaction, so other writers see
   * either every change or none.
   */
  override suspend fun updateJournalDetails(
    journalType: String,
    journalDate: Long,
    title: String,
    participants: String,
    weatherLocation: String,
    updatedAt: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.updateJournalDetails(journalType, journalDate, title, participants, weatherLocation, updatedAt)
  }

  /**
   * The Int result is passed through unchanged from the interface's implementation, inside one
   * transaction.
   */
  override suspend fun updateJournalWeatherLocationIfBlank(
    journalType: String,
    journalDate: Long,
    weatherLocation: String,
    updatedAt: Long,
  ): Int = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.updateJournalWeatherLocationIfBlank(journalType, journalDate, weatherLocation,
        updatedAt)
  }

  public companion object {
    /**
     * Empty: this DAO's bindings need no type converters supplied from outside.
     */
    public val requiredConverters: List<KClass<*>>
      get() = emptyList()
  }
}
