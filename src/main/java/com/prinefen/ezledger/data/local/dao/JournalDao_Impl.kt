/*
 * Implements JournalDao on top of a RoomDatabase by preparing, binding and stepping SQLite
 * statements directly. It covers journal records, events, directory metadata, and the receipt and
 * media link contexts that tie files to projects, customers, events and journals. Writes go
 * through entity adapters or single UPDATE/DELETE statements run on a writer connection inside a
 * transaction, and each Unfenced write has a counterpart without that suffix that runs
 * JournalDao's default body inside performInTransactionSuspending. Reads borrow a read-only
 * connection through performSuspending, while Flow-returning methods come from createFlow and
 * rerun their query whenever one of their listed tables changes. The largest queries build
 * JournalSourceRow values from media, receipt, analysis and context tables, sharing one
 * effective-date rule and two row mappers: one looks columns up by name, the other relies on fixed
 * positions.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.core.model.DocumentType
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.core.model.ImageCategory
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.core.model.ReviewState
import com.prinefen.ezledger.data.local.JournalSourceRow
import com.prinefen.ezledger.data.local.RoomConverters
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Every query method builds its SQL string per call and prepares it on the borrowed connection.
 * Only the entity adapters and the converter are created once, in init, and they are kept
 * unchanged for the life of the instance.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
internal class JournalDao_Impl(
  __db: RoomDatabase,
) : JournalDao {
  /**
   * Supplies the connections, the transactions and the table-change tracking that every method and
   * Flow in this class relies on.
   */
  private val __db: RoomDatabase

  /**
   * Converts the stored text of kind, imageCategory, reviewState, documentType and duplicateState
   * into MediaKind, ImageCategory, ReviewState, DocumentType and DuplicateState while source rows
   * are mapped. The nullable ones are only handed to it when their column is not NULL, so it never
   * sees a null string.
   */
  private val __roomConverters: RoomConverters = RoomConverters()

  /**
   * Writes directory_metadata with INSERT OR REPLACE. When a key collides, SQLite deletes the old
   * row and inserts the new one, so every column takes the entity's value and nothing from the old
   * row survives, not even createdAt.
   */
  private val __insertAdapterOfDirectoryMetadataEntity: EntityInsertAdapter<DirectoryMetadataEntity>

  /**
   * Same replace behaviour for journal_record. upsertJournalUnfenced reaches it through
   * insertAndReturnId so it can report the row id of the journal it wrote.
   */
  private val __insertAdapterOfJournalRecordEntity: EntityInsertAdapter<JournalRecordEntity>

  /**
   * Replace adapter for receipt_link_context. A write whose key collides swaps the whole row, so a
   * link the new entity leaves null becomes NULL in the table rather than keeping the old value.
   */
  private val __insertAdapterOfReceiptLinkContextEntity: EntityInsertAdapter<ReceiptLinkContextEntity>

  /**
   * Replace adapter for media_link_context, with the same whole-row behaviour as the receipt
   * adapter, including sourceReceiptId and relationType.
   */
  private val __insertAdapterOfMediaLinkContextEntity: EntityInsertAdapter<MediaLinkContextEntity>

  /**
   * Pairs one insert adapter with one update adapter for event_record. upsertEventUnfenced is the
   * only member here that uses it.
   */
  private val __upsertAdapterOfEventRecordEntity: EntityUpsertAdapter<EventRecordEntity>
  init {
    // Assigned first in init. The adapters built below take a connection on each call and do not
    // read this field.
    this.__db = __db
    // The adapters write the columns createOpenDelegate creates, in entity field order.
    this.__insertAdapterOfDirectoryMetadataEntity = object : EntityInsertAdapter<DirectoryMetadataEntity>() {
      // The eight placeholders line up with binds 1 to 8 below. optionId is bound as is, with no
      // nullif wrapper, so an optionId of 0 is stored as the key 0 rather than getting a key
      // assigned.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `directory_metadata` (`optionId`,`optionType`,`recordUid`,`startDate`,`endDate`,`advisor`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?)"

      // Binding is purely positional. Swapping two statements here, or two column names in
      // createQuery, would store values in the wrong columns without any error, because
      // neighbouring columns often share a type, such as the Long timestamps or the text fields.
      protected override fun bind(statement: SQLiteStatement, entity: DirectoryMetadataEntity) {
        statement.bindLong(1, entity.optionId)
        statement.bindText(2, entity.optionType)
        statement.bindText(3, entity.recordUid)
        statement.bindLong(4, entity.startDate)
        statement.bindLong(5, entity.endDate)
        statement.bindText(6, entity.advisor)
        statement.bindLong(7, entity.createdAt)
        statement.bindLong(8, entity.updatedAt)
      }
    }
    this.__insertAdapterOfJournalRecordEntity = object : EntityInsertAdapter<JournalRecordEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL so SQLite picks the key when id is the table's
      // integer key. An entity with id 0 becomes a new row whose rowid insertAndReturnId reports.
      // An entity with id 42 replaces row 42 and reports 42.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `journal_record` (`id`,`journalUid`,`journalType`,`journalDate`,`title`,`participants`,`weatherLocation`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: JournalRecordEntity) {
        // Position 1 feeds nullif, which makes this the only bind in the adapter whose value the
        // SQL may rewrite before storing.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.journalUid)
        statement.bindText(3, entity.journalType)
        statement.bindLong(4, entity.journalDate)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.participants)
        statement.bindText(7, entity.weatherLocation)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }
    this.__insertAdapterOfReceiptLinkContextEntity = object : EntityInsertAdapter<ReceiptLinkContextEntity>() {
      // Ten columns, bound 1 to 10 below. receiptId is bound directly, and the four link ids that
      // follow it may be NULL.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `receipt_link_context` (`receiptId`,`projectId`,`customerId`,`eventId`,`journalId`,`activityContent`,`journalType`,`confirmedDate`,`source`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ReceiptLinkContextEntity) {
        statement.bindLong(1, entity.receiptId)
        // A null link is bound as SQL NULL rather than 0. That keeps "no project" distinct from a
        // real id, and it is what the isNull checks in the readers and the IS NOT NULL filters in
        // deleteOrphanGeneratedEventsUnfenced rely on.
        val _tmpProjectId: Long? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpProjectId)
        }
        val _tmpCustomerId: Long? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpCustomerId)
        }
        val _tmpEventId: Long? = entity.eventId
        if (_tmpEventId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpEventId)
        }
        val _tmpJournalId: Long? = entity.journalId
        if (_tmpJournalId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpJournalId)
        }
        // From position 6 on, every field is bound directly without a null branch.
        statement.bindText(6, entity.activityContent)
        statement.bindText(7, entity.journalType)
        statement.bindLong(8, entity.confirmedDate)
        statement.bindText(9, entity.source)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.__insertAdapterOfMediaLinkContextEntity = object : EntityInsertAdapter<MediaLinkContextEntity>() {
      // Twelve columns. Because sourceReceiptId sits at position 2, every later link and text
      // field is one position further along than in the receipt adapter, so the two bind blocks
      // cannot be copied into each other unchanged.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `media_link_context` (`mediaId`,`sourceReceiptId`,`projectId`,`customerId`,`eventId`,`journalId`,`activityContent`,`journalType`,`confirmedDate`,`relationType`,`source`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: MediaLinkContextEntity) {
        statement.bindLong(1, entity.mediaId)
        // sourceReceiptId is the value mediaIdsForSourceReceipt filters on, and
        // repairUnrecognizedDocumentActivitiesUnfenced only touches rows where it is NULL. Binding
        // NULL here is therefore what keeps a media context within reach of that repair.
        val _tmpSourceReceiptId: Long? = entity.sourceReceiptId
        if (_tmpSourceReceiptId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpSourceReceiptId)
        }
        val _tmpProjectId: Long? = entity.projectId
        if (_tmpProjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpProjectId)
        }
        val _tmpCustomerId: Long? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpCustomerId)
        }
        val _tmpEventId: Long? = entity.eventId
        if (_tmpEventId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpEventId)
        }
        val _tmpJournalId: Long? = entity.journalId
        if (_tmpJournalId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpJournalId)
        }
        // The remaining fields, including relationType at position 10, are bound without null
        // checks.
        statement.bindText(7, entity.activityContent)
        statement.bindText(8, entity.journalType)
        statement.bindLong(9, entity.confirmedDate)
        statement.bindText(10, entity.relationType)
        statement.bindText(11, entity.source)
        statement.bindLong(12, entity.updatedAt)
      }
    }
    // A plain INSERT first; on a key conflict the UPDATE changes the existing row in place.
    this.__upsertAdapterOfEventRecordEntity = EntityUpsertAdapter<EventRecordEntity>(object : EntityInsertAdapter<EventRecordEntity>() {
      // A plain INSERT with no OR REPLACE, so a colliding key raises a constraint error instead of
      // deleting the old row. That error is the signal the upsert adapter waits for before it
      // tries the UPDATE. The query has nineteen columns and wraps the id in nullif, as the
      // journal adapter does.
      protected override fun createQuery(): String = "INSERT INTO `event_record` (`id`,`eventUid`,`activityContent`,`eventDate`,`confirmedDate`,`location`,`latitude`,`longitude`,`source`,`createdAt`,`updatedAt`,`eventAt`,`eventLocalDate`,`eventTimeSource`,`geoCity`,`geoAddress`,`ocrAddress`,`locationSource`,`locationSemantic`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: EventRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventUid)
        statement.bindText(3, entity.activityContent)
        statement.bindLong(4, entity.eventDate)
        statement.bindLong(5, entity.confirmedDate)
        statement.bindText(6, entity.location)
        // Latitude and longitude are the only nullable event fields. A missing coordinate is
        // stored as NULL, not 0.0, so it cannot be mistaken for a real point on the equator or the
        // prime meridian.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude.toDouble())
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude.toDouble())
        }
        // Positions 9 to 19 hold the remaining texts and timestamps in the same order as the
        // UPDATE below. When a column is added, both bind blocks and both column lists have to
        // change together.
        statement.bindText(9, entity.source)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        statement.bindLong(12, entity.eventAt)
        statement.bindText(13, entity.eventLocalDate)
        statement.bindText(14, entity.eventTimeSource)
        statement.bindText(15, entity.geoCity)
        statement.bindText(16, entity.geoAddress)
        statement.bindText(17, entity.ocrAddress)
        statement.bindText(18, entity.locationSource)
        statement.bindText(19, entity.locationSemantic)
      }
    }, object : EntityDeleteOrUpdateAdapter<EventRecordEntity>() {
      // Every column is rewritten, id included, and the row is chosen by the entity's id at
      // position 20. Both id values come from the same entity, so this path does not move a row to
      // a different id.
      protected override fun createQuery(): String = "UPDATE `event_record` SET `id` = ?,`eventUid` = ?,`activityContent` = ?,`eventDate` = ?,`confirmedDate` = ?,`location` = ?,`latitude` = ?,`longitude` = ?,`source` = ?,`createdAt` = ?,`updatedAt` = ?,`eventAt` = ?,`eventLocalDate` = ?,`eventTimeSource` = ?,`geoCity` = ?,`geoAddress` = ?,`ocrAddress` = ?,`locationSource` = ?,`locationSemantic` = ? WHERE `id` = ?"

      // Matches the insert binding for positions 1 to 19, except that the id at position 1 is
      // bound directly here, without nullif.
      protected override fun bind(statement: SQLiteStatement, entity: EventRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventUid)
        statement.bindText(3, entity.activityContent)
        statement.bindLong(4, entity.eventDate)
        statement.bindLong(5, entity.confirmedDate)
        statement.bindText(6, entity.location)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLatitude.toDouble())
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(8)
        } else {
          statement.bindDouble(8, _tmpLongitude.toDouble())
        }
        statement.bindText(9, entity.source)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        statement.bindLong(12, entity.eventAt)
        statement.bindText(13, entity.eventLocalDate)
        statement.bindText(14, entity.eventTimeSource)
        statement.bindText(15, entity.geoCity)
        statement.bindText(16, entity.geoAddress)
        statement.bindText(17, entity.ocrAddress)
        statement.bindText(18, entity.locationSource)
        statement.bindText(19, entity.locationSemantic)
        // The WHERE id has to stay the last bind so it lines up with the trailing placeholder.
        statement.bindLong(20, entity.id)
      }
    })
  }

  /**
   * performSuspending with isReadOnly false and inTransaction true runs the one INSERT OR REPLACE
   * on a writer connection inside its own transaction. The Unit result discards the rowid.
   */
  public override suspend fun upsertDirectoryMetadataUnfenced(item: DirectoryMetadataEntity): Unit {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfDirectoryMetadataEntity.insert(_connection, item)
    }
  }

  /**
   * Returns the rowid insertAndReturnId reports for the journal just written. With id 0 that is
   * the newly assigned key; otherwise it is the id that was passed.
   */
  public override suspend fun upsertJournalUnfenced(item: JournalRecordEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfJournalRecordEntity.insertAndReturnId(_connection, item)
    _result
  }

  /**
   * Writes one receipt context in its own write transaction. Nothing here checks that the
   * referenced receipt, options, event or journal exist; the ExistsForContext queries further down
   * answer those questions separately.
   */
  public override suspend fun upsertReceiptContextUnfenced(item: ReceiptLinkContextEntity):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfReceiptLinkContextEntity.insert(_connection, item)
  }

  /**
   * Writes one media context the same way. A colliding key replaces the whole row, including
   * relationType and sourceReceiptId.
   */
  public override suspend fun upsertMediaContextUnfenced(item: MediaLinkContextEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMediaLinkContextEntity.insert(_connection, item)
  }

  /**
   * super@JournalDao_Impl selects JournalDao's default body. A plain call to
   * upsertDirectoryMetadata here would dispatch back to this override and recurse without end. The
   * transaction commits when that body returns and rolls back if it throws.
   */
  override suspend fun upsertDirectoryMetadata(item: DirectoryMetadataEntity): Unit = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.upsertDirectoryMetadata(item)
  }

  /**
   * performInTransactionSuspending returns whatever its block returns, so the Long from the
   * default upsertJournal body reaches the caller unchanged, and only after the commit.
   */
  override suspend fun upsertJournal(item: JournalRecordEntity): Long = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.upsertJournal(item)
  }

  /**
   * The six arguments are forwarded in declaration order. Swapping two String parameters on the
   * way, such as title and participants, would still compile and would store each value in the
   * other's field.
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
   * Returns the Int from the default updateJournalWeatherLocationIfBlank body unchanged, wrapped
   * in the same transaction as the members around it.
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



    /**
     * Wraps the default updateJournalWeatherLocation body, and its Int comes back from the
     * transaction block as is.
     */
    public override suspend fun updateJournalWeatherLocation(
        journalType: String,
        journalDate: Long,
        weatherLocation: String,
        updatedAt: Long
    ): Int = performInTransactionSuspending(__db) {
        super@JournalDao_Impl.updateJournalWeatherLocation(journalType, journalDate, weatherLocation, updatedAt)
    }

    /**
     * The single timestamp is forwarded untouched. Whatever count the default body returns is
     * computed inside the transaction and handed back after commit.
     */
    public override suspend fun clearAutoScreenshotLocations(now: Long): Int =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.clearAutoScreenshotLocations(now)
        }

    /**
     * Event upserts go through the transaction wrapper too, so the Long from the default body is
     * handed back only after the transaction has committed.
     */
    public override suspend fun upsertEvent(item: EventRecordEntity): Long =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.upsertEvent(item)
        }

    /**
     * Written as a block body with no expression result, so whatever the transaction block
     * produces is dropped and the function returns Unit.
     */
    public override suspend fun upsertReceiptContext(item: ReceiptLinkContextEntity) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.upsertReceiptContext(item)
        }
    }

    /**
     * Same shape as upsertReceiptContext. An exception inside the default body undoes any partial
     * writes before it reaches the caller.
     */
    public override suspend fun upsertMediaContext(item: MediaLinkContextEntity) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.upsertMediaContext(item)
        }
    }

    /**
     * If the default deleteMediaContext body throws, the rows it removed in this transaction are
     * restored by the rollback before the exception propagates.
     */
    public override suspend fun deleteMediaContext(mediaId: Long) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.deleteMediaContext(mediaId)
        }
    }

    /**
     * archiveLabel and now are forwarded to the default body. The Int it yields is returned after
     * the transaction commits.
     */
    public override suspend fun repairUnrecognizedDocumentActivities(archiveLabel: String, now: Long): Int =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.repairUnrecognizedDocumentActivities(archiveLabel, now)
        }

    /**
     * Takes no arguments; the default body decides what to delete, and its Int result is returned
     * once the transaction commits.
     */
    public override suspend fun deleteOrphanGeneratedEvents(): Int =
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.deleteOrphanGeneratedEvents()
        }

    /**
     * The replace and clear members for receipts and media each open their own transaction. Moving
     * a project on receipts and then on media is two separate commits unless the caller is already
     * inside a transaction.
     */
    public override suspend fun replaceReceiptProjectId(oldId: Long, newId: Long, now: Long) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.replaceReceiptProjectId(oldId, newId, now)
        }
    }

    public override suspend fun replaceMediaProjectId(oldId: Long, newId: Long, now: Long) {
        performInTransactionSuspending(__db) {
            super@JournalDao_Impl.replaceMediaProjectId(oldId, newId, now)
        }
    }


  // The transactional members run the interface's default implementation inside a transaction.
  public override suspend fun replaceReceiptCustomerId(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    // Forwards oldId, newId and now in that order to the default receipt customer replacement.
    super@JournalDao_Impl.replaceReceiptCustomerId(oldId, newId, now)
  }

  public override suspend fun replaceMediaCustomerId(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@JournalDao_Impl.replaceMediaCustomerId(oldId, newId, now)
  }

  /**
   * Forwards the option id and timestamp to the default body that clears receipt project links.
   */
  public override suspend fun clearReceiptProjectId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearReceiptProjectId(id, now)
  }

  public override suspend fun clearMediaProjectId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearMediaProjectId(id, now)
  }

  public override suspend fun clearReceiptCustomerId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearReceiptCustomerId(id, now)
  }

  public override suspend fun clearMediaCustomerId(id: Long, now: Long): Unit =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.clearMediaCustomerId(id, now)
  }

  /**
   * Returns the Int from the default sanitizeScreenshotEvents body. The Unfenced counterpart
   * reports how many event rows its single UPDATE changed.
   */
  public override suspend fun sanitizeScreenshotEvents(mediaId: Long, now: Long): Int =
      performInTransactionSuspending(__db) {
    super@JournalDao_Impl.sanitizeScreenshotEvents(mediaId, now)
  }

  /**
   * Runs the event upsert on a writer connection inside a transaction. Unlike the journal path, a
   * colliding event row is updated rather than deleted and reinserted, so the row itself stays and
   * only its columns change.
   */
  public override suspend fun upsertEventUnfenced(item: EventRecordEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfEventRecordEntity.upsertAndReturnId(_connection, item)
  }

  /**
   * Answers whether a lease on a queued task is still held: the row must exist with this id and
   * token, be RUNNING and have leaseUntil later than now. queue selects the table, 'processing'
   * for processing_task and 'media_change' for media_change_queue. Any other queue name falls
   * through to ELSE 0 and yields false. It runs read-only outside a transaction.
   */
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The CASE has two branches with four placeholders each, so the same four values are bound
    // twice, at 1 to 4 and again at 5 to 8. Example: queue 'media_change', taskId 7, token "abc",
    // now 1000 checks media_change_queue row 7 for token "abc", state RUNNING and leaseUntil above
    // 1000. A leaseUntil of exactly 1000 already counts as expired.
    val _sql: String =
        "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // _argIndex is only the running bind position; each bind below uses the value it was last
      // set to.
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, queue)
        _argIndex = 2
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 3
        _stmt.bindText(_argIndex, token)
        _argIndex = 4
        _stmt.bindLong(_argIndex, now)
        _argIndex = 5
        // Start of the second copy, which feeds the media_change branch.
        _stmt.bindText(_argIndex, queue)
        _argIndex = 6
        _stmt.bindLong(_argIndex, taskId)
        _argIndex = 7
        _stmt.bindText(_argIndex, token)
        _argIndex = 8
        _stmt.bindLong(_argIndex, now)
        val _result: Boolean
        // The SELECT produces one row in every case, holding 0 or 1. Any nonzero value becomes
        // true, and the false fallback only applies if step returns no row at all.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        // Closed in finally so that an exception from a bind or from step still releases the
        // prepared statement.
        _stmt.close()
      }
    }
  }

  /**
   * Emits every row of one optionType, newest startDate first and, for equal start dates, newest
   * createdAt first. createFlow reruns the query each time directory_metadata changes, so edits
   * appear without a new subscription.
   */
  public override fun observeDirectoryMetadata(type: String): Flow<List<DirectoryMetadataEntity>> {
    val _sql: String =
        "SELECT * FROM directory_metadata WHERE optionType = ? ORDER BY startDate DESC, createdAt DESC"
    // inTransaction is false and only directory_metadata is watched, so writes to any other table
    // do not cause a new emission here.
    return createFlow(__db, false, arrayOf("directory_metadata")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, type)
        // Columns are resolved by name once per run, before stepping. If SELECT * stopped
        // returning one of them, getColumnIndexOrThrow would fail on the first run instead of
        // reading the wrong column.
        val _columnIndexOfOptionId: Int = getColumnIndexOrThrow(_stmt, "optionId")
        val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
        val _columnIndexOfRecordUid: Int = getColumnIndexOrThrow(_stmt, "recordUid")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfAdvisor: Int = getColumnIndexOrThrow(_stmt, "advisor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MutableList<DirectoryMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: DirectoryMetadataEntity
          val _tmpOptionId: Long
          _tmpOptionId = _stmt.getLong(_columnIndexOfOptionId)
          val _tmpOptionType: String
          _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
          val _tmpRecordUid: String
          _tmpRecordUid = _stmt.getText(_columnIndexOfRecordUid)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpEndDate: Long
          _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          val _tmpAdvisor: String
          _tmpAdvisor = _stmt.getText(_columnIndexOfAdvisor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Constructor arguments follow the order the insert adapter binds them, optionId through
          // updatedAt.
          _item =
              DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        // An optionType with no rows yields an empty list, not null.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads one row by optionId and returns null when there is none; LIMIT 1 stops after the first
   * match.
   */
  public override suspend fun getDirectoryMetadata(optionId: Long): DirectoryMetadataEntity? {
    val _sql: String = "SELECT * FROM directory_metadata WHERE optionId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, optionId)
        // Same name lookups as in observeDirectoryMetadata, done before the single step.
        val _columnIndexOfOptionId: Int = getColumnIndexOrThrow(_stmt, "optionId")
        val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
        val _columnIndexOfRecordUid: Int = getColumnIndexOrThrow(_stmt, "recordUid")
        val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
        val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
        val _columnIndexOfAdvisor: Int = getColumnIndexOrThrow(_stmt, "advisor")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: DirectoryMetadataEntity?
        if (_stmt.step()) {
          val _tmpOptionId: Long
          _tmpOptionId = _stmt.getLong(_columnIndexOfOptionId)
          val _tmpOptionType: String
          _tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
          val _tmpRecordUid: String
          _tmpRecordUid = _stmt.getText(_columnIndexOfRecordUid)
          val _tmpStartDate: Long
          _tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
          val _tmpEndDate: Long
          _tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
          val _tmpAdvisor: String
          _tmpAdvisor = _stmt.getText(_columnIndexOfAdvisor)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

	// Reads the first row of a directory metadata query bound to optionId, or null if there is none.
	private fun readDirectoryMetadata(_sql: String, optionId: Long, _connection: SQLiteConnection):
			DirectoryMetadataEntity? {
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			_stmt.bindLong(_argIndex, optionId)
			val _columnIndexOfOptionId: Int = getColumnIndexOrThrow(_stmt, "optionId")
			val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
			val _columnIndexOfRecordUid: Int = getColumnIndexOrThrow(_stmt, "recordUid")
			val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
			val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
			val _columnIndexOfAdvisor: Int = getColumnIndexOrThrow(_stmt, "advisor")
			val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
			val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
			val _result: DirectoryMetadataEntity?
			if (_stmt.step()) {
				val _tmpOptionId: Long
				_tmpOptionId = _stmt.getLong(_columnIndexOfOptionId)
				val _tmpOptionType: String
				_tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
				val _tmpRecordUid: String
				_tmpRecordUid = _stmt.getText(_columnIndexOfRecordUid)
				val _tmpStartDate: Long
				_tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
				val _tmpEndDate: Long
				_tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
				val _tmpAdvisor: String
				_tmpAdvisor = _stmt.getText(_columnIndexOfAdvisor)
				val _tmpCreatedAt: Long
				_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
				val _tmpUpdatedAt: Long
				_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
				_result =
					DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
			} else {
				_result = null
			}
			return _result
		} finally {
			_stmt.close()
		}
	}

	/**
	 * A one-shot read with the same optionType filter as observeDirectoryMetadata, but without
	 * ORDER BY. Rows come back in whatever order SQLite scans them, so a caller that needs an
	 * order has to sort.
	 */
	override suspend fun getDirectoryMetadataByType(type: String): List<DirectoryMetadataEntity> {
		val _sql: String = "SELECT * FROM directory_metadata WHERE optionType = ?"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, type)
				val _columnIndexOfOptionId: Int = getColumnIndexOrThrow(_stmt, "optionId")
				val _columnIndexOfOptionType: Int = getColumnIndexOrThrow(_stmt, "optionType")
				val _columnIndexOfRecordUid: Int = getColumnIndexOrThrow(_stmt, "recordUid")
				val _columnIndexOfStartDate: Int = getColumnIndexOrThrow(_stmt, "startDate")
				val _columnIndexOfEndDate: Int = getColumnIndexOrThrow(_stmt, "endDate")
				val _columnIndexOfAdvisor: Int = getColumnIndexOrThrow(_stmt, "advisor")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _result: MutableList<DirectoryMetadataEntity> = mutableListOf()
				// Each step yields one row, mapped the same way as in the other directory metadata
				// readers.
				while (_stmt.step()) {
					val _item: DirectoryMetadataEntity
					val _tmpOptionId: Long
					_tmpOptionId = _stmt.getLong(_columnIndexOfOptionId)
					val _tmpOptionType: String
					_tmpOptionType = _stmt.getText(_columnIndexOfOptionType)
					val _tmpRecordUid: String
					_tmpRecordUid = _stmt.getText(_columnIndexOfRecordUid)
					val _tmpStartDate: Long
					_tmpStartDate = _stmt.getLong(_columnIndexOfStartDate)
					val _tmpEndDate: Long
					_tmpEndDate = _stmt.getLong(_columnIndexOfEndDate)
					val _tmpAdvisor: String
					_tmpAdvisor = _stmt.getText(_columnIndexOfAdvisor)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					_item =
						DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
					_result.add(_item)
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	/**
	 * A journal is found by journalType plus journalDate. If more than one row matched, LIMIT 1
	 * without ORDER BY would return an unspecified one of them.
	 */
	override suspend fun getJournal(journalType: String, journalDate: Long): JournalRecordEntity? {
		val _sql: String = "SELECT * FROM journal_record WHERE journalType = ? AND journalDate = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				// The type binds to position 1 and the date to position 2, the order they appear
				// in the WHERE clause.
				_stmt.bindText(_argIndex, journalType)
				_argIndex = 2
				_stmt.bindLong(_argIndex, journalDate)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfJournalUid: Int = getColumnIndexOrThrow(_stmt, "journalUid")
				val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
				val _columnIndexOfJournalDate: Int = getColumnIndexOrThrow(_stmt, "journalDate")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
				val _columnIndexOfWeatherLocation: Int = getColumnIndexOrThrow(_stmt, "weatherLocation")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _result: JournalRecordEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpJournalUid: String
					_tmpJournalUid = _stmt.getText(_columnIndexOfJournalUid)
					val _tmpJournalType: String
					_tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
					val _tmpJournalDate: Long
					_tmpJournalDate = _stmt.getLong(_columnIndexOfJournalDate)
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpParticipants: String
					_tmpParticipants = _stmt.getText(_columnIndexOfParticipants)
					val _tmpWeatherLocation: String
					_tmpWeatherLocation = _stmt.getText(_columnIndexOfWeatherLocation)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					_result =
						JournalRecordEntity(_tmpId,_tmpJournalUid,_tmpJournalType,_tmpJournalDate,_tmpTitle,_tmpParticipants,_tmpWeatherLocation,_tmpCreatedAt,_tmpUpdatedAt)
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
	 * Same lookup as getJournal, delivered as a Flow. It emits null while no journal exists for
	 * that type and date, then the row once it is written. Any write to journal_record, even to
	 * another journal, triggers a fresh query.
	 */
	public override fun observeJournal(journalType: String, journalDate: Long):
			Flow<JournalRecordEntity?> {
		val _sql: String = "SELECT * FROM journal_record WHERE journalType = ? AND journalDate = ? LIMIT 1"
		return createFlow(__db, false, arrayOf("journal_record")) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, journalType)
				_argIndex = 2
				_stmt.bindLong(_argIndex, journalDate)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfJournalUid: Int = getColumnIndexOrThrow(_stmt, "journalUid")
				val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
				val _columnIndexOfJournalDate: Int = getColumnIndexOrThrow(_stmt, "journalDate")
				val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
				val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
				val _columnIndexOfWeatherLocation: Int = getColumnIndexOrThrow(_stmt, "weatherLocation")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _result: JournalRecordEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpJournalUid: String
					_tmpJournalUid = _stmt.getText(_columnIndexOfJournalUid)
					val _tmpJournalType: String
					_tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
					val _tmpJournalDate: Long
					_tmpJournalDate = _stmt.getLong(_columnIndexOfJournalDate)
					val _tmpTitle: String
					_tmpTitle = _stmt.getText(_columnIndexOfTitle)
					val _tmpParticipants: String
					_tmpParticipants = _stmt.getText(_columnIndexOfParticipants)
					val _tmpWeatherLocation: String
					_tmpWeatherLocation = _stmt.getText(_columnIndexOfWeatherLocation)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					_result =
						JournalRecordEntity(_tmpId,_tmpJournalUid,_tmpJournalType,_tmpJournalDate,_tmpTitle,_tmpParticipants,_tmpWeatherLocation,_tmpCreatedAt,_tmpUpdatedAt)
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
	 * Finds an event by eventUid and maps all nineteen columns. Only latitude and longitude are
	 * checked for NULL before they are read.
	 */
	override suspend fun getEventByUid(eventUid: String): EventRecordEntity? {
		val _sql: String = "SELECT * FROM event_record WHERE eventUid = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, eventUid)
				val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
				val _columnIndexOfEventUid: Int = getColumnIndexOrThrow(_stmt, "eventUid")
				val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
				val _columnIndexOfEventDate: Int = getColumnIndexOrThrow(_stmt, "eventDate")
				val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
				val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
				val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
				val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
				val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
				val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
				val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
				val _columnIndexOfEventAt: Int = getColumnIndexOrThrow(_stmt, "eventAt")
				val _columnIndexOfEventLocalDate: Int = getColumnIndexOrThrow(_stmt, "eventLocalDate")
				val _columnIndexOfEventTimeSource: Int = getColumnIndexOrThrow(_stmt, "eventTimeSource")
				val _columnIndexOfGeoCity: Int = getColumnIndexOrThrow(_stmt, "geoCity")
				val _columnIndexOfGeoAddress: Int = getColumnIndexOrThrow(_stmt, "geoAddress")
				val _columnIndexOfOcrAddress: Int = getColumnIndexOrThrow(_stmt, "ocrAddress")
				val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
				val _columnIndexOfLocationSemantic: Int = getColumnIndexOrThrow(_stmt, "locationSemantic")
				val _result: EventRecordEntity?
				if (_stmt.step()) {
					val _tmpId: Long
					_tmpId = _stmt.getLong(_columnIndexOfId)
					val _tmpEventUid: String
					_tmpEventUid = _stmt.getText(_columnIndexOfEventUid)
					val _tmpActivityContent: String
					_tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
					val _tmpEventDate: Long
					_tmpEventDate = _stmt.getLong(_columnIndexOfEventDate)
					val _tmpConfirmedDate: Long
					_tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
					val _tmpLocation: String
					_tmpLocation = _stmt.getText(_columnIndexOfLocation)
					// isNull comes first because reading a NULL column with getDouble gives 0.0,
					// which would turn a missing coordinate into a real one.
					val _tmpLatitude: Double?
					if (_stmt.isNull(_columnIndexOfLatitude)) {
						_tmpLatitude = null
					} else {
						_tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
					}
					val _tmpLongitude: Double?
					if (_stmt.isNull(_columnIndexOfLongitude)) {
						_tmpLongitude = null
					} else {
						_tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
					}
					val _tmpSource: String
					_tmpSource = _stmt.getText(_columnIndexOfSource)
					val _tmpCreatedAt: Long
					_tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
					val _tmpUpdatedAt: Long
					_tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
					val _tmpEventAt: Long
					_tmpEventAt = _stmt.getLong(_columnIndexOfEventAt)
					val _tmpEventLocalDate: String
					_tmpEventLocalDate = _stmt.getText(_columnIndexOfEventLocalDate)
					val _tmpEventTimeSource: String
					_tmpEventTimeSource = _stmt.getText(_columnIndexOfEventTimeSource)
					val _tmpGeoCity: String
					_tmpGeoCity = _stmt.getText(_columnIndexOfGeoCity)
					val _tmpGeoAddress: String
					_tmpGeoAddress = _stmt.getText(_columnIndexOfGeoAddress)
					val _tmpOcrAddress: String
					_tmpOcrAddress = _stmt.getText(_columnIndexOfOcrAddress)
					val _tmpLocationSource: String
					_tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
					val _tmpLocationSemantic: String
					_tmpLocationSemantic = _stmt.getText(_columnIndexOfLocationSemantic)
					// Argument order mirrors the insert adapter's bind order, from id first to
					// locationSemantic last.
					_result =
						EventRecordEntity(_tmpId,_tmpEventUid,_tmpActivityContent,_tmpEventDate,_tmpConfirmedDate,_tmpLocation,_tmpLatitude,_tmpLongitude,_tmpSource,_tmpCreatedAt,_tmpUpdatedAt,_tmpEventAt,_tmpEventLocalDate,_tmpEventTimeSource,_tmpGeoCity,_tmpGeoAddress,_tmpOcrAddress,_tmpLocationSource,_tmpLocationSemantic)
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
	 * EXISTS yields exactly one row holding 0 or 1, so this is true only when a receipt with that
	 * id is present. It reads the receipt table, which this class does not write.
	 */
	override suspend fun receiptExistsForContext(receiptId: Long): Boolean {
		val _sql: String = "SELECT EXISTS(SELECT 1 FROM receipt WHERE id = ?)"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, receiptId)
				val _result: Boolean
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
	 * Checks custom_option, the table that also supplies project and customer names in the
	 * source-row queries. It returns true for any row with that id, whatever its optionType.
	 */
	override suspend fun customOptionExistsForContext(optionId: Long): Boolean {
		val _sql: String = "SELECT EXISTS(SELECT 1 FROM custom_option WHERE id = ?)"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, optionId)
				val _result: Boolean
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
	 * Looks in event_record by rowid, not by eventUid; getEventByUid covers the text key.
	 */
	override suspend fun eventExistsForContext(eventId: Long): Boolean {
		val _sql: String = "SELECT EXISTS(SELECT 1 FROM event_record WHERE id = ?)"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, eventId)
				val _result: Boolean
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
	 * Checks journal_record by id, the key that the link contexts store in journalId.
	 */
	override suspend fun journalExistsForContext(journalId: Long): Boolean {
		val _sql: String = "SELECT EXISTS(SELECT 1 FROM journal_record WHERE id = ?)"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, journalId)
				val _result: Boolean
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
   * Returns the receipt's context, or null. The four link ids come back null when stored as NULL,
   * mirroring how the insert adapter binds them.
   */
  override suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity? {
    val _sql: String = "SELECT * FROM receipt_link_context WHERE receiptId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
        val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ReceiptLinkContextEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          // Each nullable link is checked with isNull first. getLong on NULL would give 0 and make
          // an unlinked receipt look linked to id 0.
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpJournalId: Long?
          if (_stmt.isNull(_columnIndexOfJournalId)) {
            _tmpJournalId = null
          } else {
            _tmpJournalId = _stmt.getLong(_columnIndexOfJournalId)
          }
          val _tmpActivityContent: String
          _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpConfirmedDate: Long
          _tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ReceiptLinkContextEntity(_tmpReceiptId,_tmpProjectId,_tmpCustomerId,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpConfirmedDate,_tmpSource,_tmpUpdatedAt)
        } else {
          _result = null
        }
        // The labelled return hands this value back as the result of the performSuspending block.
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow version of getReceiptContext. It emits null until a context exists for receiptId and
   * reruns after any write to receipt_link_context.
   */
  override fun observeReceiptContext(receiptId: Long): Flow<ReceiptLinkContextEntity?> {
    val _sql: String = "SELECT * FROM receipt_link_context WHERE receiptId = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("receipt_link_context")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
        val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: ReceiptLinkContextEntity?
        if (_stmt.step()) {
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpJournalId: Long?
          if (_stmt.isNull(_columnIndexOfJournalId)) {
            _tmpJournalId = null
          } else {
            _tmpJournalId = _stmt.getLong(_columnIndexOfJournalId)
          }
          val _tmpActivityContent: String
          _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpConfirmedDate: Long
          _tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = ReceiptLinkContextEntity(_tmpReceiptId,_tmpProjectId,_tmpCustomerId,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpConfirmedDate,_tmpSource,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@createFlow _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Picks receipts whose context and event were both set automatically: neither source is USER,
   * the event source differs from repairSource, and the event time did not come from
   * SCREENSHOT_FILE_DATE. The inner JOIN drops contexts with no event or a dangling eventId. If a
   * repair writes repairSource into the event source, that receipt drops out of later batches.
   * Ordering is oldest context update first, with receiptId breaking ties, so successive batches
   * walk the backlog in a stable order.
   */
  override suspend fun autoReceiptContextIdsForLocationRepair(repairSource: String, limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT rc.receiptId
        |        FROM receipt_link_context rc
        |        JOIN event_record ev ON ev.id = rc.eventId
        |        WHERE rc.source != 'USER' AND ev.source != 'USER' AND ev.source != ?
        |          AND ev.eventTimeSource <> 'SCREENSHOT_FILE_DATE'
        |        ORDER BY rc.updatedAt ASC, rc.receiptId ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // repairSource binds to the single ev.source != ? test and limit to LIMIT, in that order.
        // An event whose source is NULL fails the != test and is skipped.
        _stmt.bindText(_argIndex, repairSource)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no upper bound, so passing -1 returns every matching
        // receipt.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Media counterpart of the receipt repair selection. The extra join to media_file keeps only
   * images that are not deleted. A context whose media row is gone fails the inner join and is
   * left out.
   */
  override suspend fun autoMediaContextIdsForLocationRepair(repairSource: String, limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT mc.mediaId
        |        FROM media_link_context mc
        |        JOIN event_record ev ON ev.id = mc.eventId
        |        JOIN media_file m ON m.id = mc.mediaId
        |        WHERE mc.source != 'USER' AND ev.source != 'USER' AND ev.source != ?
        |          AND ev.eventTimeSource <> 'SCREENSHOT_FILE_DATE'
        |          AND m.isDeleted = 0 AND m.kind = 'IMAGE'
        |        ORDER BY mc.updatedAt ASC, mc.mediaId ASC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, repairSource)
        _argIndex = 2
        // Same bind order as the receipt version: repairSource first, then limit.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same mapping as getJournal, but keyed on the rowid, which is the value the contexts store in
   * journalId.
   */
  override suspend fun getJournalById(journalId: Long): JournalRecordEntity? {
    val _sql: String = "SELECT * FROM journal_record WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, journalId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfJournalUid: Int = getColumnIndexOrThrow(_stmt, "journalUid")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfJournalDate: Int = getColumnIndexOrThrow(_stmt, "journalDate")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfParticipants: Int = getColumnIndexOrThrow(_stmt, "participants")
        val _columnIndexOfWeatherLocation: Int = getColumnIndexOrThrow(_stmt, "weatherLocation")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: JournalRecordEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpJournalUid: String
          _tmpJournalUid = _stmt.getText(_columnIndexOfJournalUid)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpJournalDate: Long
          _tmpJournalDate = _stmt.getLong(_columnIndexOfJournalDate)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpParticipants: String
          _tmpParticipants = _stmt.getText(_columnIndexOfParticipants)
          val _tmpWeatherLocation: String
          _tmpWeatherLocation = _stmt.getText(_columnIndexOfWeatherLocation)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = JournalRecordEntity(_tmpId,_tmpJournalUid,_tmpJournalType,_tmpJournalDate,_tmpTitle,_tmpParticipants,_tmpWeatherLocation,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the media context or null. sourceReceiptId is read with the same null check as the
   * four link ids.
   */
  override suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity? {
    val _sql: String = "SELECT * FROM media_link_context WHERE mediaId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfSourceReceiptId: Int = getColumnIndexOrThrow(_stmt, "sourceReceiptId")
        val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
        val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
        val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
        val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
        val _columnIndexOfConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "confirmedDate")
        val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _result: MediaLinkContextEntity?
        if (_stmt.step()) {
          val _tmpMediaId: Long
          _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
          // sourceReceiptId goes through isNull first, so a context with no source receipt maps to
          // null rather than 0.
          val _tmpSourceReceiptId: Long?
          if (_stmt.isNull(_columnIndexOfSourceReceiptId)) {
            _tmpSourceReceiptId = null
          } else {
            _tmpSourceReceiptId = _stmt.getLong(_columnIndexOfSourceReceiptId)
          }
          val _tmpProjectId: Long?
          if (_stmt.isNull(_columnIndexOfProjectId)) {
            _tmpProjectId = null
          } else {
            _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
          }
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpEventId: Long?
          if (_stmt.isNull(_columnIndexOfEventId)) {
            _tmpEventId = null
          } else {
            _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
          }
          val _tmpJournalId: Long?
          if (_stmt.isNull(_columnIndexOfJournalId)) {
            _tmpJournalId = null
          } else {
            _tmpJournalId = _stmt.getLong(_columnIndexOfJournalId)
          }
          val _tmpActivityContent: String
          _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
          val _tmpJournalType: String
          _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
          val _tmpConfirmedDate: Long
          _tmpConfirmedDate = _stmt.getLong(_columnIndexOfConfirmedDate)
          val _tmpRelationType: String
          _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result = MediaLinkContextEntity(_tmpMediaId,_tmpSourceReceiptId,_tmpProjectId,_tmpCustomerId,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpConfirmedDate,_tmpRelationType,_tmpSource,_tmpUpdatedAt)
        } else {
          _result = null
        }
        return@performSuspending _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists receipts that still lack a context whose eventId and journalId both resolve through
   * inner joins. A context pointing at a deleted event, or with a NULL journalId, therefore leaves
   * the receipt listed. The query skips receipts marked NOT_RECEIPT, media that are deleted, not
   * imported or MISSING, and duplicates in PENDING_REVIEW or DISCARDED. COALESCE lets media with
   * no image_analysis or file_duplicate row pass as NOT_CHECKED. The most recently updated
   * receipts come first.
   */
  override suspend fun receiptIdsMissingJournalContext(limit: Int): List<Long> {
    val _sql: String = """
        |
        |        SELECT r.id
        |        FROM receipt r
        |        JOIN media_file m ON m.id = r.sourceMediaId
        |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
        |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
        |        WHERE r.reviewState != 'NOT_RECEIPT'
        |          AND m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
        |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
        |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
        |          AND NOT EXISTS (
        |              SELECT 1 FROM receipt_link_context rc
        |              JOIN event_record ev ON ev.id = rc.eventId
        |              JOIN journal_record jr ON jr.id = rc.journalId
        |              WHERE rc.receiptId = r.id
        |          )
        |        ORDER BY r.updatedAt DESC, r.id DESC
        |        LIMIT ?
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only bind is limit; a negative value lifts the cap.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result += _item
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }


    /**
     * Media counterpart of receiptIdsMissingJournalContext, with one extra rule: a file that backs
     * a receipt not marked NOT_RECEIPT is excluded, so such a file is handled through the receipt
     * list only. Ordering is by the media's sourceCreatedAt, newest first, with id breaking ties.
     */
    public override suspend fun mediaIdsMissingJournalContext(limit: Int): List<Long> {
        val _sql: String =
            """
                |
                |        SELECT m.id
                |        FROM media_file m
                |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
                |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
                |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
                |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND NOT EXISTS (
                |              SELECT 1 FROM media_link_context mc
                |              JOIN event_record ev ON ev.id = mc.eventId
                |              JOIN journal_record jr ON jr.id = mc.journalId
                |              WHERE mc.mediaId = m.id
                |          )
                |          AND NOT EXISTS (
                |              SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
                |          )
                |        ORDER BY m.sourceCreatedAt DESC, m.id DESC
                |        LIMIT ?
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    // Each row contributes its media id, in the query's order.
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts with the same filters as receiptIdsMissingJournalContext, minus ORDER BY and LIMIT,
     * so the count matches an unlimited listing. The two WHERE clauses have to be changed together
     * to keep them in agreement.
     */
    public override suspend fun missingReceiptJournalContextCount(): Int {
        val _sql: String =
            """
                |
                |        SELECT COUNT(*)
                |        FROM receipt r
                |        JOIN media_file m ON m.id = r.sourceMediaId
                |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
                |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
                |        WHERE r.reviewState != 'NOT_RECEIPT'
                |          AND m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
                |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND NOT EXISTS (
                |              SELECT 1 FROM receipt_link_context rc
                |              JOIN event_record ev ON ev.id = rc.eventId
                |              JOIN journal_record jr ON jr.id = rc.journalId
                |              WHERE rc.receiptId = r.id
                |          )
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    // COUNT(*) returns one row even when nothing matches, so 0 comes from the
                    // query itself; the else branch only covers a step with no row. toInt narrows
                    // the Long count to Int.
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Counts with the same filters as mediaIdsMissingJournalContext, including the exclusion of
     * files that back a live receipt, so the two stay in agreement only if edited together.
     */
    public override suspend fun missingMediaJournalContextCount(): Int {
        val _sql: String =
            """
                |
                |        SELECT COUNT(*)
                |        FROM media_file m
                |        LEFT JOIN image_analysis ia ON ia.mediaId = m.id
                |        LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
                |        WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState,'ACTIVE') != 'MISSING'
                |          AND COALESCE(ia.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND COALESCE(fd.duplicateState,'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
                |          AND NOT EXISTS (
                |              SELECT 1 FROM media_link_context mc
                |              JOIN event_record ev ON ev.id = mc.eventId
                |              JOIN journal_record jr ON jr.id = mc.journalId
                |              WHERE mc.mediaId = m.id
                |          )
                |          AND NOT EXISTS (
                |              SELECT 1 FROM receipt r WHERE r.sourceMediaId = m.id AND r.reviewState != 'NOT_RECEIPT'
                |          )
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                val _result: Int
                if (_stmt.step()) {
                    _result = _stmt.getLong(0).toInt()
                } else {
                    _result = 0
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists images without a timestamp watermark that sit in a duplicate group as PENDING_REVIEW
     * or DISCARDED, have EXIF coordinates, but have no geoAddress in pipeline_state yet. Each
     * group must also hold at least one other live watermarked copy marked PREFERRED or KEEP.
     * Paging is keyset style: pass a value below every id to start, then the last id of the
     * previous batch. Results come in ascending mediaId, at most limit per call.
     */
    public override suspend fun watermarkHiddenOriginalIdsNeedingCaptureAddress(
        afterMediaId: Long,
        limit: Int,
    ): List<Long> {
        // TRIM(COALESCE(pps.geoAddress, '')) = '' treats NULL, empty and whitespace-only addresses
        // alike, and a media with no pipeline_state row counts as blank through the LEFT JOIN. The
        // inner JOIN to file_metadata means media without a metadata row are never listed.
        // DISTINCT keeps an id from repeating when a join yields more than one row.
        val _sql: String =
            """
                |
                |        SELECT DISTINCT plain.mediaId
                |        FROM image_analysis plain
                |        JOIN media_file pm ON pm.id = plain.mediaId
                |        JOIN file_metadata pfm ON pfm.mediaId = plain.mediaId
                |        LEFT JOIN pipeline_state pps ON pps.mediaId = plain.mediaId
                |        WHERE plain.mediaId > ?
                |          AND COALESCE(plain.timestampWatermarkLikely, 0) = 0
                |          AND COALESCE(plain.duplicateGroupKey, '') != ''
                |          AND plain.duplicateState IN ('PENDING_REVIEW','DISCARDED')
                |          AND pm.isDeleted = 0 AND pm.isImported = 1 AND COALESCE(pm.sourceState,'ACTIVE') != 'MISSING'
                |          AND pfm.exifLatitude IS NOT NULL AND pfm.exifLongitude IS NOT NULL
                |          AND TRIM(COALESCE(pps.geoAddress, '')) = ''
                |          AND EXISTS (
                |              SELECT 1
                |              FROM image_analysis wm
                |              JOIN media_file wmm ON wmm.id = wm.mediaId
                |              WHERE wm.duplicateGroupKey = plain.duplicateGroupKey
                |                AND wm.mediaId != plain.mediaId
                |                AND COALESCE(wm.timestampWatermarkLikely, 0) = 1
                |                AND wm.duplicateState IN ('PREFERRED','KEEP')
                |                AND wmm.isDeleted = 0 AND wmm.isImported = 1
                |                AND COALESCE(wmm.sourceState,'ACTIVE') != 'MISSING'
                |          )
                |        ORDER BY plain.mediaId ASC
                |        LIMIT ?
                |    
                """.trimMargin()
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // afterMediaId binds to the plain.mediaId > ? test, so the id passed in is itself
                // excluded from the batch.
                _stmt.bindLong(_argIndex, afterMediaId)
                _argIndex = 2
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists media whose context names this receipt as sourceReceiptId. It is empty when none do,
     * and rows with a NULL sourceReceiptId never match =.
     */
    public override suspend fun mediaIdsForSourceReceipt(receiptId: Long): List<Long> {
        val _sql: String = "SELECT mediaId FROM media_link_context WHERE sourceReceiptId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, receiptId)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Lists receipts whose context points at projectId. A NULL projectId never equals the bound
     * value, so unlinked receipts are not returned.
     */
    public override suspend fun receiptIdsForProject(projectId: Long): List<Long> {
        val _sql: String = "SELECT receiptId FROM receipt_link_context WHERE projectId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, projectId)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Same as receiptIdsForProject, but on customerId.
     */
    public override suspend fun receiptIdsForCustomer(customerId: Long): List<Long> {
        val _sql: String = "SELECT receiptId FROM receipt_link_context WHERE customerId = ?"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindLong(_argIndex, customerId)
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Finds live imported media that look like screenshots by any signal: a SCREENSHOT override,
     * image category or pipeline source type, or a file name or folder named screenshot in English
     * or Chinese. Such media still carry evidence the screenshot rules would clear: a pipeline
     * date source other than SCREENSHOT_FILE_DATE, a pipeline location source other than NONE or
     * USER, or an automatic context and event with a non-screenshot time source or any location
     * text. Results are in ascending id. Without DISTINCT, a media joined to several receipts or
     * contexts can yield its id more than once.
     */
    public override suspend fun screenshotEvidenceRepairIds(limit: Int): List<Long> {
        // The name test is case-insensitive for the Latin forms. For example, "Screen_Shot 12.png"
        // lowercases to a first eleven characters of "screen_shot" and matches, while
        // "myscreenshot.png" matches neither the prefix LIKE nor the SUBSTR test. Path tests
        // accept a screenshots or screenshot folder at the start of relativePath or anywhere after
        // a slash.
        val _sql: String =
            """SELECT m.id FROM media_file m
        LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        LEFT JOIN material_attribute ma ON ma.mediaId=m.id
        LEFT JOIN pipeline_state ps ON ps.mediaId=m.id
        LEFT JOIN receipt r ON r.sourceMediaId=m.id AND r.reviewState<>'NOT_RECEIPT'
        LEFT JOIN receipt_link_context rc ON rc.receiptId=r.id
        LEFT JOIN media_link_context mc ON mc.mediaId=m.id
        LEFT JOIN event_record ev ON ev.id=COALESCE(rc.eventId,mc.eventId)
        WHERE m.isImported=1 AND m.isDeleted=0 AND COALESCE(m.sourceState,'ACTIVE')<>'MISSING'
          AND (
        UPPER(COALESCE(ma.materialTypeOverride,''))='SCREENSHOT' OR UPPER(COALESCE(ia.imageCategory,''))='SCREENSHOT'
        OR UPPER(COALESCE(ps.sourceType,''))='SCREENSHOT'
        OR LOWER(COALESCE(m.displayName,'')) LIKE 'screenshot%'
        OR SUBSTR(LOWER(COALESCE(m.displayName,'')),1,11) IN ('screen shot','screen_shot','screen-shot')
        OR COALESCE(m.displayName,'') LIKE '截图%'
        OR COALESCE(m.displayName,'') LIKE '截屏%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshots/%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshots/%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE '%/screenshot/%'
        OR LOWER(COALESCE(m.relativePath,'')) LIKE 'screenshot/%'
        OR COALESCE(m.relativePath,'') LIKE '%/截图/%'
        OR COALESCE(m.relativePath,'') LIKE '截图/%'
        OR COALESCE(m.relativePath,'') LIKE '%/截屏/%'
        OR COALESCE(m.relativePath,'') LIKE '截屏/%'
    )
          AND (COALESCE(ps.sourceDateSource,'') <> 'SCREENSHOT_FILE_DATE'
               OR COALESCE(ps.locationSource,'NONE') NOT IN ('NONE','USER')
               OR (COALESCE(rc.source,mc.source,'') <> 'USER' AND COALESCE(ev.source,'') <> 'USER' AND (
                   COALESCE(ev.eventTimeSource,'') <> 'SCREENSHOT_FILE_DATE'
                   OR COALESCE(ev.location,'') <> '' OR COALESCE(ev.geoAddress,'') <> ''
                   OR COALESCE(ev.ocrAddress,'') <> '')))
        ORDER BY m.id LIMIT ?"""
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                // Only limit is bound, and it caps the ORDER BY m.id result.
                _stmt.bindLong(_argIndex, limit.toLong())
                val _result: MutableList<Long> = mutableListOf()
                while (_stmt.step()) {
                    val _item: Long
                    _item = _stmt.getLong(0)
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

  // Source rows dated in [start, endExclusive), newest first, capped at limit.
  override suspend fun diagnosticSourceRows(
    start: Long,
    endExclusive: Long,
    limit: Int,
  ): List<JournalSourceRow> {
    // The outer SELECT * FROM (...) LIMIT ? applies the cap after the inner ORDER BY, so the
    // newest rows are the ones kept. The inner query repeats the column list, joins and
    // effective-date rule of observeSourceRowsBetween; changes to either copy need mirroring in
    // the other and in getSourceRowsBetween. Placeholders run start, endExclusive, then limit.
    val _sql: String =
        """
  |SELECT * FROM (
  |            SELECT
  |                m.id AS mediaId,
  |                r.id AS receiptId,
  |                m.uri AS uri,
  |                m.displayName AS displayName,
  |                m.kind AS kind,
  |                m.sizeBytes AS sizeBytes,
  |                CASE
  |                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
  |                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
  |                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
  |                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
  |                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
  |                    WHEN m.kind = 'IMAGE' AND COALESCE(ps.sourceType,'') = 'SCREENSHOT' THEN 'SCREENSHOT'
  |                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
  |                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
  |                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
  |                    WHEN m.kind = 'PDF' THEN 'PDF'
  |                    WHEN m.kind = 'WORD' THEN 'WORD'
  |                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
  |                    ELSE 'OTHER'
  |                END AS materialType,
  |                ia.imageCategory AS imageCategory,
  |                r.receiptDate AS receiptDate,
  |                CASE
  |                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
  |                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
  |                    THEN COALESCE(NULLIF(ma.amountMinor, 0), NULLIF(r.amountMinor, 0), 0)
  |                    ELSE COALESCE(NULLIF(r.amountMinor, 0), NULLIF(ma.amountMinor, 0), 0)
  |                END AS amountMinor,
  |                CASE
  |                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
  |                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
  |                    THEN COALESCE(NULLIF(ma.currency, ''), NULLIF(r.currency, ''), '')
  |                    ELSE COALESCE(NULLIF(r.currency, ''), NULLIF(ma.currency, ''), '')
  |                END AS currency,
  |                COALESCE(NULLIF(r.vendor, ''), NULLIF(ma.seller, ''), NULLIF(ma.payee, '')) AS vendor,
  |                r.subject AS subject,
  |                r.paymentMethod AS paymentMethod,
  |                r.reviewState AS reviewState,
  |                m.sourceCreatedAt AS sourceCreatedAt,
  |                m.discoveredAt AS discoveredAt,
  |                fm.exifTakenAt AS exifTakenAt,
  |                NULLIF(fm.captureTimeSource, '') AS captureTimeSource,
  |                NULLIF(ma.documentDate, 0) AS materialDocumentDate,
  |                fm.createdAt AS fileCreatedAt,
  |                fm.modifiedAt AS fileModifiedAt,
  |                fm.exifLatitude AS exifLatitude,
  |                fm.exifLongitude AS exifLongitude,
  |                dia.mediaId AS duplicateOriginalMediaId,
  |                dfm.exifTakenAt AS duplicateOriginalExifTakenAt,
  |                NULLIF(dfm.captureTimeSource, '') AS duplicateOriginalCaptureTimeSource,
  |                dfm.exifLatitude AS duplicateOriginalExifLatitude,
  |                dfm.exifLongitude AS duplicateOriginalExifLongitude,
  |                NULLIF(dps.geoCity, '') AS duplicateOriginalGeoCity,
  |                NULLIF(dps.geoAddress, '') AS duplicateOriginalGeoAddress,
  |                NULLIF(dps.locationSource, '') AS duplicateOriginalLocationSource,
  |                NULLIF(dps.locationSemantic, '') AS duplicateOriginalLocationSemantic,
  |                COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AS projectId,
  |                p.value AS projectName,
  |                COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AS customerId,
  |                c.value AS customerName,
  |                COALESCE(rc.eventId, mc.eventId) AS eventId,
  |                COALESCE(rc.journalId, mc.journalId) AS journalId,
  |                COALESCE(NULLIF(rc.activityContent, ''), NULLIF(mc.activityContent, ''), NULLIF(ev.activityContent, ''), NULLIF(e.project, '')) AS activityContent,
  |                COALESCE(rc.journalType, mc.journalType) AS journalType,
  |                NULLIF(ev.location, '') AS location,
  |                mc.sourceReceiptId AS sourceReceiptId,
  |                mc.relationType AS relationType,
  |                COALESCE(
  |                    CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                    CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END
  |                ) AS contextConfirmedDate,
  |                CASE WHEN r.id IS NULL THEN 0 ELSE (
  |                    SELECT COUNT(DISTINCT fa.mediaId) FROM file_association fa
  |                    WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
  |                      AND fa.mediaId NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
  |                      AND fa.mediaId NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
  |                ) END AS associationCount,
  |                da.documentType AS documentType,
  |                da.businessCategoryCode AS businessCategoryCode,
  |                SUBSTR(COALESCE(NULLIF(r.ocrText, ''), NULLIF(da.extractedText, ''), ''), 1, 1200) AS extractedText,
  |                NULLIF(da.localVisualLabels, '') AS localVisualLabels,
  |                COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
  |                CASE WHEN we.mediaId IS NULL THEN 0 ELSE 1 END AS watermarkVerified,
  |                NULLIF(we.rawText, '') AS watermarkRawText,
  |                NULLIF(we.dateText, '') AS watermarkDateText,
  |                NULLIF(we.timeText, '') AS watermarkTimeText,
  |                NULLIF(we.locationText, '') AS watermarkLocationText,
  |                NULLIF(we.resolvedLocation, '') AS watermarkResolvedLocation,
  |                CASE
  |                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
  |                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
  |                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
  |                    ELSE fd.duplicateState
  |                END AS duplicateState,
  |                COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,'')) AS duplicateGroupKey,
  |                CASE
  |                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('PHOTO','SCREENSHOT') THEN 0
  |                    WHEN m.kind = 'IMAGE' AND COALESCE(m.candidateState,'PENDING') IN
  |                        ('PENDING','RUNNING','LIKELY_RECEIPT','UNCERTAIN','FAILED') THEN 1
  |                    WHEN EXISTS (
  |                        SELECT 1 FROM processing_task semantic_task
  |                        WHERE semantic_task.mediaId = m.id
  |                          AND semantic_task.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT')
  |                          AND semantic_task.state IN ('PENDING','RUNNING')
  |                    ) THEN 1
  |                    ELSE 0
  |                END AS semanticAnalysisPending,
  |                NULLIF(ps.sourceType, '') AS pipelineSourceType,
  |                NULLIF(ps.sourceDate, 0) AS pipelineSourceDate,
  |                NULLIF(ps.sourceDateSource, '') AS pipelineSourceDateSource,
  |                NULLIF(ps.geoCity, '') AS pipelineGeoCity,
  |                NULLIF(ps.geoAddress, '') AS pipelineGeoAddress,
  |                NULLIF(ps.ocrAddress, '') AS pipelineOcrAddress,
  |                NULLIF(ps.locationSource, '') AS pipelineLocationSource,
  |                NULLIF(ps.locationSemantic, '') AS pipelineLocationSemantic,
  |                NULLIF(ev.geoCity, '') AS eventGeoCity,
  |                NULLIF(ev.geoAddress, '') AS eventGeoAddress,
  |                NULLIF(ev.ocrAddress, '') AS eventOcrAddress,
  |                NULLIF(ev.locationSource, '') AS eventLocationSource,
  |                NULLIF(ev.locationSemantic, '') AS eventLocationSemantic,
  |                NULLIF(e.purchaseAddress, '') AS receiptPurchaseAddress,
  |                NULLIF(e.useAddress, '') AS receiptUseAddress,
  |                COALESCE(NULLIF(se.purchaseAddress, ''), NULLIF(se.useAddress, '')) AS relatedReceiptAddress,
  |                COALESCE(rc.source, mc.source, '') AS contextSource,
  |                ev.eventAt AS eventAt,
  |                COALESCE(m.relativePath,'') AS sourceRelativePath
  |            FROM media_file m
  |            LEFT JOIN receipt r ON r.sourceMediaId = m.id
  |            LEFT JOIN expense_association e ON e.receiptId = r.id
  |            LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
  |            LEFT JOIN media_link_context mc ON mc.mediaId = m.id
  |            LEFT JOIN receipt sr ON sr.id = mc.sourceReceiptId
  |            LEFT JOIN expense_association se ON se.receiptId = sr.id
  |            LEFT JOIN custom_option p ON p.id = COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AND p.optionType = 'PROJECT'
  |            LEFT JOIN custom_option c ON c.id = COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AND c.optionType = 'CUSTOMER'
  |            LEFT JOIN event_record ev ON ev.id = COALESCE(rc.eventId, mc.eventId)
  |            LEFT JOIN journal_record j ON j.id = COALESCE(rc.journalId, mc.journalId)
  |            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
  |            LEFT JOIN watermark_evidence we ON we.mediaId = m.id
  |                AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
  |            LEFT JOIN image_analysis dia ON dia.mediaId = (
  |                SELECT ia2.mediaId
  |                FROM image_analysis ia2
  |                JOIN media_file dm ON dm.id = ia2.mediaId
  |                /* SQLite does not allow an outer-query column reference in this scalar
  |                   subquery's ORDER BY. Bind the current outer media row as a local alias so
  |                   KSP/Room can verify the query while preserving the nearest-capture rule. */
  |                JOIN media_file current_m ON current_m.id = m.id
  |                LEFT JOIN file_metadata dfm2 ON dfm2.mediaId = ia2.mediaId
  |                WHERE COALESCE(ia.timestampWatermarkLikely, 0) = 1
  |                  AND COALESCE(ia.duplicateGroupKey, '') != ''
  |                  AND ia2.duplicateGroupKey = ia.duplicateGroupKey
  |                  AND ia2.mediaId != m.id
  |                  AND COALESCE(ia2.timestampWatermarkLikely, 0) = 0
  |                  AND dm.isDeleted = 0 AND dm.isImported = 1
  |                  AND COALESCE(dm.sourceState, 'ACTIVE') != 'MISSING'
  |                ORDER BY
  |                  CASE WHEN dfm2.exifLatitude IS NOT NULL AND dfm2.exifLongitude IS NOT NULL THEN 0 ELSE 1 END,
  |                  ABS(COALESCE(dm.sourceCreatedAt, 0) - COALESCE(current_m.sourceCreatedAt, 0)),
  |                  ia2.mediaId ASC
  |                LIMIT 1
  |            )
  |            LEFT JOIN file_metadata dfm ON dfm.mediaId = dia.mediaId
  |            LEFT JOIN pipeline_state dps ON dps.mediaId = dia.mediaId
  |            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
  |            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
  |            LEFT JOIN document_analysis da ON da.mediaId = m.id
  |            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
  |            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
  |            WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
  |              AND COALESCE(ia.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
  |              AND COALESCE(fd.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
  |              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
  |                    COALESCE(
  |                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
  |                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
  |                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
  |                      NULLIF(r.receiptDate, 0), m.discoveredAt
  |                    )
  |                  ELSE
  |                    COALESCE(
  |                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
  |                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
  |                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
  |                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
  |                    )
  |                  END >= ?
  |              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
  |                    COALESCE(
  |                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
  |                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
  |                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
  |                      NULLIF(r.receiptDate, 0), m.discoveredAt
  |                    )
  |                  ELSE
  |                    COALESCE(
  |                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
  |                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
  |                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
  |                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
  |                    )
  |                  END < ?
  |            ORDER BY CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
  |                    COALESCE(
  |                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
  |                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
  |                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
  |                      NULLIF(r.receiptDate, 0), m.discoveredAt
  |                    )
  |                  ELSE
  |                    COALESCE(
  |                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
  |                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
  |                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
  |                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
  |                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
  |                    )
  |                  END DESC, m.id DESC
  |        ) LIMIT ?
  """.trimMargin()
    // Runs read-only outside a transaction and hands mapping to readDiagnosticSourceRows, which
    // finds columns by alias rather than position.
    return performSuspending(__db, true, false) { _connection ->
      readDiagnosticSourceRows(_sql, start, endExclusive, limit, _connection)
    }
  }

  // Streams source rows whose effective date lies in [start, endExclusive), newest first.
  public override fun observeSourceRowsBetween(start: Long, endExclusive: Long): Flow<List<JournalSourceRow>> {
    // The effective date depends on kind. For IMAGE, RECEIPT and VIDEO it takes a USER context
    // date, then exifTakenAt, sourceCreatedAt, pipeline sourceDate, file times, document date,
    // receipt date and finally discoveredAt. Other kinds try the document and receipt dates before
    // capture and file times. NULLIF treats 0 as absent everywhere except discoveredAt. Example:
    // an image with exifTakenAt 0 and sourceCreatedAt 5000 dates to 5000, included for start 5000
    // but excluded when endExclusive is 5000. The CASE appears three times here and must stay
    // identical.
    val _sql: String = """
            SELECT
                m.id AS mediaId,
                r.id AS receiptId,
                m.uri AS uri,
                m.displayName AS displayName,
                m.kind AS kind,
                m.sizeBytes AS sizeBytes,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ps.sourceType,'') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                ia.imageCategory AS imageCategory,
                r.receiptDate AS receiptDate,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    THEN COALESCE(NULLIF(ma.amountMinor, 0), NULLIF(r.amountMinor, 0), 0)
                    ELSE COALESCE(NULLIF(r.amountMinor, 0), NULLIF(ma.amountMinor, 0), 0)
                END AS amountMinor,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    THEN COALESCE(NULLIF(ma.currency, ''), NULLIF(r.currency, ''), '')
                    ELSE COALESCE(NULLIF(r.currency, ''), NULLIF(ma.currency, ''), '')
                END AS currency,
                COALESCE(NULLIF(r.vendor, ''), NULLIF(ma.seller, ''), NULLIF(ma.payee, '')) AS vendor,
                r.subject AS subject,
                r.paymentMethod AS paymentMethod,
                r.reviewState AS reviewState,
                m.sourceCreatedAt AS sourceCreatedAt,
                m.discoveredAt AS discoveredAt,
                fm.exifTakenAt AS exifTakenAt,
                NULLIF(fm.captureTimeSource, '') AS captureTimeSource,
                NULLIF(ma.documentDate, 0) AS materialDocumentDate,
                fm.createdAt AS fileCreatedAt,
                fm.modifiedAt AS fileModifiedAt,
                fm.exifLatitude AS exifLatitude,
                fm.exifLongitude AS exifLongitude,
                dia.mediaId AS duplicateOriginalMediaId,
                dfm.exifTakenAt AS duplicateOriginalExifTakenAt,
                NULLIF(dfm.captureTimeSource, '') AS duplicateOriginalCaptureTimeSource,
                dfm.exifLatitude AS duplicateOriginalExifLatitude,
                dfm.exifLongitude AS duplicateOriginalExifLongitude,
                NULLIF(dps.geoCity, '') AS duplicateOriginalGeoCity,
                NULLIF(dps.geoAddress, '') AS duplicateOriginalGeoAddress,
                NULLIF(dps.locationSource, '') AS duplicateOriginalLocationSource,
                NULLIF(dps.locationSemantic, '') AS duplicateOriginalLocationSemantic,
                COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AS projectId,
                p.value AS projectName,
                COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AS customerId,
                c.value AS customerName,
                COALESCE(rc.eventId, mc.eventId) AS eventId,
                COALESCE(rc.journalId, mc.journalId) AS journalId,
                COALESCE(NULLIF(rc.activityContent, ''), NULLIF(mc.activityContent, ''), NULLIF(ev.activityContent, ''), NULLIF(e.project, '')) AS activityContent,
                COALESCE(rc.journalType, mc.journalType) AS journalType,
                NULLIF(ev.location, '') AS location,
                mc.sourceReceiptId AS sourceReceiptId,
                mc.relationType AS relationType,
                COALESCE(
                    CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                    CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END
                ) AS contextConfirmedDate,
                CASE WHEN r.id IS NULL THEN 0 ELSE (
                    SELECT COUNT(DISTINCT fa.mediaId) FROM file_association fa
                    WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                      AND fa.mediaId NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
                      AND fa.mediaId NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
                ) END AS associationCount,
                da.documentType AS documentType,
                da.businessCategoryCode AS businessCategoryCode,
                SUBSTR(COALESCE(NULLIF(r.ocrText, ''), NULLIF(da.extractedText, ''), ''), 1, 1200) AS extractedText,
                NULLIF(da.localVisualLabels, '') AS localVisualLabels,
                COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
                CASE WHEN we.mediaId IS NULL THEN 0 ELSE 1 END AS watermarkVerified,
                NULLIF(we.rawText, '') AS watermarkRawText,
                NULLIF(we.dateText, '') AS watermarkDateText,
                NULLIF(we.timeText, '') AS watermarkTimeText,
                NULLIF(we.locationText, '') AS watermarkLocationText,
                NULLIF(we.resolvedLocation, '') AS watermarkResolvedLocation,
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE fd.duplicateState
                END AS duplicateState,
                COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,'')) AS duplicateGroupKey,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('PHOTO','SCREENSHOT') THEN 0
                    WHEN m.kind = 'IMAGE' AND COALESCE(m.candidateState,'PENDING') IN
                        ('PENDING','RUNNING','LIKELY_RECEIPT','UNCERTAIN','FAILED') THEN 1
                    WHEN EXISTS (
                        SELECT 1 FROM processing_task semantic_task
                        WHERE semantic_task.mediaId = m.id
                          AND semantic_task.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT')
                          AND semantic_task.state IN ('PENDING','RUNNING')
                    ) THEN 1
                    ELSE 0
                END AS semanticAnalysisPending,
                NULLIF(ps.sourceType, '') AS pipelineSourceType,
                NULLIF(ps.sourceDate, 0) AS pipelineSourceDate,
                NULLIF(ps.sourceDateSource, '') AS pipelineSourceDateSource,
                NULLIF(ps.geoCity, '') AS pipelineGeoCity,
                NULLIF(ps.geoAddress, '') AS pipelineGeoAddress,
                NULLIF(ps.ocrAddress, '') AS pipelineOcrAddress,
                NULLIF(ps.locationSource, '') AS pipelineLocationSource,
                NULLIF(ps.locationSemantic, '') AS pipelineLocationSemantic,
                NULLIF(ev.geoCity, '') AS eventGeoCity,
                NULLIF(ev.geoAddress, '') AS eventGeoAddress,
                NULLIF(ev.ocrAddress, '') AS eventOcrAddress,
                NULLIF(ev.locationSource, '') AS eventLocationSource,
                NULLIF(ev.locationSemantic, '') AS eventLocationSemantic,
                NULLIF(e.purchaseAddress, '') AS receiptPurchaseAddress,
                NULLIF(e.useAddress, '') AS receiptUseAddress,
                COALESCE(NULLIF(se.purchaseAddress, ''), NULLIF(se.useAddress, '')) AS relatedReceiptAddress,
                COALESCE(rc.source, mc.source, '') AS contextSource,
                ev.eventAt AS eventAt,
                COALESCE(m.relativePath,'') AS sourceRelativePath
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN expense_association e ON e.receiptId = r.id
            LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
            LEFT JOIN media_link_context mc ON mc.mediaId = m.id
            LEFT JOIN receipt sr ON sr.id = mc.sourceReceiptId
            LEFT JOIN expense_association se ON se.receiptId = sr.id
            LEFT JOIN custom_option p ON p.id = COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AND p.optionType = 'PROJECT'
            LEFT JOIN custom_option c ON c.id = COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AND c.optionType = 'CUSTOMER'
            LEFT JOIN event_record ev ON ev.id = COALESCE(rc.eventId, mc.eventId)
            LEFT JOIN journal_record j ON j.id = COALESCE(rc.journalId, mc.journalId)
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN watermark_evidence we ON we.mediaId = m.id
                AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
            LEFT JOIN image_analysis dia ON dia.mediaId = (
                SELECT ia2.mediaId
                FROM image_analysis ia2
                JOIN media_file dm ON dm.id = ia2.mediaId
                /* SQLite does not allow an outer-query column reference in this scalar
                   subquery's ORDER BY. Bind the current outer media row as a local alias so
                   KSP/Room can verify the query while preserving the nearest-capture rule. */
                JOIN media_file current_m ON current_m.id = m.id
                LEFT JOIN file_metadata dfm2 ON dfm2.mediaId = ia2.mediaId
                WHERE COALESCE(ia.timestampWatermarkLikely, 0) = 1
                  AND COALESCE(ia.duplicateGroupKey, '') != ''
                  AND ia2.duplicateGroupKey = ia.duplicateGroupKey
                  AND ia2.mediaId != m.id
                  AND COALESCE(ia2.timestampWatermarkLikely, 0) = 0
                  AND dm.isDeleted = 0 AND dm.isImported = 1
                  AND COALESCE(dm.sourceState, 'ACTIVE') != 'MISSING'
                ORDER BY
                  CASE WHEN dfm2.exifLatitude IS NOT NULL AND dfm2.exifLongitude IS NOT NULL THEN 0 ELSE 1 END,
                  ABS(COALESCE(dm.sourceCreatedAt, 0) - COALESCE(current_m.sourceCreatedAt, 0)),
                  ia2.mediaId ASC
                LIMIT 1
            )
            LEFT JOIN file_metadata dfm ON dfm.mediaId = dia.mediaId
            LEFT JOIN pipeline_state dps ON dps.mediaId = dia.mediaId
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
              AND COALESCE(ia.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
              AND COALESCE(fd.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END >= ?
              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END < ?
            ORDER BY CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END DESC, m.id DESC
        """
    // The watch list covers all seventeen tables the query reads, so a change to any joined table
    // reruns it. A join to a new table must also be added here, or changes to that table will not
    // refresh the Flow.
    return createFlow(__db, false, arrayOf("custom_option", "file_association", "file_duplicate", "image_analysis", "processing_task", "media_file", "receipt", "expense_association", "receipt_link_context", "media_link_context", "event_record", "journal_record", "watermark_evidence", "file_metadata", "pipeline_state", "document_analysis", "material_attribute")) { _connection ->
      observeSourceRowsBetween(_sql, start, endExclusive, _connection)
    }
  }


    // Binds the date range to the given query and maps every result row, read by fixed
    // column position, to a JournalSourceRow.
    private fun observeSourceRowsBetween(
        _sql: String,
        start: Long,
        endExclusive: Long,
        _connection: SQLiteConnection,
    ):
        List<JournalSourceRow> {
        // Shared by the Flow and by the one-shot read, so the SQL passed in must have exactly two
        // placeholders and the column layout below.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
            var _argIndex: Int = 1
            // start binds to the >= ? bound and endExclusive to the < ? bound, which is the order
            // they appear in the WHERE clause.
            _stmt.bindLong(_argIndex, start)
            _argIndex = 2
            _stmt.bindLong(_argIndex, endExclusive)
            // Positions are fixed: index 0 is the first expression in the SELECT list. Inserting,
            // removing or reordering any SELECT expression shifts every later index and misreads
            // the row without an error, so the list here must track both SQL copies exactly.
            val _columnIndexOfMediaId: Int = 0
            val _columnIndexOfReceiptId: Int = 1
            val _columnIndexOfUri: Int = 2
            val _columnIndexOfDisplayName: Int = 3
            val _columnIndexOfKind: Int = 4
            val _columnIndexOfSizeBytes: Int = 5
            // materialType takes the first match in order: a non-empty override, then the document
            // type (bill kinds become BILL, QUOTE stays QUOTE, RECEIPT or INVOICE become RECEIPT),
            // then a live receipt row, then a screenshot signal for images, and finally the raw
            // kind. An image with a live receipt and image category SCREENSHOT therefore comes out
            // as RECEIPT.
            val _columnIndexOfMaterialType: Int = 6
            val _columnIndexOfImageCategory: Int = 7
            val _columnIndexOfReceiptDate: Int = 8
            // For bills and quotes the material_attribute amount is preferred over the receipt's,
            // and the other way round for everything else, with 0 treated as absent. Example: a
            // non-bill with receipt amount 0 and material amount 1250 yields 1250. When both are 0
            // or NULL the result is 0, not NULL.
            val _columnIndexOfAmountMinor: Int = 9
            // currency follows the same preference as amountMinor, with empty strings treated as
            // absent and '' as the final fallback.
            val _columnIndexOfCurrency: Int = 10
            // vendor comes from the receipt first, then the material's seller, then its payee,
            // skipping empty strings. It is NULL when none is set.
            val _columnIndexOfVendor: Int = 11
            val _columnIndexOfSubject: Int = 12
            val _columnIndexOfPaymentMethod: Int = 13
            val _columnIndexOfReviewState: Int = 14
            val _columnIndexOfSourceCreatedAt: Int = 15
            val _columnIndexOfDiscoveredAt: Int = 16
            val _columnIndexOfExifTakenAt: Int = 17
            val _columnIndexOfCaptureTimeSource: Int = 18
            // materialDocumentDate turns a stored 0 into NULL, so a document without a date reads
            // back as null here rather than 0.
            val _columnIndexOfMaterialDocumentDate: Int = 19
            val _columnIndexOfFileCreatedAt: Int = 20
            val _columnIndexOfFileModifiedAt: Int = 21
            val _columnIndexOfExifLatitude: Int = 22
            val _columnIndexOfExifLongitude: Int = 23
            // The duplicate original is only looked up for a watermarked image with a non-empty
            // group key. It picks another live, imported, unwatermarked member of the same group,
            // preferring one with both EXIF coordinates, then the smallest gap between
            // sourceCreatedAt values, then the lowest id. The five duplicateOriginal columns after
            // it all describe that chosen media.
            val _columnIndexOfDuplicateOriginalMediaId: Int = 24
            val _columnIndexOfDuplicateOriginalExifTakenAt: Int = 25
            val _columnIndexOfDuplicateOriginalCaptureTimeSource: Int = 26
            val _columnIndexOfDuplicateOriginalExifLatitude: Int = 27
            val _columnIndexOfDuplicateOriginalExifLongitude: Int = 28
            // The duplicate original's city, address, location source and semantic come from its
            // pipeline_state row, with empty strings turned into NULL.
            val _columnIndexOfDuplicateOriginalGeoCity: Int = 29
            val _columnIndexOfDuplicateOriginalGeoAddress: Int = 30
            val _columnIndexOfDuplicateOriginalLocationSource: Int = 31
            val _columnIndexOfDuplicateOriginalLocationSemantic: Int = 32
            // projectId is the receipt context's project, else the media context's, else the first
            // PROJECT option whose value equals the receipt's expense_association project text.
            // customerId at 35 follows the same three steps with CUSTOMER.
            val _columnIndexOfProjectId: Int = 33
            // projectName is joined on the same expression but only for PROJECT options. A
            // projectId pointing at an option of another type comes back with a null name;
            // customerName at 36 behaves the same way for CUSTOMER.
            val _columnIndexOfProjectName: Int = 34
            val _columnIndexOfCustomerId: Int = 35
            val _columnIndexOfCustomerName: Int = 36
            // eventId and journalId prefer the receipt context over the media context; each is
            // null only when neither context sets it.
            val _columnIndexOfEventId: Int = 37
            val _columnIndexOfJournalId: Int = 38
            // activityContent takes the receipt context's text, then the media context's, then the
            // event's, then the expense_association project text, skipping empty strings at each
            // step.
            val _columnIndexOfActivityContent: Int = 39
            val _columnIndexOfJournalType: Int = 40
            val _columnIndexOfLocation: Int = 41
            val _columnIndexOfSourceReceiptId: Int = 42
            val _columnIndexOfRelationType: Int = 43
            // Only contexts whose source is USER contribute, the receipt context before the media
            // context, and a confirmedDate of 0 is skipped. An automatic context's date never
            // shows up here, though it still leaves contextSource set.
            val _columnIndexOfContextConfirmedDate: Int = 44
            // associationCount is 0 for media without a receipt. Otherwise it counts distinct
            // media with CONFIRMED associations to the receipt, leaving out any media that either
            // duplicate table marks PENDING_REVIEW or DISCARDED.
            val _columnIndexOfAssociationCount: Int = 45
            val _columnIndexOfDocumentType: Int = 46
            val _columnIndexOfBusinessCategoryCode: Int = 47
            // extractedText prefers the receipt's OCR text over the document analysis text. It is
            // cut to its first 1200 characters and is '' when neither exists.
            val _columnIndexOfExtractedText: Int = 48
            val _columnIndexOfLocalVisualLabels: Int = 49
            // timestampWatermarkLikely falls back to 0 when there is no image_analysis row, so the
            // column is never NULL.
            val _columnIndexOfTimestampWatermarkLikely: Int = 50
            // watermarkVerified is 1 whenever a watermark_evidence row from LOCAL_SPATIAL_OCR,
            // USER or CLOUD_AI exists. The five watermark text columns after it come from that
            // same row.
            val _columnIndexOfWatermarkVerified: Int = 51
            val _columnIndexOfWatermarkRawText: Int = 52
            val _columnIndexOfWatermarkDateText: Int = 53
            val _columnIndexOfWatermarkTimeText: Int = 54
            val _columnIndexOfWatermarkLocationText: Int = 55
            val _columnIndexOfWatermarkResolvedLocation: Int = 56
            // duplicateState takes a decisive state from image_analysis first, then from
            // file_duplicate, then any other non-NOT_CHECKED image_analysis state, and otherwise
            // file_duplicate's value, which may be NULL. Because the WHERE clause drops
            // PENDING_REVIEW and DISCARDED, rows read here carry PREFERRED, KEEP, another state or
            // null.
            val _columnIndexOfDuplicateState: Int = 57
            // duplicateGroupKey tries the image_analysis group key, then the file_duplicate group
            // key, then each content hash, skipping empty strings.
            val _columnIndexOfDuplicateGroupKey: Int = 58
            // semanticAnalysisPending is 0 when the user set the material type to PHOTO or
            // SCREENSHOT. It is 1 for an image whose candidateState, read as PENDING when NULL, is
            // still in an open state, or for any media with a PENDING or RUNNING classify, OCR,
            // parse or audit task. An image with NULL candidateState therefore counts as pending.
            val _columnIndexOfSemanticAnalysisPending: Int = 59
            // The eight pipeline columns from here are read from the media's own pipeline_state
            // row, with 0 dates and empty strings turned into NULL.
            val _columnIndexOfPipelineSourceType: Int = 60
            val _columnIndexOfPipelineSourceDate: Int = 61
            val _columnIndexOfPipelineSourceDateSource: Int = 62
            val _columnIndexOfPipelineGeoCity: Int = 63
            val _columnIndexOfPipelineGeoAddress: Int = 64
            val _columnIndexOfPipelineOcrAddress: Int = 65
            val _columnIndexOfPipelineLocationSource: Int = 66
            val _columnIndexOfPipelineLocationSemantic: Int = 67
            // The five event columns from here come from the event the contexts point at, with
            // empty strings turned into NULL.
            val _columnIndexOfEventGeoCity: Int = 68
            val _columnIndexOfEventGeoAddress: Int = 69
            val _columnIndexOfEventOcrAddress: Int = 70
            val _columnIndexOfEventLocationSource: Int = 71
            val _columnIndexOfEventLocationSemantic: Int = 72
            // Purchase and use addresses come from the expense_association of the media's own
            // receipt.
            val _columnIndexOfReceiptPurchaseAddress: Int = 73
            val _columnIndexOfReceiptUseAddress: Int = 74
            // relatedReceiptAddress comes from the receipt named by the media context's
            // sourceReceiptId, preferring its purchase address over its use address.
            val _columnIndexOfRelatedReceiptAddress: Int = 75
            // contextSource is the receipt context's source, else the media context's, else ''. A
            // file with no context reads back as an empty string here.
            val _columnIndexOfContextSource: Int = 76
            val _columnIndexOfEventAt: Int = 77
            // sourceRelativePath is COALESCEd to '' in the SQL, which is why it can be read below
            // with a plain getText.
            val _columnIndexOfSourceRelativePath: Int = 78
            val _result: MutableList<JournalSourceRow> = mutableListOf()
            // One JournalSourceRow per result row, in the query's newest-first order.
            while (_stmt.step()) {
                val _item: JournalSourceRow
                val _tmpMediaId: Long
                _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
                val _tmpReceiptId: Long?
                if (_stmt.isNull(_columnIndexOfReceiptId)) {
                  _tmpReceiptId = null
                } else {
                  _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
                }
                val _tmpUri: String
                _tmpUri = _stmt.getText(_columnIndexOfUri)
                val _tmpDisplayName: String
                _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
                val _tmpKind: MediaKind
                val _tmp: String
                _tmp = _stmt.getText(_columnIndexOfKind)
                // kind is read without a null check and passed straight to the converter, so every
                // selected media row has to carry a kind the converter accepts.
                _tmpKind = __roomConverters.toMediaKind(_tmp)
                val _tmpSizeBytes: Long
                _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
                val _tmpMaterialType: String
                _tmpMaterialType = _stmt.getText(_columnIndexOfMaterialType)
                val _tmpImageCategory: ImageCategory?
                val _tmp_1: String?
                if (_stmt.isNull(_columnIndexOfImageCategory)) {
                  _tmp_1 = null
                } else {
                  _tmp_1 = _stmt.getText(_columnIndexOfImageCategory)
                }
                // The converter is only called for a non-null category; a media without
                // image_analysis keeps a null imageCategory.
                _tmpImageCategory = _tmp_1?.let { __roomConverters.toImageCategory(it) }
                val _tmpReceiptDate: Long?
                if (_stmt.isNull(_columnIndexOfReceiptDate)) {
                  _tmpReceiptDate = null
                } else {
                  _tmpReceiptDate = _stmt.getLong(_columnIndexOfReceiptDate)
                }
                val _tmpAmountMinor: Long?
                if (_stmt.isNull(_columnIndexOfAmountMinor)) {
                  _tmpAmountMinor = null
                } else {
                  _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
                }
                val _tmpCurrency: String?
                if (_stmt.isNull(_columnIndexOfCurrency)) {
                  _tmpCurrency = null
                } else {
                  _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
                }
                val _tmpVendor: String?
                if (_stmt.isNull(_columnIndexOfVendor)) {
                  _tmpVendor = null
                } else {
                  _tmpVendor = _stmt.getText(_columnIndexOfVendor)
                }
                val _tmpSubject: String?
                if (_stmt.isNull(_columnIndexOfSubject)) {
                  _tmpSubject = null
                } else {
                  _tmpSubject = _stmt.getText(_columnIndexOfSubject)
                }
                val _tmpPaymentMethod: String?
                if (_stmt.isNull(_columnIndexOfPaymentMethod)) {
                  _tmpPaymentMethod = null
                } else {
                  _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
                }
                val _tmpReviewState: ReviewState?
                val _tmp_2: String?
                if (_stmt.isNull(_columnIndexOfReviewState)) {
                  _tmp_2 = null
                } else {
                  _tmp_2 = _stmt.getText(_columnIndexOfReviewState)
                }
                // reviewState is null for media without a receipt, because r comes from a LEFT
                // JOIN.
                _tmpReviewState = _tmp_2?.let { __roomConverters.toReviewState(it) }
                val _tmpSourceCreatedAt: Long
                _tmpSourceCreatedAt = _stmt.getLong(_columnIndexOfSourceCreatedAt)
                val _tmpDiscoveredAt: Long
                _tmpDiscoveredAt = _stmt.getLong(_columnIndexOfDiscoveredAt)
                val _tmpExifTakenAt: Long?
                if (_stmt.isNull(_columnIndexOfExifTakenAt)) {
                  _tmpExifTakenAt = null
                } else {
                  _tmpExifTakenAt = _stmt.getLong(_columnIndexOfExifTakenAt)
                }
                val _tmpCaptureTimeSource: String?
                if (_stmt.isNull(_columnIndexOfCaptureTimeSource)) {
                  _tmpCaptureTimeSource = null
                } else {
                  _tmpCaptureTimeSource = _stmt.getText(_columnIndexOfCaptureTimeSource)
                }
                val _tmpMaterialDocumentDate: Long?
                if (_stmt.isNull(_columnIndexOfMaterialDocumentDate)) {
                  _tmpMaterialDocumentDate = null
                } else {
                  _tmpMaterialDocumentDate = _stmt.getLong(_columnIndexOfMaterialDocumentDate)
                }
                val _tmpFileCreatedAt: Long?
                if (_stmt.isNull(_columnIndexOfFileCreatedAt)) {
                  _tmpFileCreatedAt = null
                } else {
                  _tmpFileCreatedAt = _stmt.getLong(_columnIndexOfFileCreatedAt)
                }
                val _tmpFileModifiedAt: Long?
                if (_stmt.isNull(_columnIndexOfFileModifiedAt)) {
                  _tmpFileModifiedAt = null
                } else {
                  _tmpFileModifiedAt = _stmt.getLong(_columnIndexOfFileModifiedAt)
                }
                val _tmpExifLatitude: Double?
                if (_stmt.isNull(_columnIndexOfExifLatitude)) {
                  _tmpExifLatitude = null
                } else {
                  _tmpExifLatitude = _stmt.getDouble(_columnIndexOfExifLatitude)
                }
                val _tmpExifLongitude: Double?
                if (_stmt.isNull(_columnIndexOfExifLongitude)) {
                  _tmpExifLongitude = null
                } else {
                  _tmpExifLongitude = _stmt.getDouble(_columnIndexOfExifLongitude)
                }
                val _tmpDuplicateOriginalMediaId: Long?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalMediaId)) {
                  _tmpDuplicateOriginalMediaId = null
                } else {
                  _tmpDuplicateOriginalMediaId = _stmt.getLong(_columnIndexOfDuplicateOriginalMediaId)
                }
                val _tmpDuplicateOriginalExifTakenAt: Long?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifTakenAt)) {
                  _tmpDuplicateOriginalExifTakenAt = null
                } else {
                  _tmpDuplicateOriginalExifTakenAt =
                      _stmt.getLong(_columnIndexOfDuplicateOriginalExifTakenAt)
                }
                val _tmpDuplicateOriginalCaptureTimeSource: String?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalCaptureTimeSource)) {
                  _tmpDuplicateOriginalCaptureTimeSource = null
                } else {
                  _tmpDuplicateOriginalCaptureTimeSource =
                      _stmt.getText(_columnIndexOfDuplicateOriginalCaptureTimeSource)
                }
                val _tmpDuplicateOriginalExifLatitude: Double?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLatitude)) {
                  _tmpDuplicateOriginalExifLatitude = null
                } else {
                  _tmpDuplicateOriginalExifLatitude = _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLatitude)
                }
                val _tmpDuplicateOriginalExifLongitude: Double?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLongitude)) {
                  _tmpDuplicateOriginalExifLongitude = null
                } else {
                  _tmpDuplicateOriginalExifLongitude =
                      _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLongitude)
                }
                val _tmpDuplicateOriginalGeoCity: String?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoCity)) {
                  _tmpDuplicateOriginalGeoCity = null
                } else {
                  _tmpDuplicateOriginalGeoCity =
                      _stmt.getText(_columnIndexOfDuplicateOriginalGeoCity)
                }
                val _tmpDuplicateOriginalGeoAddress: String?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoAddress)) {
                  _tmpDuplicateOriginalGeoAddress = null
                } else {
                  _tmpDuplicateOriginalGeoAddress =
                      _stmt.getText(_columnIndexOfDuplicateOriginalGeoAddress)
                }
                val _tmpDuplicateOriginalLocationSource: String?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSource)) {
                  _tmpDuplicateOriginalLocationSource = null
                } else {
                  _tmpDuplicateOriginalLocationSource =
                      _stmt.getText(_columnIndexOfDuplicateOriginalLocationSource)
                }
                val _tmpDuplicateOriginalLocationSemantic: String?
                if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSemantic)) {
                  _tmpDuplicateOriginalLocationSemantic = null
                } else {
                  _tmpDuplicateOriginalLocationSemantic =
                      _stmt.getText(_columnIndexOfDuplicateOriginalLocationSemantic)
                }
                val _tmpProjectId: Long?
                if (_stmt.isNull(_columnIndexOfProjectId)) {
                  _tmpProjectId = null
                } else {
                  _tmpProjectId = _stmt.getLong(_columnIndexOfProjectId)
                }
                val _tmpProjectName: String?
                if (_stmt.isNull(_columnIndexOfProjectName)) {
                  _tmpProjectName = null
                } else {
                  _tmpProjectName = _stmt.getText(_columnIndexOfProjectName)
                }
                val _tmpCustomerId: Long?
                if (_stmt.isNull(_columnIndexOfCustomerId)) {
                  _tmpCustomerId = null
                } else {
                  _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
                }
                val _tmpCustomerName: String?
                if (_stmt.isNull(_columnIndexOfCustomerName)) {
                  _tmpCustomerName = null
                } else {
                  _tmpCustomerName = _stmt.getText(_columnIndexOfCustomerName)
                }
                val _tmpEventId: Long?
                if (_stmt.isNull(_columnIndexOfEventId)) {
                  _tmpEventId = null
                } else {
                  _tmpEventId = _stmt.getLong(_columnIndexOfEventId)
                }
                val _tmpJournalId: Long?
                if (_stmt.isNull(_columnIndexOfJournalId)) {
                  _tmpJournalId = null
                } else {
                  _tmpJournalId = _stmt.getLong(_columnIndexOfJournalId)
                }
                val _tmpActivityContent: String?
                if (_stmt.isNull(_columnIndexOfActivityContent)) {
                  _tmpActivityContent = null
                } else {
                  _tmpActivityContent = _stmt.getText(_columnIndexOfActivityContent)
                }
                val _tmpJournalType: String?
                if (_stmt.isNull(_columnIndexOfJournalType)) {
                  _tmpJournalType = null
                } else {
                  _tmpJournalType = _stmt.getText(_columnIndexOfJournalType)
                }
                val _tmpLocation: String?
                if (_stmt.isNull(_columnIndexOfLocation)) {
                  _tmpLocation = null
                } else {
                  _tmpLocation = _stmt.getText(_columnIndexOfLocation)
                }
                val _tmpSourceReceiptId: Long?
                if (_stmt.isNull(_columnIndexOfSourceReceiptId)) {
                  _tmpSourceReceiptId = null
                } else {
                  _tmpSourceReceiptId = _stmt.getLong(_columnIndexOfSourceReceiptId)
                }
                val _tmpRelationType: String?
                if (_stmt.isNull(_columnIndexOfRelationType)) {
                  _tmpRelationType = null
                } else {
                  _tmpRelationType = _stmt.getText(_columnIndexOfRelationType)
                }
                val _tmpContextConfirmedDate: Long?
                if (_stmt.isNull(_columnIndexOfContextConfirmedDate)) {
                  _tmpContextConfirmedDate = null
                } else {
                  _tmpContextConfirmedDate = _stmt.getLong(_columnIndexOfContextConfirmedDate)
                }
                val _tmpAssociationCount: Int
                // The association count is always produced by the SQL, either as the literal 0 or
                // as COUNT, so it is read without a null check and narrowed to Int.
                _tmpAssociationCount = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
                val _tmpDocumentType: DocumentType?
                val _tmp_3: String?
                if (_stmt.isNull(_columnIndexOfDocumentType)) {
                  _tmp_3 = null
                } else {
                  _tmp_3 = _stmt.getText(_columnIndexOfDocumentType)
                }
                _tmpDocumentType = _tmp_3?.let { __roomConverters.toDocumentType(it) }
                val _tmpBusinessCategoryCode: String?
                if (_stmt.isNull(_columnIndexOfBusinessCategoryCode)) {
                  _tmpBusinessCategoryCode = null
                } else {
                  _tmpBusinessCategoryCode = _stmt.getText(_columnIndexOfBusinessCategoryCode)
                }
                val _tmpExtractedText: String?
                if (_stmt.isNull(_columnIndexOfExtractedText)) {
                  _tmpExtractedText = null
                } else {
                  _tmpExtractedText = _stmt.getText(_columnIndexOfExtractedText)
                }
                val _tmpLocalVisualLabels: String?
                if (_stmt.isNull(_columnIndexOfLocalVisualLabels)) {
                  _tmpLocalVisualLabels = null
                } else {
                  _tmpLocalVisualLabels = _stmt.getText(_columnIndexOfLocalVisualLabels)
                }
                val _tmpTimestampWatermarkLikely: Boolean
                val _tmp_4: Int
                _tmp_4 = _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt()
                // The three flags are stored as 0 or 1 by the SQL, and any nonzero value maps to
                // true.
                _tmpTimestampWatermarkLikely = _tmp_4 != 0
                val _tmpWatermarkVerified: Boolean
                val _tmp_5: Int
                _tmp_5 = _stmt.getLong(_columnIndexOfWatermarkVerified).toInt()
                _tmpWatermarkVerified = _tmp_5 != 0
                val _tmpWatermarkRawText: String?
                if (_stmt.isNull(_columnIndexOfWatermarkRawText)) {
                  _tmpWatermarkRawText = null
                } else {
                  _tmpWatermarkRawText = _stmt.getText(_columnIndexOfWatermarkRawText)
                }
                val _tmpWatermarkDateText: String?
                if (_stmt.isNull(_columnIndexOfWatermarkDateText)) {
                  _tmpWatermarkDateText = null
                } else {
                  _tmpWatermarkDateText = _stmt.getText(_columnIndexOfWatermarkDateText)
                }
                val _tmpWatermarkTimeText: String?
                if (_stmt.isNull(_columnIndexOfWatermarkTimeText)) {
                  _tmpWatermarkTimeText = null
                } else {
                  _tmpWatermarkTimeText = _stmt.getText(_columnIndexOfWatermarkTimeText)
                }
                val _tmpWatermarkLocationText: String?
                if (_stmt.isNull(_columnIndexOfWatermarkLocationText)) {
                  _tmpWatermarkLocationText = null
                } else {
                  _tmpWatermarkLocationText =
                      _stmt.getText(_columnIndexOfWatermarkLocationText)
                }
                val _tmpWatermarkResolvedLocation: String?
                if (_stmt.isNull(_columnIndexOfWatermarkResolvedLocation)) {
                  _tmpWatermarkResolvedLocation = null
                } else {
                  _tmpWatermarkResolvedLocation =
                      _stmt.getText(_columnIndexOfWatermarkResolvedLocation)
                }
                val _tmpDuplicateState: DuplicateState?
                val _tmp_6: String?
                if (_stmt.isNull(_columnIndexOfDuplicateState)) {
                  _tmp_6 = null
                } else {
                  _tmp_6 = _stmt.getText(_columnIndexOfDuplicateState)
                }
                // duplicateState goes through the converter only when present, so media checked by
                // neither duplicate table keep null.
                _tmpDuplicateState = _tmp_6?.let { __roomConverters.toDuplicateState(it) }
                val _tmpDuplicateGroupKey: String?
                if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) {
                  _tmpDuplicateGroupKey = null
                } else {
                  _tmpDuplicateGroupKey = _stmt.getText(_columnIndexOfDuplicateGroupKey)
                }
                val _tmpSemanticAnalysisPending: Boolean
                val _tmp_7: Int
                _tmp_7 = _stmt.getLong(_columnIndexOfSemanticAnalysisPending).toInt()
                _tmpSemanticAnalysisPending = _tmp_7 != 0
                val _tmpPipelineSourceType: String?
                if (_stmt.isNull(_columnIndexOfPipelineSourceType)) {
                  _tmpPipelineSourceType = null
                } else {
                  _tmpPipelineSourceType = _stmt.getText(_columnIndexOfPipelineSourceType)
                }
                val _tmpPipelineSourceDate: Long?
                if (_stmt.isNull(_columnIndexOfPipelineSourceDate)) {
                  _tmpPipelineSourceDate = null
                } else {
                  _tmpPipelineSourceDate = _stmt.getLong(_columnIndexOfPipelineSourceDate)
                }
                val _tmpPipelineSourceDateSource: String?
                if (_stmt.isNull(_columnIndexOfPipelineSourceDateSource)) {
                  _tmpPipelineSourceDateSource = null
                } else {
                  _tmpPipelineSourceDateSource =
                      _stmt.getText(_columnIndexOfPipelineSourceDateSource)
                }
                val _tmpPipelineGeoCity: String?
                if (_stmt.isNull(_columnIndexOfPipelineGeoCity)) {
                  _tmpPipelineGeoCity = null
                } else {
                  _tmpPipelineGeoCity = _stmt.getText(_columnIndexOfPipelineGeoCity)
                }
                val _tmpPipelineGeoAddress: String?
                if (_stmt.isNull(_columnIndexOfPipelineGeoAddress)) {
                  _tmpPipelineGeoAddress = null
                } else {
                  _tmpPipelineGeoAddress = _stmt.getText(_columnIndexOfPipelineGeoAddress)
                }
                val _tmpPipelineOcrAddress: String?
                if (_stmt.isNull(_columnIndexOfPipelineOcrAddress)) {
                  _tmpPipelineOcrAddress = null
                } else {
                  _tmpPipelineOcrAddress = _stmt.getText(_columnIndexOfPipelineOcrAddress)
                }
                val _tmpPipelineLocationSource: String?
                if (_stmt.isNull(_columnIndexOfPipelineLocationSource)) {
                  _tmpPipelineLocationSource = null
                } else {
                  _tmpPipelineLocationSource =
                      _stmt.getText(_columnIndexOfPipelineLocationSource)
                }
                val _tmpPipelineLocationSemantic: String?
                if (_stmt.isNull(_columnIndexOfPipelineLocationSemantic)) {
                  _tmpPipelineLocationSemantic = null
                } else {
                  _tmpPipelineLocationSemantic =
                      _stmt.getText(_columnIndexOfPipelineLocationSemantic)
                }
                val _tmpEventGeoCity: String?
                if (_stmt.isNull(_columnIndexOfEventGeoCity)) {
                  _tmpEventGeoCity = null
                } else {
                  _tmpEventGeoCity = _stmt.getText(_columnIndexOfEventGeoCity)
                }
                val _tmpEventGeoAddress: String?
                if (_stmt.isNull(_columnIndexOfEventGeoAddress)) {
                  _tmpEventGeoAddress = null
                } else {
                  _tmpEventGeoAddress = _stmt.getText(_columnIndexOfEventGeoAddress)
                }
                val _tmpEventOcrAddress: String?
                if (_stmt.isNull(_columnIndexOfEventOcrAddress)) {
                  _tmpEventOcrAddress = null
                } else {
                  _tmpEventOcrAddress = _stmt.getText(_columnIndexOfEventOcrAddress)
                }
                val _tmpEventLocationSource: String?
                if (_stmt.isNull(_columnIndexOfEventLocationSource)) {
                  _tmpEventLocationSource = null
                } else {
                  _tmpEventLocationSource = _stmt.getText(_columnIndexOfEventLocationSource)
                }
                val _tmpEventLocationSemantic: String?
                if (_stmt.isNull(_columnIndexOfEventLocationSemantic)) {
                  _tmpEventLocationSemantic = null
                } else {
                  _tmpEventLocationSemantic =
                      _stmt.getText(_columnIndexOfEventLocationSemantic)
                }
                val _tmpReceiptPurchaseAddress: String?
                if (_stmt.isNull(_columnIndexOfReceiptPurchaseAddress)) {
                  _tmpReceiptPurchaseAddress = null
                } else {
                  _tmpReceiptPurchaseAddress =
                      _stmt.getText(_columnIndexOfReceiptPurchaseAddress)
                }
                val _tmpReceiptUseAddress: String?
                if (_stmt.isNull(_columnIndexOfReceiptUseAddress)) {
                  _tmpReceiptUseAddress = null
                } else {
                  _tmpReceiptUseAddress = _stmt.getText(_columnIndexOfReceiptUseAddress)
                }
                val _tmpRelatedReceiptAddress: String?
                if (_stmt.isNull(_columnIndexOfRelatedReceiptAddress)) {
                  _tmpRelatedReceiptAddress = null
                } else {
                  _tmpRelatedReceiptAddress =
                      _stmt.getText(_columnIndexOfRelatedReceiptAddress)
                }
                val _tmpContextSource: String?
                if (_stmt.isNull(_columnIndexOfContextSource)) {
                  _tmpContextSource = null
                } else {
                  _tmpContextSource = _stmt.getText(_columnIndexOfContextSource)
                }
                val _tmpEventAt: Long?
                if (_stmt.isNull(_columnIndexOfEventAt)) {
                  _tmpEventAt = null
                } else {
                  _tmpEventAt = _stmt.getLong(_columnIndexOfEventAt)
                }
                val _tmpSourceRelativePath: String
                // Read without a null check, which is safe because the SQL COALESCEs this column
                // to ''.
                _tmpSourceRelativePath = _stmt.getText(_columnIndexOfSourceRelativePath)
                // The constructor's argument order differs from the column order:
                // materialDocumentDate, read from column 19, is passed after contextSource and
                // before eventAt. Mapping by column position alone would therefore misplace it.
                _item =
                    JournalSourceRow(_tmpMediaId,_tmpReceiptId,_tmpUri,_tmpDisplayName,_tmpKind,_tmpSizeBytes,_tmpMaterialType,_tmpImageCategory,_tmpReceiptDate,_tmpAmountMinor,_tmpCurrency,_tmpVendor,_tmpSubject,_tmpPaymentMethod,_tmpReviewState,_tmpSourceCreatedAt,_tmpDiscoveredAt,_tmpExifTakenAt,_tmpCaptureTimeSource,_tmpFileCreatedAt,_tmpFileModifiedAt,_tmpExifLatitude,_tmpExifLongitude,_tmpDuplicateOriginalMediaId,_tmpDuplicateOriginalExifTakenAt,_tmpDuplicateOriginalCaptureTimeSource,_tmpDuplicateOriginalExifLatitude,_tmpDuplicateOriginalExifLongitude,_tmpDuplicateOriginalGeoCity,_tmpDuplicateOriginalGeoAddress,_tmpDuplicateOriginalLocationSource,_tmpDuplicateOriginalLocationSemantic,_tmpProjectId,_tmpProjectName,_tmpCustomerId,_tmpCustomerName,_tmpEventId,_tmpJournalId,_tmpActivityContent,_tmpJournalType,_tmpLocation,_tmpSourceReceiptId,_tmpRelationType,_tmpContextConfirmedDate,_tmpAssociationCount,_tmpDocumentType,_tmpBusinessCategoryCode,_tmpExtractedText,_tmpLocalVisualLabels,_tmpTimestampWatermarkLikely,_tmpWatermarkVerified,_tmpWatermarkRawText,_tmpWatermarkDateText,_tmpWatermarkTimeText,_tmpWatermarkLocationText,_tmpWatermarkResolvedLocation,_tmpDuplicateState,_tmpDuplicateGroupKey,_tmpSemanticAnalysisPending,_tmpPipelineSourceType,_tmpPipelineSourceDate,_tmpPipelineSourceDateSource,_tmpPipelineGeoCity,_tmpPipelineGeoAddress,_tmpPipelineOcrAddress,_tmpPipelineLocationSource,_tmpPipelineLocationSemantic,_tmpEventGeoCity,_tmpEventGeoAddress,_tmpEventOcrAddress,_tmpEventLocationSource,_tmpEventLocationSemantic,_tmpReceiptPurchaseAddress,_tmpReceiptUseAddress,_tmpRelatedReceiptAddress,_tmpContextSource,_tmpMaterialDocumentDate,_tmpEventAt,_tmpSourceRelativePath)
                _result.add(_item)
              }
            // An empty range or a range with no matches returns an empty list.
            return _result
        } finally {
          _stmt.close()
        }
    }

  public override suspend fun getSourceRowsBetween(start: Long, endExclusive: Long):
      List<JournalSourceRow> {
    // One-shot read of the same SQL as the Flow version, sharing its positional mapper. The SELECT
    // list must therefore match indices 0 to 78 there, and the three copies of the query must
    // change together.
    val _sql: String = """
            SELECT
                m.id AS mediaId,
                r.id AS receiptId,
                m.uri AS uri,
                m.displayName AS displayName,
                m.kind AS kind,
                m.sizeBytes AS sizeBytes,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') != '' THEN ma.materialTypeOverride
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT') THEN 'BILL'
                    WHEN COALESCE(da.documentType,'UNKNOWN') = 'QUOTE' THEN 'QUOTE'
                    WHEN COALESCE(da.documentType,'UNKNOWN') IN ('RECEIPT','INVOICE') THEN 'RECEIPT'
                    WHEN r.id IS NOT NULL AND r.reviewState != 'NOT_RECEIPT' THEN 'RECEIPT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ps.sourceType,'') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind = 'IMAGE' AND COALESCE(ia.imageCategory,'UNCLASSIFIED') = 'SCREENSHOT' THEN 'SCREENSHOT'
                    WHEN m.kind IN ('IMAGE','RECEIPT') THEN 'PHOTO'
                    WHEN m.kind = 'VIDEO' THEN 'VIDEO'
                    WHEN m.kind = 'PDF' THEN 'PDF'
                    WHEN m.kind = 'WORD' THEN 'WORD'
                    WHEN m.kind = 'EXCEL' THEN 'EXCEL'
                    ELSE 'OTHER'
                END AS materialType,
                ia.imageCategory AS imageCategory,
                r.receiptDate AS receiptDate,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    THEN COALESCE(NULLIF(ma.amountMinor, 0), NULLIF(r.amountMinor, 0), 0)
                    ELSE COALESCE(NULLIF(r.amountMinor, 0), NULLIF(ma.amountMinor, 0), 0)
                END AS amountMinor,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('BILL','QUOTE')
                      OR COALESCE(da.documentType,'UNKNOWN') IN ('BILL','UTILITY_BILL','CREDIT_CARD_STATEMENT','QUOTE')
                    THEN COALESCE(NULLIF(ma.currency, ''), NULLIF(r.currency, ''), '')
                    ELSE COALESCE(NULLIF(r.currency, ''), NULLIF(ma.currency, ''), '')
                END AS currency,
                COALESCE(NULLIF(r.vendor, ''), NULLIF(ma.seller, ''), NULLIF(ma.payee, '')) AS vendor,
                r.subject AS subject,
                r.paymentMethod AS paymentMethod,
                r.reviewState AS reviewState,
                m.sourceCreatedAt AS sourceCreatedAt,
                m.discoveredAt AS discoveredAt,
                fm.exifTakenAt AS exifTakenAt,
                NULLIF(fm.captureTimeSource, '') AS captureTimeSource,
                NULLIF(ma.documentDate, 0) AS materialDocumentDate,
                fm.createdAt AS fileCreatedAt,
                fm.modifiedAt AS fileModifiedAt,
                fm.exifLatitude AS exifLatitude,
                fm.exifLongitude AS exifLongitude,
                dia.mediaId AS duplicateOriginalMediaId,
                dfm.exifTakenAt AS duplicateOriginalExifTakenAt,
                NULLIF(dfm.captureTimeSource, '') AS duplicateOriginalCaptureTimeSource,
                dfm.exifLatitude AS duplicateOriginalExifLatitude,
                dfm.exifLongitude AS duplicateOriginalExifLongitude,
                NULLIF(dps.geoCity, '') AS duplicateOriginalGeoCity,
                NULLIF(dps.geoAddress, '') AS duplicateOriginalGeoAddress,
                NULLIF(dps.locationSource, '') AS duplicateOriginalLocationSource,
                NULLIF(dps.locationSemantic, '') AS duplicateOriginalLocationSemantic,
                COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AS projectId,
                p.value AS projectName,
                COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AS customerId,
                c.value AS customerName,
                COALESCE(rc.eventId, mc.eventId) AS eventId,
                COALESCE(rc.journalId, mc.journalId) AS journalId,
                COALESCE(NULLIF(rc.activityContent, ''), NULLIF(mc.activityContent, ''), NULLIF(ev.activityContent, ''), NULLIF(e.project, '')) AS activityContent,
                COALESCE(rc.journalType, mc.journalType) AS journalType,
                NULLIF(ev.location, '') AS location,
                mc.sourceReceiptId AS sourceReceiptId,
                mc.relationType AS relationType,
                COALESCE(
                    CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                    CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END
                ) AS contextConfirmedDate,
                CASE WHEN r.id IS NULL THEN 0 ELSE (
                    SELECT COUNT(DISTINCT fa.mediaId) FROM file_association fa
                    WHERE fa.receiptId = r.id AND fa.status = 'CONFIRMED'
                      AND fa.mediaId NOT IN (SELECT mediaId FROM file_duplicate WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
                      AND fa.mediaId NOT IN (SELECT mediaId FROM image_analysis WHERE duplicateState IN ('PENDING_REVIEW','DISCARDED'))
                ) END AS associationCount,
                da.documentType AS documentType,
                da.businessCategoryCode AS businessCategoryCode,
                SUBSTR(COALESCE(NULLIF(r.ocrText, ''), NULLIF(da.extractedText, ''), ''), 1, 1200) AS extractedText,
                NULLIF(da.localVisualLabels, '') AS localVisualLabels,
                COALESCE(ia.timestampWatermarkLikely, 0) AS timestampWatermarkLikely,
                CASE WHEN we.mediaId IS NULL THEN 0 ELSE 1 END AS watermarkVerified,
                NULLIF(we.rawText, '') AS watermarkRawText,
                NULLIF(we.dateText, '') AS watermarkDateText,
                NULLIF(we.timeText, '') AS watermarkTimeText,
                NULLIF(we.locationText, '') AS watermarkLocationText,
                NULLIF(we.resolvedLocation, '') AS watermarkResolvedLocation,
                CASE
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN ia.duplicateState
                    WHEN COALESCE(fd.duplicateState,'NOT_CHECKED') IN ('PENDING_REVIEW','PREFERRED','KEEP','DISCARDED') THEN fd.duplicateState
                    WHEN COALESCE(ia.duplicateState,'NOT_CHECKED') != 'NOT_CHECKED' THEN ia.duplicateState
                    ELSE fd.duplicateState
                END AS duplicateState,
                COALESCE(NULLIF(ia.duplicateGroupKey,''), NULLIF(fd.duplicateGroupKey,''), NULLIF(ia.contentHash,''), NULLIF(fd.contentHash,'')) AS duplicateGroupKey,
                CASE
                    WHEN COALESCE(ma.materialTypeOverride,'') IN ('PHOTO','SCREENSHOT') THEN 0
                    WHEN m.kind = 'IMAGE' AND COALESCE(m.candidateState,'PENDING') IN
                        ('PENDING','RUNNING','LIKELY_RECEIPT','UNCERTAIN','FAILED') THEN 1
                    WHEN EXISTS (
                        SELECT 1 FROM processing_task semantic_task
                        WHERE semantic_task.mediaId = m.id
                          AND semantic_task.taskType IN ('CLASSIFY','OCR','DOCUMENT_PARSE','RECEIPT_SEMANTIC_AUDIT')
                          AND semantic_task.state IN ('PENDING','RUNNING')
                    ) THEN 1
                    ELSE 0
                END AS semanticAnalysisPending,
                NULLIF(ps.sourceType, '') AS pipelineSourceType,
                NULLIF(ps.sourceDate, 0) AS pipelineSourceDate,
                NULLIF(ps.sourceDateSource, '') AS pipelineSourceDateSource,
                NULLIF(ps.geoCity, '') AS pipelineGeoCity,
                NULLIF(ps.geoAddress, '') AS pipelineGeoAddress,
                NULLIF(ps.ocrAddress, '') AS pipelineOcrAddress,
                NULLIF(ps.locationSource, '') AS pipelineLocationSource,
                NULLIF(ps.locationSemantic, '') AS pipelineLocationSemantic,
                NULLIF(ev.geoCity, '') AS eventGeoCity,
                NULLIF(ev.geoAddress, '') AS eventGeoAddress,
                NULLIF(ev.ocrAddress, '') AS eventOcrAddress,
                NULLIF(ev.locationSource, '') AS eventLocationSource,
                NULLIF(ev.locationSemantic, '') AS eventLocationSemantic,
                NULLIF(e.purchaseAddress, '') AS receiptPurchaseAddress,
                NULLIF(e.useAddress, '') AS receiptUseAddress,
                COALESCE(NULLIF(se.purchaseAddress, ''), NULLIF(se.useAddress, '')) AS relatedReceiptAddress,
                COALESCE(rc.source, mc.source, '') AS contextSource,
                ev.eventAt AS eventAt,
                COALESCE(m.relativePath,'') AS sourceRelativePath
            FROM media_file m
            LEFT JOIN receipt r ON r.sourceMediaId = m.id
            LEFT JOIN expense_association e ON e.receiptId = r.id
            LEFT JOIN receipt_link_context rc ON rc.receiptId = r.id
            LEFT JOIN media_link_context mc ON mc.mediaId = m.id
            LEFT JOIN receipt sr ON sr.id = mc.sourceReceiptId
            LEFT JOIN expense_association se ON se.receiptId = sr.id
            LEFT JOIN custom_option p ON p.id = COALESCE(rc.projectId, mc.projectId, (SELECT id FROM custom_option po WHERE po.optionType = 'PROJECT' AND po.value = e.project LIMIT 1)) AND p.optionType = 'PROJECT'
            LEFT JOIN custom_option c ON c.id = COALESCE(rc.customerId, mc.customerId, (SELECT id FROM custom_option co WHERE co.optionType = 'CUSTOMER' AND co.value = e.customer LIMIT 1)) AND c.optionType = 'CUSTOMER'
            LEFT JOIN event_record ev ON ev.id = COALESCE(rc.eventId, mc.eventId)
            LEFT JOIN journal_record j ON j.id = COALESCE(rc.journalId, mc.journalId)
            LEFT JOIN image_analysis ia ON ia.mediaId = m.id
            LEFT JOIN watermark_evidence we ON we.mediaId = m.id
                AND we.source IN ('LOCAL_SPATIAL_OCR','USER','CLOUD_AI')
            LEFT JOIN image_analysis dia ON dia.mediaId = (
                SELECT ia2.mediaId
                FROM image_analysis ia2
                JOIN media_file dm ON dm.id = ia2.mediaId
                /* SQLite does not allow an outer-query column reference in this scalar
                   subquery's ORDER BY. Bind the current outer media row as a local alias so
                   KSP/Room can verify the query while preserving the nearest-capture rule. */
                JOIN media_file current_m ON current_m.id = m.id
                LEFT JOIN file_metadata dfm2 ON dfm2.mediaId = ia2.mediaId
                WHERE COALESCE(ia.timestampWatermarkLikely, 0) = 1
                  AND COALESCE(ia.duplicateGroupKey, '') != ''
                  AND ia2.duplicateGroupKey = ia.duplicateGroupKey
                  AND ia2.mediaId != m.id
                  AND COALESCE(ia2.timestampWatermarkLikely, 0) = 0
                  AND dm.isDeleted = 0 AND dm.isImported = 1
                  AND COALESCE(dm.sourceState, 'ACTIVE') != 'MISSING'
                ORDER BY
                  CASE WHEN dfm2.exifLatitude IS NOT NULL AND dfm2.exifLongitude IS NOT NULL THEN 0 ELSE 1 END,
                  ABS(COALESCE(dm.sourceCreatedAt, 0) - COALESCE(current_m.sourceCreatedAt, 0)),
                  ia2.mediaId ASC
                LIMIT 1
            )
            LEFT JOIN file_metadata dfm ON dfm.mediaId = dia.mediaId
            LEFT JOIN pipeline_state dps ON dps.mediaId = dia.mediaId
            LEFT JOIN file_duplicate fd ON fd.mediaId = m.id
            LEFT JOIN file_metadata fm ON fm.mediaId = m.id
            LEFT JOIN document_analysis da ON da.mediaId = m.id
            LEFT JOIN material_attribute ma ON ma.mediaId = m.id
            LEFT JOIN pipeline_state ps ON ps.mediaId = m.id
            WHERE m.isDeleted = 0 AND m.isImported = 1 AND COALESCE(m.sourceState, 'ACTIVE') != 'MISSING'
              AND COALESCE(ia.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
              AND COALESCE(fd.duplicateState, 'NOT_CHECKED') NOT IN ('PENDING_REVIEW','DISCARDED')
              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END >= ?
              AND CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END < ?
            ORDER BY CASE WHEN m.kind IN ('IMAGE','RECEIPT','VIDEO') THEN
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.createdAt, 0), NULLIF(fm.modifiedAt, 0), NULLIF(ma.documentDate, 0),
                      NULLIF(r.receiptDate, 0), m.discoveredAt
                    )
                  ELSE
                    COALESCE(
                      CASE WHEN rc.source = 'USER' THEN NULLIF(rc.confirmedDate, 0) END,
                      CASE WHEN mc.source = 'USER' THEN NULLIF(mc.confirmedDate, 0) END,
                      NULLIF(ma.documentDate, 0), NULLIF(r.receiptDate, 0), NULLIF(ps.sourceDate, 0),
                      NULLIF(fm.exifTakenAt, 0), NULLIF(m.sourceCreatedAt, 0), NULLIF(fm.createdAt, 0),
                      NULLIF(fm.modifiedAt, 0), m.discoveredAt
                    )
                  END DESC, m.id DESC
        """
    // read-only, not wrapped in a transaction
    return performSuspending(__db, true, false) { _connection ->
        observeSourceRowsBetween(_sql, start, endExclusive, _connection)
    }
  }


    // Runs the diagnostic source query bound to [start, endExclusive) and the row limit,
    // and maps every result row into a JournalSourceRow.
    private fun readDiagnosticSourceRows(
        _sql: String,
        start: Long,
        endExclusive: Long,
        limit: Int,
        _connection: SQLiteConnection,
    ): List<JournalSourceRow> {
        // The statement has three placeholders, unlike the two in the positional mapper, because
        // the outer LIMIT adds one.
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex = 1
        try {
            _stmt.bindLong(_argIndex, start)
            _argIndex = 2
            _stmt.bindLong(_argIndex, endExclusive)
            _argIndex = 3
            // limit fills the outer LIMIT placeholder, the last ? in the SQL, and a negative value
            // lifts the cap.
            _stmt.bindLong(_argIndex, limit.toLong())
            // Columns are looked up by alias, so reordering SELECT expressions inside the subquery
            // is harmless here. Renaming or dropping an alias makes getColumnIndexOrThrow fail on
            // the first run.
            val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
            val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
            val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
            val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
            val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
            val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
            val _columnIndexOfMaterialType: Int = getColumnIndexOrThrow(_stmt, "materialType")
            val _columnIndexOfImageCategory: Int = getColumnIndexOrThrow(_stmt, "imageCategory")
            val _columnIndexOfReceiptDate: Int = getColumnIndexOrThrow(_stmt, "receiptDate")
            val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
            val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
            val _columnIndexOfVendor: Int = getColumnIndexOrThrow(_stmt, "vendor")
            val _columnIndexOfSubject: Int = getColumnIndexOrThrow(_stmt, "subject")
            val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
            val _columnIndexOfReviewState: Int = getColumnIndexOrThrow(_stmt, "reviewState")
            val _columnIndexOfSourceCreatedAt: Int = getColumnIndexOrThrow(_stmt, "sourceCreatedAt")
            val _columnIndexOfDiscoveredAt: Int = getColumnIndexOrThrow(_stmt, "discoveredAt")
            val _columnIndexOfExifTakenAt: Int = getColumnIndexOrThrow(_stmt, "exifTakenAt")
            val _columnIndexOfCaptureTimeSource: Int = getColumnIndexOrThrow(_stmt, "captureTimeSource")
            val _columnIndexOfMaterialDocumentDate: Int = getColumnIndexOrThrow(_stmt, "materialDocumentDate")
            val _columnIndexOfFileCreatedAt: Int = getColumnIndexOrThrow(_stmt, "fileCreatedAt")
            val _columnIndexOfFileModifiedAt: Int = getColumnIndexOrThrow(_stmt, "fileModifiedAt")
            val _columnIndexOfExifLatitude: Int = getColumnIndexOrThrow(_stmt, "exifLatitude")
            val _columnIndexOfExifLongitude: Int = getColumnIndexOrThrow(_stmt, "exifLongitude")
            val _columnIndexOfDuplicateOriginalMediaId: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalMediaId")
            val _columnIndexOfDuplicateOriginalExifTakenAt: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalExifTakenAt")
            val _columnIndexOfDuplicateOriginalCaptureTimeSource: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalCaptureTimeSource")
            val _columnIndexOfDuplicateOriginalExifLatitude: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalExifLatitude")
            val _columnIndexOfDuplicateOriginalExifLongitude: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalExifLongitude")
            val _columnIndexOfDuplicateOriginalGeoCity: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalGeoCity")
            val _columnIndexOfDuplicateOriginalGeoAddress: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalGeoAddress")
            val _columnIndexOfDuplicateOriginalLocationSource: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalLocationSource")
            val _columnIndexOfDuplicateOriginalLocationSemantic: Int =
                getColumnIndexOrThrow(_stmt, "duplicateOriginalLocationSemantic")
            val _columnIndexOfProjectId: Int = getColumnIndexOrThrow(_stmt, "projectId")
            val _columnIndexOfProjectName: Int = getColumnIndexOrThrow(_stmt, "projectName")
            val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
            val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
            val _columnIndexOfEventId: Int = getColumnIndexOrThrow(_stmt, "eventId")
            val _columnIndexOfJournalId: Int = getColumnIndexOrThrow(_stmt, "journalId")
            val _columnIndexOfActivityContent: Int = getColumnIndexOrThrow(_stmt, "activityContent")
            val _columnIndexOfJournalType: Int = getColumnIndexOrThrow(_stmt, "journalType")
            val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
            val _columnIndexOfSourceReceiptId: Int = getColumnIndexOrThrow(_stmt, "sourceReceiptId")
            val _columnIndexOfRelationType: Int = getColumnIndexOrThrow(_stmt, "relationType")
            val _columnIndexOfContextConfirmedDate: Int = getColumnIndexOrThrow(_stmt, "contextConfirmedDate")
            val _columnIndexOfAssociationCount: Int = getColumnIndexOrThrow(_stmt, "associationCount")
            val _columnIndexOfDocumentType: Int = getColumnIndexOrThrow(_stmt, "documentType")
            val _columnIndexOfBusinessCategoryCode: Int = getColumnIndexOrThrow(_stmt, "businessCategoryCode")
            val _columnIndexOfExtractedText: Int = getColumnIndexOrThrow(_stmt, "extractedText")
            val _columnIndexOfLocalVisualLabels: Int = getColumnIndexOrThrow(_stmt, "localVisualLabels")
            val _columnIndexOfTimestampWatermarkLikely: Int =
                getColumnIndexOrThrow(_stmt, "timestampWatermarkLikely")
            val _columnIndexOfWatermarkVerified: Int = getColumnIndexOrThrow(_stmt, "watermarkVerified")
            val _columnIndexOfWatermarkRawText: Int = getColumnIndexOrThrow(_stmt, "watermarkRawText")
            val _columnIndexOfWatermarkDateText: Int = getColumnIndexOrThrow(_stmt, "watermarkDateText")
            val _columnIndexOfWatermarkTimeText: Int = getColumnIndexOrThrow(_stmt, "watermarkTimeText")
            val _columnIndexOfWatermarkLocationText: Int = getColumnIndexOrThrow(_stmt, "watermarkLocationText")
            val _columnIndexOfWatermarkResolvedLocation: Int =
                getColumnIndexOrThrow(_stmt, "watermarkResolvedLocation")
            val _columnIndexOfDuplicateState: Int = getColumnIndexOrThrow(_stmt, "duplicateState")
            val _columnIndexOfDuplicateGroupKey: Int = getColumnIndexOrThrow(_stmt, "duplicateGroupKey")
            val _columnIndexOfSemanticAnalysisPending: Int =
                getColumnIndexOrThrow(_stmt, "semanticAnalysisPending")
            val _columnIndexOfPipelineSourceType: Int = getColumnIndexOrThrow(_stmt, "pipelineSourceType")
            val _columnIndexOfPipelineSourceDate: Int = getColumnIndexOrThrow(_stmt, "pipelineSourceDate")
            val _columnIndexOfPipelineSourceDateSource: Int =
                getColumnIndexOrThrow(_stmt, "pipelineSourceDateSource")
            val _columnIndexOfPipelineGeoCity: Int = getColumnIndexOrThrow(_stmt, "pipelineGeoCity")
            val _columnIndexOfPipelineGeoAddress: Int = getColumnIndexOrThrow(_stmt, "pipelineGeoAddress")
            val _columnIndexOfPipelineOcrAddress: Int = getColumnIndexOrThrow(_stmt, "pipelineOcrAddress")
            val _columnIndexOfPipelineLocationSource: Int = getColumnIndexOrThrow(_stmt, "pipelineLocationSource")
            val _columnIndexOfPipelineLocationSemantic: Int =
                getColumnIndexOrThrow(_stmt, "pipelineLocationSemantic")
            val _columnIndexOfEventGeoCity: Int = getColumnIndexOrThrow(_stmt, "eventGeoCity")
            val _columnIndexOfEventGeoAddress: Int = getColumnIndexOrThrow(_stmt, "eventGeoAddress")
            val _columnIndexOfEventOcrAddress: Int = getColumnIndexOrThrow(_stmt, "eventOcrAddress")
            val _columnIndexOfEventLocationSource: Int = getColumnIndexOrThrow(_stmt, "eventLocationSource")
            val _columnIndexOfEventLocationSemantic: Int = getColumnIndexOrThrow(_stmt, "eventLocationSemantic")
            val _columnIndexOfReceiptPurchaseAddress: Int = getColumnIndexOrThrow(_stmt, "receiptPurchaseAddress")
            val _columnIndexOfReceiptUseAddress: Int = getColumnIndexOrThrow(_stmt, "receiptUseAddress")
            val _columnIndexOfRelatedReceiptAddress: Int = getColumnIndexOrThrow(_stmt, "relatedReceiptAddress")
            val _columnIndexOfContextSource: Int = getColumnIndexOrThrow(_stmt, "contextSource")
            val _columnIndexOfEventAt: Int = getColumnIndexOrThrow(_stmt, "eventAt")
            val _columnIndexOfSourceRelativePath: Int = getColumnIndexOrThrow(_stmt, "sourceRelativePath")
            val _result: MutableList<JournalSourceRow> = mutableListOf()
            while (_stmt.step()) {
                // Each row is mapped field by field with inline null checks and the same
                // nullability as the positional mapper.
                val _tmpMediaId: Long = _stmt.getLong(_columnIndexOfMediaId)
                val _tmpReceiptId: Long? =
                    if (_stmt.isNull(_columnIndexOfReceiptId)) null else _stmt.getLong(_columnIndexOfReceiptId)
                val _tmpUri: String = _stmt.getText(_columnIndexOfUri)
                val _tmpDisplayName: String = _stmt.getText(_columnIndexOfDisplayName)
                val _tmp: String = _stmt.getText(_columnIndexOfKind)
                // As in the positional mapper, kind goes to the converter without a null check.
                val _tmpKind: MediaKind = __roomConverters.toMediaKind(_tmp)
                val _tmpSizeBytes: Long = _stmt.getLong(_columnIndexOfSizeBytes)
                val _tmpMaterialType: String = _stmt.getText(_columnIndexOfMaterialType)
                val _tmp_1: String? =
                    if (_stmt.isNull(_columnIndexOfImageCategory)) null else _stmt.getText(_columnIndexOfImageCategory)
                val _tmpImageCategory: ImageCategory? =
                    if (_tmp_1 == null) null else __roomConverters.toImageCategory(_tmp_1)
                val _tmpReceiptDate: Long? =
                    if (_stmt.isNull(_columnIndexOfReceiptDate)) null else _stmt.getLong(_columnIndexOfReceiptDate)
                val _tmpAmountMinor: Long? =
                    if (_stmt.isNull(_columnIndexOfAmountMinor)) null else _stmt.getLong(_columnIndexOfAmountMinor)
                val _tmpCurrency: String? =
                    if (_stmt.isNull(_columnIndexOfCurrency)) null else _stmt.getText(_columnIndexOfCurrency)
                val _tmpVendor: String? =
                    if (_stmt.isNull(_columnIndexOfVendor)) null else _stmt.getText(_columnIndexOfVendor)
                val _tmpSubject: String? =
                    if (_stmt.isNull(_columnIndexOfSubject)) null else _stmt.getText(_columnIndexOfSubject)
                val _tmpPaymentMethod: String? =
                    if (_stmt.isNull(_columnIndexOfPaymentMethod)) null else _stmt.getText(_columnIndexOfPaymentMethod)
                val _tmp_2: String? =
                    if (_stmt.isNull(_columnIndexOfReviewState)) null else _stmt.getText(_columnIndexOfReviewState)
                val _tmpReviewState: ReviewState? =
                    if (_tmp_2 == null) null else __roomConverters.toReviewState(_tmp_2)
                val _tmpSourceCreatedAt: Long = _stmt.getLong(_columnIndexOfSourceCreatedAt)
                val _tmpDiscoveredAt: Long = _stmt.getLong(_columnIndexOfDiscoveredAt)
                val _tmpExifTakenAt: Long? =
                    if (_stmt.isNull(_columnIndexOfExifTakenAt)) null else _stmt.getLong(_columnIndexOfExifTakenAt)
                val _tmpCaptureTimeSource: String? =
                    if (_stmt.isNull(_columnIndexOfCaptureTimeSource)) null
                    else _stmt.getText(_columnIndexOfCaptureTimeSource)
                val _tmpMaterialDocumentDate: Long? =
                    if (_stmt.isNull(_columnIndexOfMaterialDocumentDate)) null
                    else _stmt.getLong(_columnIndexOfMaterialDocumentDate)
                val _tmpFileCreatedAt: Long? =
                    if (_stmt.isNull(_columnIndexOfFileCreatedAt)) null else _stmt.getLong(_columnIndexOfFileCreatedAt)
                val _tmpFileModifiedAt: Long? =
                    if (_stmt.isNull(_columnIndexOfFileModifiedAt)) null
                    else _stmt.getLong(_columnIndexOfFileModifiedAt)
                val _tmpExifLatitude: Double? =
                    if (_stmt.isNull(_columnIndexOfExifLatitude)) null else _stmt.getDouble(_columnIndexOfExifLatitude)
                val _tmpExifLongitude: Double? =
                    if (_stmt.isNull(_columnIndexOfExifLongitude)) null
                    else _stmt.getDouble(_columnIndexOfExifLongitude)
                val _tmpDuplicateOriginalMediaId: Long? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalMediaId)) null
                    else _stmt.getLong(_columnIndexOfDuplicateOriginalMediaId)
                val _tmpDuplicateOriginalExifTakenAt: Long? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifTakenAt)) null
                    else _stmt.getLong(_columnIndexOfDuplicateOriginalExifTakenAt)
                val _tmpDuplicateOriginalCaptureTimeSource: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalCaptureTimeSource)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalCaptureTimeSource)
                val _tmpDuplicateOriginalExifLatitude: Double? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLatitude)) null
                    else _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLatitude)
                val _tmpDuplicateOriginalExifLongitude: Double? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalExifLongitude)) null
                    else _stmt.getDouble(_columnIndexOfDuplicateOriginalExifLongitude)
                val _tmpDuplicateOriginalGeoCity: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoCity)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalGeoCity)
                val _tmpDuplicateOriginalGeoAddress: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalGeoAddress)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalGeoAddress)
                val _tmpDuplicateOriginalLocationSource: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSource)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalLocationSource)
                val _tmpDuplicateOriginalLocationSemantic: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateOriginalLocationSemantic)) null
                    else _stmt.getText(_columnIndexOfDuplicateOriginalLocationSemantic)
                val _tmpProjectId: Long? =
                    if (_stmt.isNull(_columnIndexOfProjectId)) null else _stmt.getLong(_columnIndexOfProjectId)
                val _tmpProjectName: String? =
                    if (_stmt.isNull(_columnIndexOfProjectName)) null else _stmt.getText(_columnIndexOfProjectName)
                val _tmpCustomerId: Long? =
                    if (_stmt.isNull(_columnIndexOfCustomerId)) null else _stmt.getLong(_columnIndexOfCustomerId)
                val _tmpCustomerName: String? =
                    if (_stmt.isNull(_columnIndexOfCustomerName)) null else _stmt.getText(_columnIndexOfCustomerName)
                val _tmpEventId: Long? =
                    if (_stmt.isNull(_columnIndexOfEventId)) null else _stmt.getLong(_columnIndexOfEventId)
                val _tmpJournalId: Long? =
                    if (_stmt.isNull(_columnIndexOfJournalId)) null else _stmt.getLong(_columnIndexOfJournalId)
                val _tmpActivityContent: String? =
                    if (_stmt.isNull(_columnIndexOfActivityContent)) null
                    else _stmt.getText(_columnIndexOfActivityContent)
                val _tmpJournalType: String? =
                    if (_stmt.isNull(_columnIndexOfJournalType)) null else _stmt.getText(_columnIndexOfJournalType)
                val _tmpLocation: String? =
                    if (_stmt.isNull(_columnIndexOfLocation)) null else _stmt.getText(_columnIndexOfLocation)
                val _tmpSourceReceiptId: Long? =
                    if (_stmt.isNull(_columnIndexOfSourceReceiptId)) null
                    else _stmt.getLong(_columnIndexOfSourceReceiptId)
                val _tmpRelationType: String? =
                    if (_stmt.isNull(_columnIndexOfRelationType)) null else _stmt.getText(_columnIndexOfRelationType)
                val _tmpContextConfirmedDate: Long? =
                    if (_stmt.isNull(_columnIndexOfContextConfirmedDate)) null
                    else _stmt.getLong(_columnIndexOfContextConfirmedDate)
                // The association count is narrowed to Int, which is safe because the SQL yields
                // the literal 0 or a COUNT.
                val _tmpAssociationCount: Int = _stmt.getLong(_columnIndexOfAssociationCount).toInt()
                val _tmp_3: String? =
                    if (_stmt.isNull(_columnIndexOfDocumentType)) null else _stmt.getText(_columnIndexOfDocumentType)
                val _tmpDocumentType: DocumentType? =
                    if (_tmp_3 == null) null else __roomConverters.toDocumentType(_tmp_3)
                val _tmpBusinessCategoryCode: String? =
                    if (_stmt.isNull(_columnIndexOfBusinessCategoryCode)) null
                    else _stmt.getText(_columnIndexOfBusinessCategoryCode)
                val _tmpExtractedText: String? =
                    if (_stmt.isNull(_columnIndexOfExtractedText)) null else _stmt.getText(_columnIndexOfExtractedText)
                val _tmpLocalVisualLabels: String? =
                    if (_stmt.isNull(_columnIndexOfLocalVisualLabels)) null
                    else _stmt.getText(_columnIndexOfLocalVisualLabels)
                // Any nonzero stored value of the watermark flag maps to true.
                val _tmpTimestampWatermarkLikely: Boolean =
                    _stmt.getLong(_columnIndexOfTimestampWatermarkLikely).toInt() != 0
                val _tmp_5: Int = _stmt.getLong(_columnIndexOfWatermarkVerified).toInt()
                val _tmpWatermarkVerified: Boolean = _tmp_5 != 0
                val _tmpWatermarkRawText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkRawText)) null
                    else _stmt.getText(_columnIndexOfWatermarkRawText)
                val _tmpWatermarkDateText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkDateText)) null
                    else _stmt.getText(_columnIndexOfWatermarkDateText)
                val _tmpWatermarkTimeText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkTimeText)) null
                    else _stmt.getText(_columnIndexOfWatermarkTimeText)
                val _tmpWatermarkLocationText: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkLocationText)) null
                    else _stmt.getText(_columnIndexOfWatermarkLocationText)
                val _tmpWatermarkResolvedLocation: String? =
                    if (_stmt.isNull(_columnIndexOfWatermarkResolvedLocation)) null
                    else _stmt.getText(_columnIndexOfWatermarkResolvedLocation)
                val _tmp_6: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateState)) null else _stmt.getText(_columnIndexOfDuplicateState)
                val _tmpDuplicateState: DuplicateState? =
                    if (_tmp_6 == null) null else __roomConverters.toDuplicateState(_tmp_6)
                val _tmpDuplicateGroupKey: String? =
                    if (_stmt.isNull(_columnIndexOfDuplicateGroupKey)) null
                    else _stmt.getText(_columnIndexOfDuplicateGroupKey)
                val _tmp_7: Int = _stmt.getLong(_columnIndexOfSemanticAnalysisPending).toInt()
                val _tmpSemanticAnalysisPending: Boolean = _tmp_7 != 0
                val _tmpPipelineSourceType: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineSourceType)) null
                    else _stmt.getText(_columnIndexOfPipelineSourceType)
                val _tmpPipelineSourceDate: Long? =
                    if (_stmt.isNull(_columnIndexOfPipelineSourceDate)) null
                    else _stmt.getLong(_columnIndexOfPipelineSourceDate)
                val _tmpPipelineSourceDateSource: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineSourceDateSource)) null
                    else _stmt.getText(_columnIndexOfPipelineSourceDateSource)
                val _tmpPipelineGeoCity: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineGeoCity)) null else _stmt.getText(_columnIndexOfPipelineGeoCity)
                val _tmpPipelineGeoAddress: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineGeoAddress)) null
                    else _stmt.getText(_columnIndexOfPipelineGeoAddress)
                val _tmpPipelineOcrAddress: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineOcrAddress)) null
                    else _stmt.getText(_columnIndexOfPipelineOcrAddress)
                val _tmpPipelineLocationSource: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineLocationSource)) null
                    else _stmt.getText(_columnIndexOfPipelineLocationSource)
                val _tmpPipelineLocationSemantic: String? =
                    if (_stmt.isNull(_columnIndexOfPipelineLocationSemantic)) null
                    else _stmt.getText(_columnIndexOfPipelineLocationSemantic)
                val _tmpEventGeoCity: String? =
                    if (_stmt.isNull(_columnIndexOfEventGeoCity)) null else _stmt.getText(_columnIndexOfEventGeoCity)
                val _tmpEventGeoAddress: String? =
                    if (_stmt.isNull(_columnIndexOfEventGeoAddress)) null else _stmt.getText(_columnIndexOfEventGeoAddress)
                val _tmpEventOcrAddress: String? =
                    if (_stmt.isNull(_columnIndexOfEventOcrAddress)) null else _stmt.getText(_columnIndexOfEventOcrAddress)
                val _tmpEventLocationSource: String? =
                    if (_stmt.isNull(_columnIndexOfEventLocationSource)) null
                    else _stmt.getText(_columnIndexOfEventLocationSource)
                val _tmpEventLocationSemantic: String? =
                    if (_stmt.isNull(_columnIndexOfEventLocationSemantic)) null
                    else _stmt.getText(_columnIndexOfEventLocationSemantic)
                val _tmpReceiptPurchaseAddress: String? =
                    if (_stmt.isNull(_columnIndexOfReceiptPurchaseAddress)) null
                    else _stmt.getText(_columnIndexOfReceiptPurchaseAddress)
                val _tmpReceiptUseAddress: String? =
                    if (_stmt.isNull(_columnIndexOfReceiptUseAddress)) null
                    else _stmt.getText(_columnIndexOfReceiptUseAddress)
                val _tmpRelatedReceiptAddress: String? =
                    if (_stmt.isNull(_columnIndexOfRelatedReceiptAddress)) null
                    else _stmt.getText(_columnIndexOfRelatedReceiptAddress)
                val _tmpContextSource: String? =
                    if (_stmt.isNull(_columnIndexOfContextSource)) null else _stmt.getText(_columnIndexOfContextSource)
                val _tmpEventAt: Long? =
                    if (_stmt.isNull(_columnIndexOfEventAt)) null else _stmt.getLong(_columnIndexOfEventAt)
                val _tmpSourceRelativePath: String = _stmt.getText(_columnIndexOfSourceRelativePath)
                // Same argument order as in the positional mapper, with materialDocumentDate again
                // near the end rather than at its column position.
                val _item = JournalSourceRow(
                    _tmpMediaId, _tmpReceiptId, _tmpUri, _tmpDisplayName,
                    _tmpKind, _tmpSizeBytes, _tmpMaterialType, _tmpImageCategory, _tmpReceiptDate, _tmpAmountMinor,
                    _tmpCurrency, _tmpVendor, _tmpSubject, _tmpPaymentMethod, _tmpReviewState, _tmpSourceCreatedAt,
                    _tmpDiscoveredAt, _tmpExifTakenAt, _tmpCaptureTimeSource, _tmpFileCreatedAt, _tmpFileModifiedAt,
                    _tmpExifLatitude, _tmpExifLongitude, _tmpDuplicateOriginalMediaId,
                    _tmpDuplicateOriginalExifTakenAt, _tmpDuplicateOriginalCaptureTimeSource,
                    _tmpDuplicateOriginalExifLatitude, _tmpDuplicateOriginalExifLongitude,
                    _tmpDuplicateOriginalGeoCity, _tmpDuplicateOriginalGeoAddress,
                    _tmpDuplicateOriginalLocationSource, _tmpDuplicateOriginalLocationSemantic, _tmpProjectId,
                    _tmpProjectName, _tmpCustomerId, _tmpCustomerName, _tmpEventId, _tmpJournalId,
                    _tmpActivityContent, _tmpJournalType, _tmpLocation, _tmpSourceReceiptId, _tmpRelationType,
                    _tmpContextConfirmedDate, _tmpAssociationCount, _tmpDocumentType, _tmpBusinessCategoryCode,
                    _tmpExtractedText, _tmpLocalVisualLabels, _tmpTimestampWatermarkLikely, _tmpWatermarkVerified,
                    _tmpWatermarkRawText, _tmpWatermarkDateText, _tmpWatermarkTimeText, _tmpWatermarkLocationText,
                    _tmpWatermarkResolvedLocation, _tmpDuplicateState, _tmpDuplicateGroupKey,
                    _tmpSemanticAnalysisPending, _tmpPipelineSourceType, _tmpPipelineSourceDate,
                    _tmpPipelineSourceDateSource, _tmpPipelineGeoCity, _tmpPipelineGeoAddress,
                    _tmpPipelineOcrAddress, _tmpPipelineLocationSource, _tmpPipelineLocationSemantic,
                    _tmpEventGeoCity, _tmpEventGeoAddress, _tmpEventOcrAddress, _tmpEventLocationSource,
                    _tmpEventLocationSemantic, _tmpReceiptPurchaseAddress, _tmpReceiptUseAddress,
                    _tmpRelatedReceiptAddress, _tmpContextSource, _tmpMaterialDocumentDate, _tmpEventAt,
                    _tmpSourceRelativePath,
                )
                _result.add(_item)
            }
            // Rows are returned in the inner query's order, already capped by the outer LIMIT.
            return _result
        } finally {
            _stmt.close()
        }
    }


  /**
   * Rewrites title, participants, weatherLocation and updatedAt for the journal found by type and
   * date; journalType and journalDate themselves stay as they are. If no journal matches, nothing
   * changes, no error is raised and no count is returned.
   */
  override suspend fun updateJournalDetailsUnfenced(
    journalType: String,
    journalDate: Long,
    title: String,
    participants: String,
    weatherLocation: String,
    updatedAt: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE journal_record
        |        SET title = ?,
        |            participants = ?,
        |            weatherLocation = ?,
        |            updatedAt = ?
        |        WHERE journalType = ? AND journalDate = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The four SET values bind first (positions 1 to 4), then the WHERE pair (5 and 6),
      // following the order of the ? marks in the SQL.
      _stmt.bindText(_argIndex, title)
      _argIndex = 2
      _stmt.bindText(_argIndex, participants)
      _argIndex = 3
      _stmt.bindText(_argIndex, weatherLocation)
      _argIndex = 4
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 5
      _stmt.bindText(_argIndex, journalType)
      _argIndex = 6
      _stmt.bindLong(_argIndex, journalDate)
      // The result of step is ignored; an UPDATE produces no rows to read.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills weatherLocation only when the stored value is NULL, empty or whitespace. It returns 1
   * when it fills one journal, and 0 when the journal already has a location or does not exist, so
   * a caller can tell whether its value was taken.
   */
  override suspend fun updateJournalWeatherLocationIfBlankUnfenced(
    journalType: String,
    journalDate: Long,
    weatherLocation: String,
    updatedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE journal_record
        |        SET weatherLocation = ?, updatedAt = ?
        |        WHERE journalType = ? AND journalDate = ?
        |          AND TRIM(COALESCE(weatherLocation, '')) = ''
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, weatherLocation)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, journalType)
      _argIndex = 4
      _stmt.bindLong(_argIndex, journalDate)
      _stmt.step()
      // getTotalChangedRows is read on the same connection right after step, so it reflects this
      // UPDATE.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unconditional version of the weather update. It overwrites any existing location and returns
   * the number of journals changed for that type and date.
   */
  override suspend fun updateJournalWeatherLocationUnfenced(
    journalType: String,
    journalDate: Long,
    weatherLocation: String,
    updatedAt: Long,
  ): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE journal_record
        |        SET weatherLocation = ?, updatedAt = ?
        |        WHERE journalType = ? AND journalDate = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, weatherLocation)
      _argIndex = 2
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 3
      _stmt.bindText(_argIndex, journalType)
      _argIndex = 4
      _stmt.bindLong(_argIndex, journalDate)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Blanks the location fields and sets locationSource and locationSemantic to NONE on automatic
   * events reached through an automatic media context of an IMAGE whose image_analysis says
   * SCREENSHOT. The ia.imageCategory test drops media without an analysis row despite the LEFT
   * JOIN. Latitude and longitude are left alone here, and an event shared with other media is
   * cleared too. The method returns how many events changed.
   */
  override suspend fun clearAutoScreenshotLocationsUnfenced(now: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE event_record
        |        SET location='', geoCity='', geoAddress='', ocrAddress='',
        |            locationSource='NONE', locationSemantic='NONE', updatedAt=?
        |        WHERE source!='USER' AND id IN (
        |            SELECT mc.eventId FROM media_link_context mc
        |            JOIN media_file m ON m.id=mc.mediaId
        |            LEFT JOIN image_analysis ia ON ia.mediaId=m.id
        |            WHERE mc.source!='USER' AND m.kind='IMAGE' AND ia.imageCategory='SCREENSHOT'
        |              AND mc.eventId IS NOT NULL
        |        )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      // now is the only bind and becomes updatedAt on every cleared event.
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the context row for mediaId. A missing row is not an error, and the events it pointed
   * at are left for deleteOrphanGeneratedEventsUnfenced.
   */
  override suspend fun deleteMediaContextUnfenced(mediaId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM media_link_context WHERE mediaId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets activityContent to archiveLabel on automatic media contexts that have no source receipt
   * and whose text is blank or made only of three or five question marks. Only imported,
   * non-deleted files of the listed document kinds qualify. USER contexts are never touched, and
   * the count of rewritten rows is returned.
   */
  override suspend fun repairUnrecognizedDocumentActivitiesUnfenced(archiveLabel: String, now: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE media_link_context
        |        SET activityContent = ?, updatedAt = ?
        |        WHERE source != 'USER'
        |          AND sourceReceiptId IS NULL
        |          AND TRIM(COALESCE(activityContent, '')) IN ('', '???', '?????')
        |          AND mediaId IN (
        |              SELECT id FROM media_file
        |              WHERE isDeleted = 0 AND isImported = 1
        |                AND kind IN ('PDF','WORD','EXCEL','POWERPOINT','DOCUMENT','EMAIL','ARCHIVE')
        |          )
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // archiveLabel binds to the SET value at position 1 and now to updatedAt at position 2.
      _stmt.bindText(_argIndex, archiveLabel)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes automatic events that no receipt or media context references and returns how many
   * went. The IS NOT NULL filters are required: a NULL in a NOT IN list makes the test NULL for
   * every row, which would delete nothing.
   */
  override suspend fun deleteOrphanGeneratedEventsUnfenced(): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM event_record
        |        WHERE source != 'USER'
        |          AND id NOT IN (SELECT eventId FROM receipt_link_context WHERE eventId IS NOT NULL)
        |          AND id NOT IN (SELECT eventId FROM media_link_context WHERE eventId IS NOT NULL)
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // No binds; the statement runs once and the change count is read straight after.
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every receipt context from oldId to newId and stamps updatedAt. Contexts with a NULL
   * projectId never match. Passing the same id twice still rewrites updatedAt on every matching
   * row.
   */
  override suspend fun replaceReceiptProjectIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE receipt_link_context SET projectId = ?, updatedAt = ? WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      // oldId is bound last because it belongs to the WHERE clause that follows the two SET
      // values.
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same move for media contexts; receipt contexts are handled by replaceReceiptProjectIdUnfenced,
   * so a full replacement takes both calls.
   */
  override suspend fun replaceMediaProjectIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_link_context SET projectId = ?, updatedAt = ? WHERE projectId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves receipt contexts from one customer option to another. The WHERE uses equality, so rows
   * without a customer stay unlinked.
   */
  override suspend fun replaceReceiptCustomerIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE receipt_link_context SET customerId = ?, updatedAt = ? WHERE customerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Media counterpart of replaceReceiptCustomerIdUnfenced, with the same bind order of newId, now,
   * oldId.
   */
  override suspend fun replaceMediaCustomerIdUnfenced(
    oldId: Long,
    newId: Long,
    now: Long,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE media_link_context SET customerId = ?, updatedAt = ? WHERE customerId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newId)
      _argIndex = 2
      _stmt.bindLong(_argIndex, now)
      _argIndex = 3
      _stmt.bindLong(_argIndex, oldId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlinks every receipt context from project id by setting projectId to NULL and stamping
   * updatedAt. The rest of each context, including event and journal links, stays.
   */
  override suspend fun clearReceiptProjectIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE receipt_link_context SET projectId = NULL, updatedAt = ? WHERE projectId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        // Here the timestamp comes first and the id second, the reverse of the parameter list
        // order.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the project link on media contexts the same way; a context without that project is
   * untouched.
   */
  override suspend fun clearMediaProjectIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE media_link_context SET projectId = NULL, updatedAt = ? WHERE projectId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets customerId to NULL on every receipt context that points at customer id.
   */
  override suspend fun clearReceiptCustomerIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE receipt_link_context SET customerId = NULL, updatedAt = ? WHERE customerId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Media counterpart of clearReceiptCustomerIdUnfenced, with the same now-then-id bind order.
   */
  override suspend fun clearMediaCustomerIdUnfenced(id: Long, now: Long) {
    val _sql: String = "UPDATE media_link_context SET customerId = NULL, updatedAt = ? WHERE customerId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Strips location, coordinates and semantics from automatic events tied to one media, either
   * through its own media context or through the contexts of receipts sourced from it, and marks
   * their time source SCREENSHOT_FILE_DATE. Events also used by another media's context or another
   * media's receipt are skipped. Example: event 9 linked from media 5 and media 6 is left alone
   * when sanitizing media 5. Returns the number of events changed.
   */
  override suspend fun sanitizeScreenshotEventsUnfenced(mediaId: Long, now: Long): Int = performSuspending(__db, false, true) { _connection ->
    val _sql: String = """UPDATE event_record SET location='', geoCity='', geoAddress='', ocrAddress='',
        latitude=NULL, longitude=NULL, locationSource='NONE', locationSemantic='NONE',
        eventTimeSource='SCREENSHOT_FILE_DATE', updatedAt=?
        WHERE source<>'USER' AND id IN (
            SELECT mc.eventId FROM media_link_context mc WHERE mc.mediaId=? AND mc.source<>'USER'
            UNION SELECT rc.eventId FROM receipt_link_context rc JOIN receipt r ON r.id=rc.receiptId
                WHERE r.sourceMediaId=? AND rc.source<>'USER')
          AND NOT EXISTS (SELECT 1 FROM media_link_context other WHERE other.eventId=event_record.id AND other.mediaId<>?)
          AND NOT EXISTS (SELECT 1 FROM receipt_link_context other JOIN receipt r ON r.id=other.receiptId
              WHERE other.eventId=event_record.id AND r.sourceMediaId<>?)""".trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // now fills updatedAt at position 1, then mediaId is bound four times (positions 2 to 5),
      // once for each place the SQL names the media: the two selecting subqueries and the two
      // exclusion checks.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, mediaId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, mediaId)
      _argIndex = 4
      _stmt.bindLong(_argIndex, mediaId)
      _argIndex = 5
      _stmt.bindLong(_argIndex, mediaId)
      _stmt.step()
      // The changed-row count covers this one UPDATE only, read on the same connection before the
      // statement closes.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Holds the only static member of the class.
   */
  public companion object {
    /**
     * Reports no converter classes for the database to supply; this class builds its
     * RoomConverters instance itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
