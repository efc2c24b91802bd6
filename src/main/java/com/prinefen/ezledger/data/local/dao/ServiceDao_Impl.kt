/*
 * Implements ServiceDao over a Room database for the service ledger tables: people, objects, day
 * records, segments, evidence links, compensation rules, billing, payment requests and monthly
 * snapshots. Ten upsert adapters are built once in init, and each pairs an INSERT with an UPDATE
 * keyed on the table's primary key. The plain upsert methods defer to ServiceDao's own bodies
 * inside a suspending transaction. The Unfenced variants drive the adapters directly on a writer
 * connection. fenceOwnsClaim reads a queue lease, and the observe methods return Flows that re-run
 * their SELECT whenever a table they name changes.
 */
package com.prinefen.ezledger.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.prinefen.ezledger.data.local.ServiceEvidenceChainRow
import com.prinefen.ezledger.data.local.entity.CompensationRuleEntity
import com.prinefen.ezledger.data.local.entity.MonthlyReportSnapshotEntity
import com.prinefen.ezledger.data.local.entity.PaymentRequestEntity
import com.prinefen.ezledger.data.local.entity.PaymentRequestRecordEntity
import com.prinefen.ezledger.data.local.entity.ServiceBillingPaymentEntity
import com.prinefen.ezledger.data.local.entity.ServiceDayRecordEntity
import com.prinefen.ezledger.data.local.entity.ServiceEvidenceLinkEntity
import com.prinefen.ezledger.data.local.entity.ServiceObjectEntity
import com.prinefen.ezledger.data.local.entity.ServicePersonEntity
import com.prinefen.ezledger.data.local.entity.ServiceSegmentEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * The class holds no per-call state beyond the database and the adapters. Each adapter keeps only
 * its SQL text and binding logic, and the connection is supplied on every call by
 * performSuspending or createFlow, so one instance serves every caller.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class ServiceDao_Impl(
  __db: RoomDatabase,
) : ServiceDao {
  /**
   * The single database handle behind every method. All transactions, connection leasing and table
   * invalidation for the Flows go through it, so a write made here wakes any observe Flow that
   * names the written table.
   */
  private val __db: RoomDatabase

  /**
   * Each EntityUpsertAdapter first runs its INSERT. If SQLite rejects the insert with a uniqueness
   * or primary-key conflict, it runs the UPDATE with the same entity. Any other failure, such as a
   * NOT NULL or foreign-key violation, propagates to the caller.
   */
  private val __upsertAdapterOfServicePersonEntity: EntityUpsertAdapter<ServicePersonEntity>

  private val __upsertAdapterOfServiceObjectEntity: EntityUpsertAdapter<ServiceObjectEntity>

  private val __upsertAdapterOfServiceDayRecordEntity: EntityUpsertAdapter<ServiceDayRecordEntity>

  private val __upsertAdapterOfServiceSegmentEntity: EntityUpsertAdapter<ServiceSegmentEntity>

  /**
   * This table's columns are snake_case (service_record_id, linked_at and so on), unlike the
   * camelCase columns of the other tables. Hand-written SQL against it, such as the evidence-chain
   * join, must use these names.
   */
  private val __upsertAdapterOfServiceEvidenceLinkEntity:
      EntityUpsertAdapter<ServiceEvidenceLinkEntity>

  private val __upsertAdapterOfCompensationRuleEntity: EntityUpsertAdapter<CompensationRuleEntity>

  private val __upsertAdapterOfServiceBillingPaymentEntity:
      EntityUpsertAdapter<ServiceBillingPaymentEntity>

  private val __upsertAdapterOfPaymentRequestEntity: EntityUpsertAdapter<PaymentRequestEntity>

  /**
   * payment_request_record has no single id column. Its adapter identifies a row by the pair of
   * paymentRequestId and serviceRecordId, so its upsert returns no id.
   */
  private val __upsertAdapterOfPaymentRequestRecordEntity:
      EntityUpsertAdapter<PaymentRequestRecordEntity>

  private val __upsertAdapterOfMonthlyReportSnapshotEntity:
      EntityUpsertAdapter<MonthlyReportSnapshotEntity>
  /**
   * __db is stored before the adapters are created. None of the adapters touches the database
   * during construction; they receive a connection only when upsert is called.
   */
  init {
    this.__db = __db
    // Adapter for service_person. The insert half and the update half bind the same seven values
    // in the same order, and the update adds the id once more for its WHERE clause.
    this.__upsertAdapterOfServicePersonEntity = EntityUpsertAdapter<ServicePersonEntity>(object :
        EntityInsertAdapter<ServicePersonEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the row id itself. For example,
      // id = 0 inserts a fresh person, while id = 42 is stored as 42 or, if 42 already exists,
      // conflicts and falls through to the UPDATE.
      protected override fun createQuery(): String = "INSERT INTO `service_person` (`id`,`displayName`,`contactOptionId`,`externalContactRef`,`active`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Bind positions are 1-based and must follow the column list in createQuery exactly. Adding
      // a column means updating the SQL, every bind index after it, and the read code in
      // observePeople together.
      protected override fun bind(statement: SQLiteStatement, entity: ServicePersonEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.displayName)
        // A null contactOptionId is written as SQL NULL rather than 0. observePeople then reads it
        // back as null through its isNull check, so the null survives a round trip.
        val _tmpContactOptionId: Long? = entity.contactOptionId
        if (_tmpContactOptionId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpContactOptionId)
        }
        statement.bindText(4, entity.externalContactRef)
        // SQLite has no boolean type, so active is stored as 1 or 0. The readers treat any nonzero
        // value as true, and observePeople filters on active = 1.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServicePersonEntity>() {
      // The UPDATE rewrites every column, including id with its own value. Fields the caller left
      // at defaults therefore overwrite what was stored, since nothing is merged with the existing
      // row.
      protected override fun createQuery(): String = "UPDATE `service_person` SET `id` = ?,`displayName` = ?,`contactOptionId` = ?,`externalContactRef` = ?,`active` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServicePersonEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.displayName)
        val _tmpContactOptionId: Long? = entity.contactOptionId
        if (_tmpContactOptionId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpContactOptionId)
        }
        statement.bindText(4, entity.externalContactRef)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(5, _tmp.toLong())
        statement.bindLong(6, entity.createdAt)
        statement.bindLong(7, entity.updatedAt)
        // The eighth value feeds WHERE id = ?. If no row has that id, the UPDATE changes nothing
        // and raises no error.
        statement.bindLong(8, entity.id)
      }
    })
    // Adapter for service_object. It has the same insert-then-update shape as the person adapter,
    // with nine data columns and two optional foreign-style ids.
    this.__upsertAdapterOfServiceObjectEntity = EntityUpsertAdapter<ServiceObjectEntity>(object :
        EntityInsertAdapter<ServiceObjectEntity>() {
      // With nullif(?, 0), an object built with id 0 always becomes a new row. Callers that mean
      // to edit an object must pass its stored id.
      protected override fun createQuery(): String = "INSERT INTO `service_object` (`id`,`objectType`,`displayName`,`customerOptionId`,`contactOptionId`,`externalRef`,`active`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceObjectEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.objectType)
        statement.bindText(3, entity.displayName)
        // customerOptionId and contactOptionId are independently nullable. Each gets its own NULL
        // check, so either, both or neither can be absent.
        val _tmpCustomerOptionId: Long? = entity.customerOptionId
        if (_tmpCustomerOptionId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpCustomerOptionId)
        }
        val _tmpContactOptionId: Long? = entity.contactOptionId
        if (_tmpContactOptionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpContactOptionId)
        }
        statement.bindText(6, entity.externalRef)
        // active is again encoded as 1/0, and observeObjects returns only rows stored with 1.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceObjectEntity>() {
      // The object update binds ten values: nine SET columns plus the id for the WHERE clause at
      // position 10.
      protected override fun createQuery(): String = "UPDATE `service_object` SET `id` = ?,`objectType` = ?,`displayName` = ?,`customerOptionId` = ?,`contactOptionId` = ?,`externalRef` = ?,`active` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceObjectEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.objectType)
        statement.bindText(3, entity.displayName)
        val _tmpCustomerOptionId: Long? = entity.customerOptionId
        if (_tmpCustomerOptionId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpCustomerOptionId)
        }
        val _tmpContactOptionId: Long? = entity.contactOptionId
        if (_tmpContactOptionId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpContactOptionId)
        }
        statement.bindText(6, entity.externalRef)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        statement.bindLong(10, entity.id)
      }
    })
    // Adapter for service_day_record. Every column is non-null, so there are no NULL branches;
    // durations and minor-unit amounts are bound as 64-bit integers.
    this.__upsertAdapterOfServiceDayRecordEntity = EntityUpsertAdapter<ServiceDayRecordEntity>(object :
        EntityInsertAdapter<ServiceDayRecordEntity>() {
      // serviceDate is a plain integer here. observeDayRecords compares it with BETWEEN, and the
      // evidence chain compares it against rule effective dates and snapshot periods, so every
      // writer must use the same date encoding.
      protected override fun createQuery(): String = "INSERT INTO `service_day_record` (`id`,`servicePersonId`,`serviceObjectId`,`serviceDate`,`totalDurationMinutes`,`amountMinor`,`currency`,`status`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceDayRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        statement.bindLong(3, entity.serviceObjectId)
        statement.bindLong(4, entity.serviceDate)
        statement.bindLong(5, entity.totalDurationMinutes)
        // amountMinor is an integer count of the currency's minor unit, so no floating-point
        // rounding enters stored money.
        statement.bindLong(6, entity.amountMinor)
        statement.bindText(7, entity.currency)
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceDayRecordEntity>() {
      // Eleven placeholders: ten SET values, then the id again at position 11 for the WHERE
      // clause.
      protected override fun createQuery(): String = "UPDATE `service_day_record` SET `id` = ?,`servicePersonId` = ?,`serviceObjectId` = ?,`serviceDate` = ?,`totalDurationMinutes` = ?,`amountMinor` = ?,`currency` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceDayRecordEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        statement.bindLong(3, entity.serviceObjectId)
        statement.bindLong(4, entity.serviceDate)
        statement.bindLong(5, entity.totalDurationMinutes)
        statement.bindLong(6, entity.amountMinor)
        statement.bindText(7, entity.currency)
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
        statement.bindLong(11, entity.id)
      }
    })
    // Adapter for service_segment. Its optional latitude and longitude are bound as REAL, while
    // every other column is an integer or text.
    this.__upsertAdapterOfServiceSegmentEntity = EntityUpsertAdapter<ServiceSegmentEntity>(object :
        EntityInsertAdapter<ServiceSegmentEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `service_segment` (`id`,`serviceRecordId`,`startedAt`,`endedAt`,`serviceLocation`,`latitude`,`longitude`,`durationMinutes`,`status`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceSegmentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.serviceRecordId)
        statement.bindLong(3, entity.startedAt)
        statement.bindLong(4, entity.endedAt)
        statement.bindText(5, entity.serviceLocation)
        // A missing coordinate is stored as NULL, not 0.0. That keeps "no location fix" apart from
        // a real point at 0.0, and observeSegments reads NULL back as null.
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLongitude)
        }
        // durationMinutes is bound as given. Nothing here derives it from startedAt and endedAt,
        // so the caller must keep the three consistent.
        statement.bindLong(8, entity.durationMinutes)
        statement.bindText(9, entity.status)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceSegmentEntity>() {
      // Twelve placeholders: eleven SET values and the segment id again at position 12.
      protected override fun createQuery(): String = "UPDATE `service_segment` SET `id` = ?,`serviceRecordId` = ?,`startedAt` = ?,`endedAt` = ?,`serviceLocation` = ?,`latitude` = ?,`longitude` = ?,`durationMinutes` = ?,`status` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceSegmentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.serviceRecordId)
        statement.bindLong(3, entity.startedAt)
        statement.bindLong(4, entity.endedAt)
        statement.bindText(5, entity.serviceLocation)
        val _tmpLatitude: Double? = entity.latitude
        if (_tmpLatitude == null) {
          statement.bindNull(6)
        } else {
          statement.bindDouble(6, _tmpLatitude)
        }
        val _tmpLongitude: Double? = entity.longitude
        if (_tmpLongitude == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpLongitude)
        }
        statement.bindLong(8, entity.durationMinutes)
        statement.bindText(9, entity.status)
        statement.bindLong(10, entity.createdAt)
        statement.bindLong(11, entity.updatedAt)
        statement.bindLong(12, entity.id)
      }
    })
    // Adapter for service_evidence_link. It binds fifteen values, mixing two booleans, one
    // nullable segment id, an Int confidence and the snake_case column names.
    this.__upsertAdapterOfServiceEvidenceLinkEntity = EntityUpsertAdapter<ServiceEvidenceLinkEntity>(object :
        EntityInsertAdapter<ServiceEvidenceLinkEntity>() {
      // The column list uses the snake_case names except mediaId and updatedAt. The order here
      // defines which entity field lands in which column, so the binds below must follow it.
      protected override fun createQuery(): String = "INSERT INTO `service_evidence_link` (`id`,`mediaId`,`is_service_photo`,`service_person_id`,`service_record_id`,`service_segment_id`,`service_date`,`service_location`,`service_relation_type`,`ai_confidence`,`ai_decision`,`user_confirmed`,`source_type`,`linked_at`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceEvidenceLinkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaId)
        // isServicePhoto is written as 1/0. The chain query and observeEvidence both turn it back
        // into a Boolean with a nonzero test.
        val _tmp: Int = if (entity.isServicePhoto) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.servicePersonId)
        statement.bindLong(5, entity.serviceRecordId)
        // A null serviceSegmentId means the link belongs to the day record but to no segment. The
        // chain query then leaves every segment column empty and takes the location from the link
        // alone.
        val _tmpServiceSegmentId: Long? = entity.serviceSegmentId
        if (_tmpServiceSegmentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpServiceSegmentId)
        }
        statement.bindLong(7, entity.serviceDate)
        statement.bindText(8, entity.serviceLocation)
        statement.bindText(9, entity.serviceRelationType)
        // aiConfidence is an Int widened to Long for binding. Readers narrow it back with toInt(),
        // which round-trips any Int exactly.
        statement.bindLong(10, entity.aiConfidence.toLong())
        statement.bindText(11, entity.aiDecision)
        // userConfirmed uses its own temporary because two booleans are encoded in the same bind.
        // Both are stored as 1 or 0.
        val _tmp_1: Int = if (entity.userConfirmed) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindText(13, entity.sourceType)
        statement.bindLong(14, entity.linkedAt)
        statement.bindLong(15, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceEvidenceLinkEntity>() {
      // Sixteen placeholders: fifteen SET values, then the link id at position 16 for the WHERE
      // clause.
      protected override fun createQuery(): String = "UPDATE `service_evidence_link` SET `id` = ?,`mediaId` = ?,`is_service_photo` = ?,`service_person_id` = ?,`service_record_id` = ?,`service_segment_id` = ?,`service_date` = ?,`service_location` = ?,`service_relation_type` = ?,`ai_confidence` = ?,`ai_decision` = ?,`user_confirmed` = ?,`source_type` = ?,`linked_at` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ServiceEvidenceLinkEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.mediaId)
        val _tmp: Int = if (entity.isServicePhoto) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindLong(4, entity.servicePersonId)
        statement.bindLong(5, entity.serviceRecordId)
        val _tmpServiceSegmentId: Long? = entity.serviceSegmentId
        if (_tmpServiceSegmentId == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpServiceSegmentId)
        }
        statement.bindLong(7, entity.serviceDate)
        statement.bindText(8, entity.serviceLocation)
        statement.bindText(9, entity.serviceRelationType)
        statement.bindLong(10, entity.aiConfidence.toLong())
        statement.bindText(11, entity.aiDecision)
        val _tmp_1: Int = if (entity.userConfirmed) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindText(13, entity.sourceType)
        statement.bindLong(14, entity.linkedAt)
        statement.bindLong(15, entity.updatedAt)
        statement.bindLong(16, entity.id)
      }
    })
    // Adapter for compensation_rule. A null serviceObjectId is stored as NULL, and the
    // evidence-chain query treats that as a rule covering every object of the person.
    this.__upsertAdapterOfCompensationRuleEntity = EntityUpsertAdapter<CompensationRuleEntity>(object :
        EntityInsertAdapter<CompensationRuleEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `compensation_rule` (`id`,`servicePersonId`,`serviceObjectId`,`ruleType`,`amountMinor`,`currency`,`shiftMinutes`,`effectiveFrom`,`effectiveTo`,`active`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CompensationRuleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        val _tmpServiceObjectId: Long? = entity.serviceObjectId
        if (_tmpServiceObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServiceObjectId)
        }
        statement.bindText(4, entity.ruleType)
        statement.bindLong(5, entity.amountMinor)
        statement.bindText(6, entity.currency)
        statement.bindLong(7, entity.shiftMinutes)
        // effectiveFrom and effectiveTo are bound as given. The chain query treats effectiveTo = 0
        // as "no end", so 0 is the open-ended marker rather than a date.
        statement.bindLong(8, entity.effectiveFrom)
        statement.bindLong(9, entity.effectiveTo)
        // Only rules stored with active = 1 are returned by observeCompensationRules or chosen by
        // the chain query. Writing 0 takes a rule out of both without deleting it.
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<CompensationRuleEntity>() {
      // Thirteen placeholders: twelve SET values plus the rule id at position 13.
      protected override fun createQuery(): String = "UPDATE `compensation_rule` SET `id` = ?,`servicePersonId` = ?,`serviceObjectId` = ?,`ruleType` = ?,`amountMinor` = ?,`currency` = ?,`shiftMinutes` = ?,`effectiveFrom` = ?,`effectiveTo` = ?,`active` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CompensationRuleEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        val _tmpServiceObjectId: Long? = entity.serviceObjectId
        if (_tmpServiceObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServiceObjectId)
        }
        statement.bindText(4, entity.ruleType)
        statement.bindLong(5, entity.amountMinor)
        statement.bindText(6, entity.currency)
        statement.bindLong(7, entity.shiftMinutes)
        statement.bindLong(8, entity.effectiveFrom)
        statement.bindLong(9, entity.effectiveTo)
        val _tmp: Int = if (entity.active) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
        statement.bindLong(13, entity.id)
      }
    })
    // Adapter for service_billing_payment. receiptId and billMediaId are the nullable columns, and
    // both billed and paid amounts are minor-unit integers.
    this.__upsertAdapterOfServiceBillingPaymentEntity =
        EntityUpsertAdapter<ServiceBillingPaymentEntity>(object :
        EntityInsertAdapter<ServiceBillingPaymentEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `service_billing_payment` (`id`,`serviceRecordId`,`receiptId`,`billMediaId`,`billedAmountMinor`,`paidAmountMinor`,`currency`,`billingStatus`,`paymentStatus`,`dueDate`,`paidAt`,`transactionRef`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: ServiceBillingPaymentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.serviceRecordId)
        // receiptId and billMediaId are checked separately, so a bill image can be attached
        // without a receipt and the other way round.
        val _tmpReceiptId: Long? = entity.receiptId
        if (_tmpReceiptId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpReceiptId)
        }
        val _tmpBillMediaId: Long? = entity.billMediaId
        if (_tmpBillMediaId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBillMediaId)
        }
        statement.bindLong(5, entity.billedAmountMinor)
        statement.bindLong(6, entity.paidAmountMinor)
        statement.bindText(7, entity.currency)
        statement.bindText(8, entity.billingStatus)
        statement.bindText(9, entity.paymentStatus)
        // dueDate and paidAt are non-null Longs, so an unpaid row still stores a number in paidAt.
        // Any meaning given to a placeholder value such as 0 lives with the callers.
        statement.bindLong(10, entity.dueDate)
        statement.bindLong(11, entity.paidAt)
        statement.bindText(12, entity.transactionRef)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<ServiceBillingPaymentEntity>() {
      // Fifteen placeholders: fourteen SET values and the billing id again at position 15.
      protected override fun createQuery(): String = "UPDATE `service_billing_payment` SET `id` = ?,`serviceRecordId` = ?,`receiptId` = ?,`billMediaId` = ?,`billedAmountMinor` = ?,`paidAmountMinor` = ?,`currency` = ?,`billingStatus` = ?,`paymentStatus` = ?,`dueDate` = ?,`paidAt` = ?,`transactionRef` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement,
          entity: ServiceBillingPaymentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.serviceRecordId)
        val _tmpReceiptId: Long? = entity.receiptId
        if (_tmpReceiptId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpReceiptId)
        }
        val _tmpBillMediaId: Long? = entity.billMediaId
        if (_tmpBillMediaId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBillMediaId)
        }
        statement.bindLong(5, entity.billedAmountMinor)
        statement.bindLong(6, entity.paidAmountMinor)
        statement.bindText(7, entity.currency)
        statement.bindText(8, entity.billingStatus)
        statement.bindText(9, entity.paymentStatus)
        statement.bindLong(10, entity.dueDate)
        statement.bindLong(11, entity.paidAt)
        statement.bindText(12, entity.transactionRef)
        statement.bindLong(13, entity.createdAt)
        statement.bindLong(14, entity.updatedAt)
        statement.bindLong(15, entity.id)
      }
    })
    // Adapter for payment_request. serviceObjectId may be NULL, while the period bounds, amount
    // and three lifecycle timestamps are all non-null integers.
    this.__upsertAdapterOfPaymentRequestEntity = EntityUpsertAdapter<PaymentRequestEntity>(object :
        EntityInsertAdapter<PaymentRequestEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `payment_request` (`id`,`servicePersonId`,`serviceObjectId`,`periodStart`,`periodEnd`,`amountMinor`,`currency`,`status`,`submittedAt`,`approvedAt`,`paidAt`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentRequestEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        val _tmpServiceObjectId: Long? = entity.serviceObjectId
        if (_tmpServiceObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServiceObjectId)
        }
        // periodStart and periodEnd are stored as supplied. observePaymentRequests sorts on
        // periodStart descending, so the newest period comes first in its list.
        statement.bindLong(4, entity.periodStart)
        statement.bindLong(5, entity.periodEnd)
        statement.bindLong(6, entity.amountMinor)
        statement.bindText(7, entity.currency)
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.submittedAt)
        statement.bindLong(10, entity.approvedAt)
        statement.bindLong(11, entity.paidAt)
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<PaymentRequestEntity>() {
      // Fourteen placeholders: thirteen SET values, then the request id at position 14 for the
      // WHERE clause.
      protected override fun createQuery(): String = "UPDATE `payment_request` SET `id` = ?,`servicePersonId` = ?,`serviceObjectId` = ?,`periodStart` = ?,`periodEnd` = ?,`amountMinor` = ?,`currency` = ?,`status` = ?,`submittedAt` = ?,`approvedAt` = ?,`paidAt` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: PaymentRequestEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        val _tmpServiceObjectId: Long? = entity.serviceObjectId
        if (_tmpServiceObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServiceObjectId)
        }
        statement.bindLong(4, entity.periodStart)
        statement.bindLong(5, entity.periodEnd)
        statement.bindLong(6, entity.amountMinor)
        statement.bindText(7, entity.currency)
        statement.bindText(8, entity.status)
        statement.bindLong(9, entity.submittedAt)
        statement.bindLong(10, entity.approvedAt)
        statement.bindLong(11, entity.paidAt)
        statement.bindLong(12, entity.createdAt)
        statement.bindLong(13, entity.updatedAt)
        statement.bindLong(14, entity.id)
      }
    })
    // Adapter for payment_request_record, the link between a payment request and the day records
    // it covers. Its key is the pair of ids rather than a generated id.
    this.__upsertAdapterOfPaymentRequestRecordEntity =
        EntityUpsertAdapter<PaymentRequestRecordEntity>(object :
        EntityInsertAdapter<PaymentRequestRecordEntity>() {
      // There is no nullif here because there is no surrogate id, and both ids are bound as given.
      // A repeat insert of the same pair only turns into an update if the table enforces
      // uniqueness on that pair; otherwise it adds a second link row.
      protected override fun createQuery(): String = "INSERT INTO `payment_request_record` (`paymentRequestId`,`serviceRecordId`,`snapshotAmountMinor`,`createdAt`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: PaymentRequestRecordEntity) {
        statement.bindLong(1, entity.paymentRequestId)
        statement.bindLong(2, entity.serviceRecordId)
        // The entity's amountMinor property is written to the snapshotAmountMinor column. The
        // names differ, so a search by column name will not find the property.
        statement.bindLong(3, entity.amountMinor)
        statement.bindLong(4, entity.createdAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<PaymentRequestRecordEntity>() {
      // The WHERE clause matches on both ids. The SET also rewrites the two key columns with the
      // same values, so in effect only snapshotAmountMinor and createdAt change.
      protected override fun createQuery(): String = "UPDATE `payment_request_record` SET `paymentRequestId` = ?,`serviceRecordId` = ?,`snapshotAmountMinor` = ?,`createdAt` = ? WHERE `paymentRequestId` = ? AND `serviceRecordId` = ?"

      protected override fun bind(statement: SQLiteStatement,
          entity: PaymentRequestRecordEntity) {
        statement.bindLong(1, entity.paymentRequestId)
        statement.bindLong(2, entity.serviceRecordId)
        statement.bindLong(3, entity.amountMinor)
        statement.bindLong(4, entity.createdAt)
        // Positions 5 and 6 repeat paymentRequestId and serviceRecordId for the WHERE clause. They
        // must stay in the same order as in the SQL.
        statement.bindLong(5, entity.paymentRequestId)
        statement.bindLong(6, entity.serviceRecordId)
      }
    })
    // Adapter for monthly_report_snapshot. It binds seventeen values, three of them nullable
    // (serviceObjectId, paymentRequestId, exportMediaId) and one Int version.
    this.__upsertAdapterOfMonthlyReportSnapshotEntity =
        EntityUpsertAdapter<MonthlyReportSnapshotEntity>(object :
        EntityInsertAdapter<MonthlyReportSnapshotEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `monthly_report_snapshot` (`id`,`servicePersonId`,`serviceObjectId`,`paymentRequestId`,`periodStart`,`periodEnd`,`totalDurationMinutes`,`serviceAmountMinor`,`billedAmountMinor`,`paidAmountMinor`,`currency`,`snapshotVersion`,`status`,`exportMediaId`,`confirmedAt`,`createdAt`,`updatedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: MonthlyReportSnapshotEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        val _tmpServiceObjectId: Long? = entity.serviceObjectId
        if (_tmpServiceObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServiceObjectId)
        }
        // A null paymentRequestId leaves the snapshot unlinked to any request. The chain query
        // still reports the snapshot by person, object and period, regardless of this link.
        val _tmpPaymentRequestId: Long? = entity.paymentRequestId
        if (_tmpPaymentRequestId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpPaymentRequestId)
        }
        statement.bindLong(5, entity.periodStart)
        statement.bindLong(6, entity.periodEnd)
        statement.bindLong(7, entity.totalDurationMinutes)
        statement.bindLong(8, entity.serviceAmountMinor)
        statement.bindLong(9, entity.billedAmountMinor)
        statement.bindLong(10, entity.paidAmountMinor)
        statement.bindText(11, entity.currency)
        // snapshotVersion is an Int widened to Long. observeMonthlySnapshots and the chain query
        // both rank by it descending, so the highest version for a period counts as the current
        // one.
        statement.bindLong(12, entity.snapshotVersion.toLong())
        statement.bindText(13, entity.status)
        // exportMediaId is NULL until an export exists, and observeMonthlySnapshots maps NULL back
        // to null.
        val _tmpExportMediaId: Long? = entity.exportMediaId
        if (_tmpExportMediaId == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpExportMediaId)
        }
        statement.bindLong(15, entity.confirmedAt)
        statement.bindLong(16, entity.createdAt)
        statement.bindLong(17, entity.updatedAt)
      }
    }, object : EntityDeleteOrUpdateAdapter<MonthlyReportSnapshotEntity>() {
      // Eighteen placeholders: seventeen SET values plus the snapshot id again at position 18.
      protected override fun createQuery(): String = "UPDATE `monthly_report_snapshot` SET `id` = ?,`servicePersonId` = ?,`serviceObjectId` = ?,`paymentRequestId` = ?,`periodStart` = ?,`periodEnd` = ?,`totalDurationMinutes` = ?,`serviceAmountMinor` = ?,`billedAmountMinor` = ?,`paidAmountMinor` = ?,`currency` = ?,`snapshotVersion` = ?,`status` = ?,`exportMediaId` = ?,`confirmedAt` = ?,`createdAt` = ?,`updatedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement,
          entity: MonthlyReportSnapshotEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.servicePersonId)
        val _tmpServiceObjectId: Long? = entity.serviceObjectId
        if (_tmpServiceObjectId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpServiceObjectId)
        }
        val _tmpPaymentRequestId: Long? = entity.paymentRequestId
        if (_tmpPaymentRequestId == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpPaymentRequestId)
        }
        statement.bindLong(5, entity.periodStart)
        statement.bindLong(6, entity.periodEnd)
        statement.bindLong(7, entity.totalDurationMinutes)
        statement.bindLong(8, entity.serviceAmountMinor)
        statement.bindLong(9, entity.billedAmountMinor)
        statement.bindLong(10, entity.paidAmountMinor)
        statement.bindText(11, entity.currency)
        statement.bindLong(12, entity.snapshotVersion.toLong())
        statement.bindText(13, entity.status)
        val _tmpExportMediaId: Long? = entity.exportMediaId
        if (_tmpExportMediaId == null) {
          statement.bindNull(14)
        } else {
          statement.bindLong(14, _tmpExportMediaId)
        }
        statement.bindLong(15, entity.confirmedAt)
        statement.bindLong(16, entity.createdAt)
        statement.bindLong(17, entity.updatedAt)
        statement.bindLong(18, entity.id)
      }
    })
  }

  // The fenced upserts run the interface's default implementation inside a transaction.
  public override suspend fun upsertPerson(row: ServicePersonEntity): Long = performInTransactionSuspending(__db) {
    // Everything the interface body does runs inside one database transaction. If it throws, every
    // write it made is rolled back before the exception reaches the caller.
    super@ServiceDao_Impl.upsertPerson(row)
  }

  public override suspend fun upsertObject(row: ServiceObjectEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertObject(row)
  }

  public override suspend fun upsertDayRecord(row: ServiceDayRecordEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertDayRecord(row)
  }

  public override suspend fun upsertSegment(row: ServiceSegmentEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertSegment(row)
  }

  public override suspend fun upsertEvidence(row: ServiceEvidenceLinkEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertEvidence(row)
  }

  public override suspend fun upsertCompensationRule(row: CompensationRuleEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertCompensationRule(row)
  }

  public override suspend fun upsertBillingPayment(row: ServiceBillingPaymentEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertBillingPayment(row)
  }

  public override suspend fun upsertPaymentRequest(row: PaymentRequestEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertPaymentRequest(row)
  }

  public override suspend fun upsertPaymentRequestRecord(row: PaymentRequestRecordEntity): Unit = performInTransactionSuspending(__db) {
    // Returns Unit, matching the record adapter, which has no id to report.
    super@ServiceDao_Impl.upsertPaymentRequestRecord(row)
  }

  public override suspend fun upsertMonthlySnapshot(row: MonthlyReportSnapshotEntity): Long = performInTransactionSuspending(__db) {
    super@ServiceDao_Impl.upsertMonthlySnapshot(row)
  }

  /**
   * performSuspending is called with isReadOnly = false and inTransaction = true, so this single
   * upsert runs on a writer connection in its own transaction. Two Unfenced calls made one after
   * another are two separate transactions, not one.
   */
  public override suspend fun upsertPersonUnfenced(row: ServicePersonEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      // upsertAndReturnId returns the row id of a successful insert. When the insert conflicts and
      // the update runs instead, it returns -1. For example, a new person with id 0 might return
      // 17, while re-saving person 17 returns -1, so a caller that needs the id must keep row.id
      // in that case.
      val _result: Long = __upsertAdapterOfServicePersonEntity.upsertAndReturnId(_connection, row)
      return _result
    }
  })

  public override suspend fun upsertObjectUnfenced(row: ServiceObjectEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      // The return value is the same as for upsertPersonUnfenced: the new row id after an insert,
      // or -1 when an existing object was updated.
      val _result: Long = __upsertAdapterOfServiceObjectEntity.upsertAndReturnId(_connection, row)
      return _result
    }
  })

  public override suspend fun upsertDayRecordUnfenced(row: ServiceDayRecordEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      // The id returned here is what callers need before writing segments, evidence links or
      // billing rows that point at this day record through serviceRecordId.
      val _result: Long = __upsertAdapterOfServiceDayRecordEntity.upsertAndReturnId(_connection, row)
      return _result
    }
  })

  public override suspend fun upsertSegmentUnfenced(row: ServiceSegmentEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      // An update returns -1, so a caller that relies on the result must fall back to row.id
      // whenever it is negative.
      val _result: Long = __upsertAdapterOfServiceSegmentEntity.upsertAndReturnId(_connection, row)
      return _result
    }
  })

  public override suspend fun upsertEvidenceUnfenced(row: ServiceEvidenceLinkEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      val _result: Long = __upsertAdapterOfServiceEvidenceLinkEntity.upsertAndReturnId(_connection,
          row)
      return _result
    }
  })

  public override suspend fun upsertCompensationRuleUnfenced(row: CompensationRuleEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      val _result: Long = __upsertAdapterOfCompensationRuleEntity.upsertAndReturnId(_connection, row)
      return _result
    }
  })

  public override suspend fun upsertBillingPaymentUnfenced(row: ServiceBillingPaymentEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      val _result: Long = __upsertAdapterOfServiceBillingPaymentEntity.upsertAndReturnId(_connection,
          row)
      return _result
    }
  })

  public override suspend fun upsertPaymentRequestUnfenced(row: PaymentRequestEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      val _result: Long = __upsertAdapterOfPaymentRequestEntity.upsertAndReturnId(_connection, row)
      return _result
    }
  })

  /**
   * Unlike the other Unfenced methods, this one returns nothing. It still runs as a write in its
   * own transaction.
   */
  public override suspend fun upsertPaymentRequestRecordUnfenced(row: PaymentRequestRecordEntity): Unit = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Unit> {
    public override fun invoke(_connection: SQLiteConnection) {
      // upsert rather than upsertAndReturnId, because a row keyed only by two ids has no new id
      // worth returning.
      __upsertAdapterOfPaymentRequestRecordEntity.upsert(_connection, row)
    }
  })

  public override suspend fun upsertMonthlySnapshotUnfenced(row: MonthlyReportSnapshotEntity): Long = performSuspending(__db, false, true, object : Function1<SQLiteConnection, Long> {
    public override fun invoke(_connection: SQLiteConnection): Long {
      val _result: Long = __upsertAdapterOfMonthlyReportSnapshotEntity.upsertAndReturnId(_connection,
          row)
      return _result
    }
  })

  // True while the task in the given queue is RUNNING and its lease is held with this token.
  public override suspend fun fenceOwnsClaim(
    queue: String,
    taskId: Long,
    token: String,
    now: Long,
  ): Boolean {
    // The queue name selects which table to check, and any other value yields 0 (false). Example:
    // with queue = "processing" and a RUNNING row whose leaseUntil is 5000, now = 4999 gives true,
    // now = 5000 gives false because the comparison is strict, and a different token gives false.
    val _sql: String = "SELECT CASE WHEN ? = 'processing' THEN EXISTS(SELECT 1 FROM processing_task WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) WHEN ? = 'media_change' THEN EXISTS(SELECT 1 FROM media_change_queue WHERE id=? AND leaseToken=? AND state='RUNNING' AND leaseUntil>?) ELSE 0 END"
    // The check runs as read-only work outside a transaction. Its answer reflects the table at the
    // moment of the read.
    return performSuspending(__db, true, false, object : Function1<SQLiteConnection, Boolean> {
      public override fun invoke(_connection: SQLiteConnection): Boolean {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        var _argIndex: Int = 1
        try {
          // The CASE has two branches, each with its own four placeholders, so queue, taskId,
          // token and now are bound twice, at positions 1–4 and 5–8, in the same order. Dropping
          // the second set would leave the media_change branch comparing against NULL, which never
          // matches.
          _stmt.bindText(_argIndex, queue)
          _argIndex = 2
          _stmt.bindLong(_argIndex, taskId)
          _argIndex = 3
          _stmt.bindText(_argIndex, token)
          _argIndex = 4
          _stmt.bindLong(_argIndex, now)
          _argIndex = 5
          _stmt.bindText(_argIndex, queue)
          _argIndex = 6
          _stmt.bindLong(_argIndex, taskId)
          _argIndex = 7
          _stmt.bindText(_argIndex, token)
          _argIndex = 8
          _stmt.bindLong(_argIndex, now)
          val _result: Boolean
          // A SELECT with no FROM returns exactly one row. The false branch only covers a
          // statement that yields no row at all.
          if (_stmt.step()) {
            val _tmp: Int
            // EXISTS yields 1 or 0 and the ELSE branch yields 0, so a nonzero test turns the
            // integer into the Boolean result.
            _tmp = _stmt.getLong(0).toInt()
            _result = _tmp != 0
          } else {
            _result = false
          }
          return _result
        } finally {
          // The statement is closed in finally, so a bind or step failure does not leave a
          // prepared statement open on the pooled connection.
          _stmt.close()
        }
      }
    })
  }

  public override fun observePeople(): Flow<List<ServicePersonEntity>> {
    // Only people with active = 1 are listed, sorted by displayName with NOCASE. NOCASE folds
    // ASCII letters only, so other letters sort by their raw code points.
    val _sql: String = "SELECT * FROM service_person WHERE active = 1 ORDER BY displayName COLLATE NOCASE"
    // createFlow re-runs the query whenever service_person is written through this database and
    // emits the new list. The false argument means the read does not open a transaction.
    return createFlow(__db, false, arrayOf("service_person"), object : Function1<SQLiteConnection, List<ServicePersonEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<ServicePersonEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Columns are found by name, and getColumnIndexOrThrow fails if one is missing. With
          // SELECT *, the column order of the table therefore does not matter, but a renamed
          // column does.
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
          val _columnIndexOfContactOptionId: Int = getColumnIndexOrThrow(_stmt, "contactOptionId")
          val _columnIndexOfExternalContactRef: Int = getColumnIndexOrThrow(_stmt,
              "externalContactRef")
          val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<ServicePersonEntity> = mutableListOf()
          // One entity is built per row. An empty table, or one with no active people, produces an
          // empty list rather than null.
          while (_stmt.step()) {
            val _item: ServicePersonEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpDisplayName: String
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
            val _tmpContactOptionId: Long?
            if (_stmt.isNull(_columnIndexOfContactOptionId)) {
              _tmpContactOptionId = null
            } else {
              _tmpContactOptionId = _stmt.getLong(_columnIndexOfContactOptionId)
            }
            val _tmpExternalContactRef: String
            _tmpExternalContactRef = _stmt.getText(_columnIndexOfExternalContactRef)
            val _tmpActive: Boolean
            val _tmp: Int
            // The stored integer becomes true for any nonzero value. Because of the WHERE clause,
            // every row here holds 1.
            _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
            _tmpActive = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            // Arguments are passed by position, so their order must match the ServicePersonEntity
            // constructor. Reordering the entity's properties would silently swap same-typed
            // fields such as createdAt and updatedAt.
            _item =
                ServicePersonEntity(_tmpId,_tmpDisplayName,_tmpContactOptionId,_tmpExternalContactRef,_tmpActive,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeObjects(): Flow<List<ServiceObjectEntity>> {
    // Same filter and case-insensitive name order as observePeople, applied to service_object.
    val _sql: String = "SELECT * FROM service_object WHERE active = 1 ORDER BY displayName COLLATE NOCASE"
    // The Flow watches only service_object. Changes to customer or contact data in other tables do
    // not make it emit.
    return createFlow(__db, false, arrayOf("service_object"), object : Function1<SQLiteConnection, List<ServiceObjectEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<ServiceObjectEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfObjectType: Int = getColumnIndexOrThrow(_stmt, "objectType")
          val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
          val _columnIndexOfCustomerOptionId: Int = getColumnIndexOrThrow(_stmt,
              "customerOptionId")
          val _columnIndexOfContactOptionId: Int = getColumnIndexOrThrow(_stmt, "contactOptionId")
          val _columnIndexOfExternalRef: Int = getColumnIndexOrThrow(_stmt, "externalRef")
          val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<ServiceObjectEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: ServiceObjectEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpObjectType: String
            _tmpObjectType = _stmt.getText(_columnIndexOfObjectType)
            val _tmpDisplayName: String
            _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
            val _tmpCustomerOptionId: Long?
            if (_stmt.isNull(_columnIndexOfCustomerOptionId)) {
              _tmpCustomerOptionId = null
            } else {
              _tmpCustomerOptionId = _stmt.getLong(_columnIndexOfCustomerOptionId)
            }
            val _tmpContactOptionId: Long?
            if (_stmt.isNull(_columnIndexOfContactOptionId)) {
              _tmpContactOptionId = null
            } else {
              _tmpContactOptionId = _stmt.getLong(_columnIndexOfContactOptionId)
            }
            val _tmpExternalRef: String
            _tmpExternalRef = _stmt.getText(_columnIndexOfExternalRef)
            val _tmpActive: Boolean
            val _tmp: Int
            _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
            _tmpActive = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            // Positional construction again; objectType and displayName are both Strings, so
            // swapping them in either place would compile without error.
            _item =
                ServiceObjectEntity(_tmpId,_tmpObjectType,_tmpDisplayName,_tmpCustomerOptionId,_tmpContactOptionId,_tmpExternalRef,_tmpActive,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeDayRecords(
    personId: Long,
    fromDate: Long,
    toDate: Long,
  ): Flow<List<ServiceDayRecordEntity>> {
    // BETWEEN includes both ends: with fromDate = 100 and toDate = 200, records dated 100 and 200
    // are both returned. If fromDate is greater than toDate, the list is empty. Ties on the same
    // date are ordered by id, so the order stays stable between emissions.
    val _sql: String = "SELECT * FROM service_day_record WHERE servicePersonId = ? AND serviceDate BETWEEN ? AND ? ORDER BY serviceDate, id"
    // Only service_day_record is watched. Edits to segments or evidence of these records do not
    // re-emit this list.
    return createFlow(__db, false, arrayOf("service_day_record"), object : Function1<SQLiteConnection, List<ServiceDayRecordEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<ServiceDayRecordEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        // The three arguments are bound in SQL order: person, then the lower bound, then the upper
        // bound.
        var _argIndex: Int = 1
        try {
          _stmt.bindLong(_argIndex, personId)
          _argIndex = 2
          _stmt.bindLong(_argIndex, fromDate)
          _argIndex = 3
          _stmt.bindLong(_argIndex, toDate)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfServicePersonId: Int = getColumnIndexOrThrow(_stmt, "servicePersonId")
          val _columnIndexOfServiceObjectId: Int = getColumnIndexOrThrow(_stmt, "serviceObjectId")
          val _columnIndexOfServiceDate: Int = getColumnIndexOrThrow(_stmt, "serviceDate")
          val _columnIndexOfTotalDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
              "totalDurationMinutes")
          val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
          val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
          val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<ServiceDayRecordEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: ServiceDayRecordEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpServicePersonId: Long
            _tmpServicePersonId = _stmt.getLong(_columnIndexOfServicePersonId)
            val _tmpServiceObjectId: Long
            _tmpServiceObjectId = _stmt.getLong(_columnIndexOfServiceObjectId)
            val _tmpServiceDate: Long
            _tmpServiceDate = _stmt.getLong(_columnIndexOfServiceDate)
            val _tmpTotalDurationMinutes: Long
            _tmpTotalDurationMinutes = _stmt.getLong(_columnIndexOfTotalDurationMinutes)
            val _tmpAmountMinor: Long
            _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
            val _tmpCurrency: String
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                ServiceDayRecordEntity(_tmpId,_tmpServicePersonId,_tmpServiceObjectId,_tmpServiceDate,_tmpTotalDurationMinutes,_tmpAmountMinor,_tmpCurrency,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeSegments(recordId: Long): Flow<List<ServiceSegmentEntity>> {
    // Segments of one day record, ordered by start time with id as the tie-break. Two segments
    // starting at the same instant come out in insertion order of their ids.
    val _sql: String = "SELECT * FROM service_segment WHERE serviceRecordId = ? ORDER BY startedAt, id"
    // The Flow watches service_segment only. Re-saving the parent day record alone does not
    // trigger a new emission.
    return createFlow(__db, false, arrayOf("service_segment"), object : Function1<SQLiteConnection, List<ServiceSegmentEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<ServiceSegmentEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, recordId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfServiceRecordId: Int = getColumnIndexOrThrow(_stmt, "serviceRecordId")
          val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
          val _columnIndexOfEndedAt: Int = getColumnIndexOrThrow(_stmt, "endedAt")
          val _columnIndexOfServiceLocation: Int = getColumnIndexOrThrow(_stmt, "serviceLocation")
          val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
          val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
          val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
          val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<ServiceSegmentEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: ServiceSegmentEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpServiceRecordId: Long
            _tmpServiceRecordId = _stmt.getLong(_columnIndexOfServiceRecordId)
            val _tmpStartedAt: Long
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
            val _tmpEndedAt: Long
            _tmpEndedAt = _stmt.getLong(_columnIndexOfEndedAt)
            val _tmpServiceLocation: String
            _tmpServiceLocation = _stmt.getText(_columnIndexOfServiceLocation)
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
            val _tmpDurationMinutes: Long
            _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes)
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                ServiceSegmentEntity(_tmpId,_tmpServiceRecordId,_tmpStartedAt,_tmpEndedAt,_tmpServiceLocation,_tmpLatitude,_tmpLongitude,_tmpDurationMinutes,_tmpStatus,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeEvidence(recordId: Long): Flow<List<ServiceEvidenceLinkEntity>> {
    // SQLite sorts NULL before any value in ascending order, so links with no segment come first,
    // followed by links grouped by segment id, each group ordered by linked_at and then id.
    val _sql: String = "SELECT * FROM service_evidence_link WHERE service_record_id = ? ORDER BY service_segment_id, linked_at, id"
    // Only service_evidence_link is watched. Changes to the record or segment rows these links
    // point at do not re-emit.
    return createFlow(__db, false, arrayOf("service_evidence_link"), object : Function1<SQLiteConnection, List<ServiceEvidenceLinkEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<ServiceEvidenceLinkEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, recordId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
          val _columnIndexOfIsServicePhoto: Int = getColumnIndexOrThrow(_stmt, "is_service_photo")
          val _columnIndexOfServicePersonId: Int = getColumnIndexOrThrow(_stmt, "service_person_id")
          val _columnIndexOfServiceRecordId: Int = getColumnIndexOrThrow(_stmt, "service_record_id")
          val _columnIndexOfServiceSegmentId: Int = getColumnIndexOrThrow(_stmt,
              "service_segment_id")
          val _columnIndexOfServiceDate: Int = getColumnIndexOrThrow(_stmt, "service_date")
          val _columnIndexOfServiceLocation: Int = getColumnIndexOrThrow(_stmt, "service_location")
          val _columnIndexOfServiceRelationType: Int = getColumnIndexOrThrow(_stmt,
              "service_relation_type")
          val _columnIndexOfAiConfidence: Int = getColumnIndexOrThrow(_stmt, "ai_confidence")
          val _columnIndexOfAiDecision: Int = getColumnIndexOrThrow(_stmt, "ai_decision")
          val _columnIndexOfUserConfirmed: Int = getColumnIndexOrThrow(_stmt, "user_confirmed")
          val _columnIndexOfSourceType: Int = getColumnIndexOrThrow(_stmt, "source_type")
          val _columnIndexOfLinkedAt: Int = getColumnIndexOrThrow(_stmt, "linked_at")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<ServiceEvidenceLinkEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: ServiceEvidenceLinkEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpMediaId: Long
            _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
            val _tmpIsServicePhoto: Boolean
            val _tmp: Int
            // is_service_photo and user_confirmed each get their own temporary (_tmp and _tmp_1),
            // both read with the same nonzero-is-true rule.
            _tmp = _stmt.getLong(_columnIndexOfIsServicePhoto).toInt()
            _tmpIsServicePhoto = _tmp != 0
            val _tmpServicePersonId: Long
            _tmpServicePersonId = _stmt.getLong(_columnIndexOfServicePersonId)
            val _tmpServiceRecordId: Long
            _tmpServiceRecordId = _stmt.getLong(_columnIndexOfServiceRecordId)
            val _tmpServiceSegmentId: Long?
            if (_stmt.isNull(_columnIndexOfServiceSegmentId)) {
              _tmpServiceSegmentId = null
            } else {
              _tmpServiceSegmentId = _stmt.getLong(_columnIndexOfServiceSegmentId)
            }
            val _tmpServiceDate: Long
            _tmpServiceDate = _stmt.getLong(_columnIndexOfServiceDate)
            val _tmpServiceLocation: String
            _tmpServiceLocation = _stmt.getText(_columnIndexOfServiceLocation)
            val _tmpServiceRelationType: String
            _tmpServiceRelationType = _stmt.getText(_columnIndexOfServiceRelationType)
            val _tmpAiConfidence: Int
            // The stored integer is narrowed back to Int, undoing the widening done by the
            // evidence adapter.
            _tmpAiConfidence = _stmt.getLong(_columnIndexOfAiConfidence).toInt()
            val _tmpAiDecision: String
            _tmpAiDecision = _stmt.getText(_columnIndexOfAiDecision)
            val _tmpUserConfirmed: Boolean
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfUserConfirmed).toInt()
            _tmpUserConfirmed = _tmp_1 != 0
            val _tmpSourceType: String
            _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
            val _tmpLinkedAt: Long
            _tmpLinkedAt = _stmt.getLong(_columnIndexOfLinkedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                ServiceEvidenceLinkEntity(_tmpId,_tmpMediaId,_tmpIsServicePhoto,_tmpServicePersonId,_tmpServiceRecordId,_tmpServiceSegmentId,_tmpServiceDate,_tmpServiceLocation,_tmpServiceRelationType,_tmpAiConfidence,_tmpAiDecision,_tmpUserConfirmed,_tmpSourceType,_tmpLinkedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeCompensationRules(personId: Long): Flow<List<CompensationRuleEntity>> {
    // Active rules for one person, newest effectiveFrom first, with id descending on ties. Rules
    // whose effectiveTo has already passed are still listed, since only active is filtered.
    val _sql: String = "SELECT * FROM compensation_rule WHERE servicePersonId = ? AND active = 1 ORDER BY effectiveFrom DESC, id DESC"
    return createFlow(__db, false, arrayOf("compensation_rule"), object : Function1<SQLiteConnection, List<CompensationRuleEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<CompensationRuleEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          var _argIndex: Int = 1
          _stmt.bindLong(_argIndex, personId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfServicePersonId: Int = getColumnIndexOrThrow(_stmt, "servicePersonId")
          val _columnIndexOfServiceObjectId: Int = getColumnIndexOrThrow(_stmt, "serviceObjectId")
          val _columnIndexOfRuleType: Int = getColumnIndexOrThrow(_stmt, "ruleType")
          val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
          val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
          val _columnIndexOfShiftMinutes: Int = getColumnIndexOrThrow(_stmt, "shiftMinutes")
          val _columnIndexOfEffectiveFrom: Int = getColumnIndexOrThrow(_stmt, "effectiveFrom")
          val _columnIndexOfEffectiveTo: Int = getColumnIndexOrThrow(_stmt, "effectiveTo")
          val _columnIndexOfActive: Int = getColumnIndexOrThrow(_stmt, "active")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<CompensationRuleEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: CompensationRuleEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpServicePersonId: Long
            _tmpServicePersonId = _stmt.getLong(_columnIndexOfServicePersonId)
            val _tmpServiceObjectId: Long?
            if (_stmt.isNull(_columnIndexOfServiceObjectId)) {
              _tmpServiceObjectId = null
            } else {
              _tmpServiceObjectId = _stmt.getLong(_columnIndexOfServiceObjectId)
            }
            val _tmpRuleType: String
            _tmpRuleType = _stmt.getText(_columnIndexOfRuleType)
            val _tmpAmountMinor: Long
            _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
            val _tmpCurrency: String
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
            val _tmpShiftMinutes: Long
            _tmpShiftMinutes = _stmt.getLong(_columnIndexOfShiftMinutes)
            val _tmpEffectiveFrom: Long
            _tmpEffectiveFrom = _stmt.getLong(_columnIndexOfEffectiveFrom)
            val _tmpEffectiveTo: Long
            _tmpEffectiveTo = _stmt.getLong(_columnIndexOfEffectiveTo)
            val _tmpActive: Boolean
            val _tmp: Int
            _tmp = _stmt.getLong(_columnIndexOfActive).toInt()
            _tmpActive = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                CompensationRuleEntity(_tmpId,_tmpServicePersonId,_tmpServiceObjectId,_tmpRuleType,_tmpAmountMinor,_tmpCurrency,_tmpShiftMinutes,_tmpEffectiveFrom,_tmpEffectiveTo,_tmpActive,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeBilling(recordId: Long): Flow<List<ServiceBillingPaymentEntity>> {
    // Billing rows for one day record, most recently updated first. The first element is the same
    // row the evidence-chain query selects as that record's billing entry.
    val _sql: String = "SELECT * FROM service_billing_payment WHERE serviceRecordId = ? ORDER BY updatedAt DESC, id DESC"
    return createFlow(__db, false, arrayOf("service_billing_payment"), object : Function1<SQLiteConnection, List<ServiceBillingPaymentEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<ServiceBillingPaymentEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          // Only one argument is bound, so the index stays a constant 1.
          val _argIndex: Int = 1
          _stmt.bindLong(_argIndex, recordId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfServiceRecordId: Int = getColumnIndexOrThrow(_stmt, "serviceRecordId")
          val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
          val _columnIndexOfBillMediaId: Int = getColumnIndexOrThrow(_stmt, "billMediaId")
          val _columnIndexOfBilledAmountMinor: Int = getColumnIndexOrThrow(_stmt, "billedAmountMinor")
          val _columnIndexOfPaidAmountMinor: Int = getColumnIndexOrThrow(_stmt, "paidAmountMinor")
          val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
          val _columnIndexOfBillingStatus: Int = getColumnIndexOrThrow(_stmt, "billingStatus")
          val _columnIndexOfPaymentStatus: Int = getColumnIndexOrThrow(_stmt, "paymentStatus")
          val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
          val _columnIndexOfPaidAt: Int = getColumnIndexOrThrow(_stmt, "paidAt")
          val _columnIndexOfTransactionRef: Int = getColumnIndexOrThrow(_stmt, "transactionRef")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<ServiceBillingPaymentEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: ServiceBillingPaymentEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpServiceRecordId: Long
            _tmpServiceRecordId = _stmt.getLong(_columnIndexOfServiceRecordId)
            val _tmpReceiptId: Long?
            if (_stmt.isNull(_columnIndexOfReceiptId)) {
              _tmpReceiptId = null
            } else {
              _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
            }
            val _tmpBillMediaId: Long?
            if (_stmt.isNull(_columnIndexOfBillMediaId)) {
              _tmpBillMediaId = null
            } else {
              _tmpBillMediaId = _stmt.getLong(_columnIndexOfBillMediaId)
            }
            val _tmpBilledAmountMinor: Long
            _tmpBilledAmountMinor = _stmt.getLong(_columnIndexOfBilledAmountMinor)
            val _tmpPaidAmountMinor: Long
            _tmpPaidAmountMinor = _stmt.getLong(_columnIndexOfPaidAmountMinor)
            val _tmpCurrency: String
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
            val _tmpBillingStatus: String
            _tmpBillingStatus = _stmt.getText(_columnIndexOfBillingStatus)
            val _tmpPaymentStatus: String
            _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
            val _tmpDueDate: Long
            _tmpDueDate = _stmt.getLong(_columnIndexOfDueDate)
            val _tmpPaidAt: Long
            _tmpPaidAt = _stmt.getLong(_columnIndexOfPaidAt)
            val _tmpTransactionRef: String
            _tmpTransactionRef = _stmt.getText(_columnIndexOfTransactionRef)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                ServiceBillingPaymentEntity(_tmpId,_tmpServiceRecordId,_tmpReceiptId,_tmpBillMediaId,_tmpBilledAmountMinor,_tmpPaidAmountMinor,_tmpCurrency,_tmpBillingStatus,_tmpPaymentStatus,_tmpDueDate,_tmpPaidAt,_tmpTransactionRef,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observePaymentRequests(personId: Long): Flow<List<PaymentRequestEntity>> {
    // All payment requests of one person, newest period first, whatever their status.
    val _sql: String = "SELECT * FROM payment_request WHERE servicePersonId = ? ORDER BY periodStart DESC, id DESC"
    return createFlow(__db, false, arrayOf("payment_request"), object : Function1<SQLiteConnection, List<PaymentRequestEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<PaymentRequestEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _argIndex: Int = 1
          _stmt.bindLong(_argIndex, personId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfServicePersonId: Int = getColumnIndexOrThrow(_stmt, "servicePersonId")
          val _columnIndexOfServiceObjectId: Int = getColumnIndexOrThrow(_stmt, "serviceObjectId")
          val _columnIndexOfPeriodStart: Int = getColumnIndexOrThrow(_stmt, "periodStart")
          val _columnIndexOfPeriodEnd: Int = getColumnIndexOrThrow(_stmt, "periodEnd")
          val _columnIndexOfAmountMinor: Int = getColumnIndexOrThrow(_stmt, "amountMinor")
          val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
          val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
          val _columnIndexOfSubmittedAt: Int = getColumnIndexOrThrow(_stmt, "submittedAt")
          val _columnIndexOfApprovedAt: Int = getColumnIndexOrThrow(_stmt, "approvedAt")
          val _columnIndexOfPaidAt: Int = getColumnIndexOrThrow(_stmt, "paidAt")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<PaymentRequestEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: PaymentRequestEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpServicePersonId: Long
            _tmpServicePersonId = _stmt.getLong(_columnIndexOfServicePersonId)
            val _tmpServiceObjectId: Long?
            if (_stmt.isNull(_columnIndexOfServiceObjectId)) {
              _tmpServiceObjectId = null
            } else {
              _tmpServiceObjectId = _stmt.getLong(_columnIndexOfServiceObjectId)
            }
            val _tmpPeriodStart: Long
            _tmpPeriodStart = _stmt.getLong(_columnIndexOfPeriodStart)
            val _tmpPeriodEnd: Long
            _tmpPeriodEnd = _stmt.getLong(_columnIndexOfPeriodEnd)
            val _tmpAmountMinor: Long
            _tmpAmountMinor = _stmt.getLong(_columnIndexOfAmountMinor)
            val _tmpCurrency: String
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
            val _tmpSubmittedAt: Long
            _tmpSubmittedAt = _stmt.getLong(_columnIndexOfSubmittedAt)
            val _tmpApprovedAt: Long
            _tmpApprovedAt = _stmt.getLong(_columnIndexOfApprovedAt)
            val _tmpPaidAt: Long
            _tmpPaidAt = _stmt.getLong(_columnIndexOfPaidAt)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                PaymentRequestEntity(_tmpId,_tmpServicePersonId,_tmpServiceObjectId,_tmpPeriodStart,_tmpPeriodEnd,_tmpAmountMinor,_tmpCurrency,_tmpStatus,_tmpSubmittedAt,_tmpApprovedAt,_tmpPaidAt,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeMonthlySnapshots(personId: Long):
      Flow<List<MonthlyReportSnapshotEntity>> {
    // Newest period first, and within a period the highest snapshotVersion first. Rows equal on
    // both keys have no id tie-break, so their relative order is not fixed.
    val _sql: String = "SELECT * FROM monthly_report_snapshot WHERE servicePersonId = ? ORDER BY periodStart DESC, snapshotVersion DESC"
    return createFlow(__db, false, arrayOf("monthly_report_snapshot"), object : Function1<SQLiteConnection, List<MonthlyReportSnapshotEntity>> {
      public override fun invoke(_connection: SQLiteConnection): List<MonthlyReportSnapshotEntity> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _argIndex: Int = 1
          _stmt.bindLong(_argIndex, personId)
          val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
          val _columnIndexOfServicePersonId: Int = getColumnIndexOrThrow(_stmt, "servicePersonId")
          val _columnIndexOfServiceObjectId: Int = getColumnIndexOrThrow(_stmt, "serviceObjectId")
          val _columnIndexOfPaymentRequestId: Int = getColumnIndexOrThrow(_stmt, "paymentRequestId")
          val _columnIndexOfPeriodStart: Int = getColumnIndexOrThrow(_stmt, "periodStart")
          val _columnIndexOfPeriodEnd: Int = getColumnIndexOrThrow(_stmt, "periodEnd")
          val _columnIndexOfTotalDurationMinutes: Int = getColumnIndexOrThrow(_stmt,
              "totalDurationMinutes")
          val _columnIndexOfServiceAmountMinor: Int = getColumnIndexOrThrow(_stmt,
              "serviceAmountMinor")
          val _columnIndexOfBilledAmountMinor: Int = getColumnIndexOrThrow(_stmt,
              "billedAmountMinor")
          val _columnIndexOfPaidAmountMinor: Int = getColumnIndexOrThrow(_stmt, "paidAmountMinor")
          val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
          val _columnIndexOfSnapshotVersion: Int = getColumnIndexOrThrow(_stmt, "snapshotVersion")
          val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
          val _columnIndexOfExportMediaId: Int = getColumnIndexOrThrow(_stmt, "exportMediaId")
          val _columnIndexOfConfirmedAt: Int = getColumnIndexOrThrow(_stmt, "confirmedAt")
          val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
          val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
          val _result: MutableList<MonthlyReportSnapshotEntity> = mutableListOf()
          while (_stmt.step()) {
            val _item: MonthlyReportSnapshotEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpServicePersonId: Long
            _tmpServicePersonId = _stmt.getLong(_columnIndexOfServicePersonId)
            val _tmpServiceObjectId: Long?
            if (_stmt.isNull(_columnIndexOfServiceObjectId)) {
              _tmpServiceObjectId = null
            } else {
              _tmpServiceObjectId = _stmt.getLong(_columnIndexOfServiceObjectId)
            }
            val _tmpPaymentRequestId: Long?
            if (_stmt.isNull(_columnIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null
            } else {
              _tmpPaymentRequestId = _stmt.getLong(_columnIndexOfPaymentRequestId)
            }
            val _tmpPeriodStart: Long
            _tmpPeriodStart = _stmt.getLong(_columnIndexOfPeriodStart)
            val _tmpPeriodEnd: Long
            _tmpPeriodEnd = _stmt.getLong(_columnIndexOfPeriodEnd)
            val _tmpTotalDurationMinutes: Long
            _tmpTotalDurationMinutes = _stmt.getLong(_columnIndexOfTotalDurationMinutes)
            val _tmpServiceAmountMinor: Long
            _tmpServiceAmountMinor = _stmt.getLong(_columnIndexOfServiceAmountMinor)
            val _tmpBilledAmountMinor: Long
            _tmpBilledAmountMinor = _stmt.getLong(_columnIndexOfBilledAmountMinor)
            val _tmpPaidAmountMinor: Long
            _tmpPaidAmountMinor = _stmt.getLong(_columnIndexOfPaidAmountMinor)
            val _tmpCurrency: String
            _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
            val _tmpSnapshotVersion: Int
            // snapshotVersion is read as Long and narrowed to Int, matching the widening in the
            // snapshot adapter.
            _tmpSnapshotVersion = _stmt.getLong(_columnIndexOfSnapshotVersion).toInt()
            val _tmpStatus: String
            _tmpStatus = _stmt.getText(_columnIndexOfStatus)
            val _tmpExportMediaId: Long?
            if (_stmt.isNull(_columnIndexOfExportMediaId)) {
              _tmpExportMediaId = null
            } else {
              _tmpExportMediaId = _stmt.getLong(_columnIndexOfExportMediaId)
            }
            val _tmpConfirmedAt: Long
            _tmpConfirmedAt = _stmt.getLong(_columnIndexOfConfirmedAt)
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
            val _tmpUpdatedAt: Long
            _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
            _item =
                MonthlyReportSnapshotEntity(_tmpId,_tmpServicePersonId,_tmpServiceObjectId,_tmpPaymentRequestId,_tmpPeriodStart,_tmpPeriodEnd,_tmpTotalDurationMinutes,_tmpServiceAmountMinor,_tmpBilledAmountMinor,_tmpPaidAmountMinor,_tmpCurrency,_tmpSnapshotVersion,_tmpStatus,_tmpExportMediaId,_tmpConfirmedAt,_tmpCreatedAt,_tmpUpdatedAt)
            _result.add(_item)
          }
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public override fun observeEvidenceChain(mediaId: Long): Flow<List<ServiceEvidenceChainRow>> {
    // Builds the full chain for one media id. Each evidence link is inner-joined to its day
    // record, and through the record to its person and object, so a link whose record, person or
    // object row is missing is dropped. The segment is a LEFT JOIN, so a link without one still
    // appears with empty segment columns. serviceLocation takes the link's own location when it is
    // not empty, otherwise the segment's, otherwise an empty string.
    val _sql: String = """
        |
        |        SELECT
        |            e.id AS evidenceId,
        |            e.mediaId AS mediaId,
        |            e.is_service_photo AS isServicePhoto,
        |            e.service_relation_type AS serviceRelationType,
        |            e.ai_confidence AS aiConfidence,
        |            e.ai_decision AS aiDecision,
        |            e.user_confirmed AS userConfirmed,
        |            e.source_type AS sourceType,
        |            e.linked_at AS linkedAt,
        |            s.id AS serviceSegmentId,
        |            s.startedAt AS segmentStartedAt,
        |            s.endedAt AS segmentEndedAt,
        |            COALESCE(NULLIF(e.service_location, ''), s.serviceLocation, '') AS serviceLocation,
        |            s.durationMinutes AS segmentDurationMinutes,
        |            r.id AS serviceRecordId,
        |            r.serviceDate AS serviceDate,
        |            r.totalDurationMinutes AS recordDurationMinutes,
        |            r.amountMinor AS recordAmountMinor,
        |            r.currency AS recordCurrency,
        |            r.status AS recordStatus,
        |            p.id AS servicePersonId,
        |            p.displayName AS servicePersonName,
        |            o.id AS serviceObjectId,
        |            o.objectType AS serviceObjectType,
        |            o.displayName AS serviceObjectName,
        |            cr.id AS compensationRuleId,
        |            cr.ruleType AS compensationRuleType,
        |            cr.amountMinor AS compensationAmountMinor,
        |            bp.id AS billingPaymentId,
        |            bp.receiptId AS receiptId,
        |            bp.billMediaId AS billMediaId,
        |            bp.billedAmountMinor AS billedAmountMinor,
        |            bp.paidAmountMinor AS paidAmountMinor,
        |            bp.paymentStatus AS paymentStatus,
        |            pr.id AS paymentRequestId,
        |            pr.status AS paymentRequestStatus,
        |            mr.id AS monthlySnapshotId,
        |            mr.status AS monthlySnapshotStatus
        |        FROM service_evidence_link e
        |        JOIN service_day_record r ON r.id = e.service_record_id
        |        JOIN service_person p ON p.id = r.servicePersonId
        |        JOIN service_object o ON o.id = r.serviceObjectId
        |        LEFT JOIN service_segment s ON s.id = e.service_segment_id
        |        LEFT JOIN compensation_rule cr ON cr.id = (
        |            SELECT cr2.id FROM compensation_rule cr2
        |            WHERE cr2.servicePersonId = r.servicePersonId
        |              AND cr2.active = 1
        |              AND (cr2.serviceObjectId IS NULL OR cr2.serviceObjectId = r.serviceObjectId)
        |              AND cr2.effectiveFrom <= r.serviceDate
        |              AND (cr2.effectiveTo = 0 OR cr2.effectiveTo >= r.serviceDate)
        |            ORDER BY (cr2.serviceObjectId IS NOT NULL) DESC, cr2.effectiveFrom DESC, cr2.id DESC
        |            LIMIT 1
        |        )
        |        LEFT JOIN service_billing_payment bp ON bp.id = (
        |            SELECT bp2.id FROM service_billing_payment bp2
        |            WHERE bp2.serviceRecordId = r.id
        |            ORDER BY bp2.updatedAt DESC, bp2.id DESC
        |            LIMIT 1
        |        )
        |        LEFT JOIN payment_request_record pri ON pri.serviceRecordId = r.id
        |        LEFT JOIN payment_request pr ON pr.id = pri.paymentRequestId
        |        LEFT JOIN monthly_report_snapshot mr ON mr.id = (
        |            SELECT mr2.id FROM monthly_report_snapshot mr2
        |            WHERE mr2.servicePersonId = r.servicePersonId
        |              AND (mr2.serviceObjectId IS NULL OR mr2.serviceObjectId = r.serviceObjectId)
        |              AND r.serviceDate BETWEEN mr2.periodStart AND mr2.periodEnd
        |            ORDER BY mr2.snapshotVersion DESC, mr2.id DESC
        |            LIMIT 1
        |        )
        |        WHERE e.mediaId = ?
        |        ORDER BY e.linked_at DESC, e.id DESC
        |        
        """.trimMargin()
    // All ten tables read by the query are listed, so a write to any of them, including a rule,
    // bill or snapshot edit, re-runs the whole join and emits a fresh list.
    return createFlow(__db, false, arrayOf("service_evidence_link", "service_day_record",
        "service_person", "service_object", "service_segment", "compensation_rule",
        "service_billing_payment", "payment_request_record", "payment_request",
        "monthly_report_snapshot"), object : Function1<SQLiteConnection, List<ServiceEvidenceChainRow>> {
      // The query binds one argument, the media id, to the single placeholder in WHERE e.mediaId =
      // ?.
      public override fun invoke(_connection: SQLiteConnection): List<ServiceEvidenceChainRow> {
        val _stmt: SQLiteStatement = _connection.prepare(_sql)
        try {
          val _argIndex: Int = 1
          _stmt.bindLong(_argIndex, mediaId)
          // Column positions are fixed numbers rather than lookups, so they must follow the SELECT
          // list exactly: 38 columns, from evidenceId at 0 to monthlySnapshotStatus at 37.
          // Inserting or moving a column in the SELECT means renumbering every index after it.
          val _columnIndexOfEvidenceId: Int = 0
          val _columnIndexOfMediaId: Int = 1
          val _columnIndexOfIsServicePhoto: Int = 2
          val _columnIndexOfServiceRelationType: Int = 3
          val _columnIndexOfAiConfidence: Int = 4
          val _columnIndexOfAiDecision: Int = 5
          val _columnIndexOfUserConfirmed: Int = 6
          val _columnIndexOfSourceType: Int = 7
          val _columnIndexOfLinkedAt: Int = 8
          val _columnIndexOfServiceSegmentId: Int = 9
          val _columnIndexOfSegmentStartedAt: Int = 10
          val _columnIndexOfSegmentEndedAt: Int = 11
          val _columnIndexOfServiceLocation: Int = 12
          val _columnIndexOfSegmentDurationMinutes: Int = 13
          val _columnIndexOfServiceRecordId: Int = 14
          val _columnIndexOfServiceDate: Int = 15
          val _columnIndexOfRecordDurationMinutes: Int = 16
          val _columnIndexOfRecordAmountMinor: Int = 17
          val _columnIndexOfRecordCurrency: Int = 18
          val _columnIndexOfRecordStatus: Int = 19
          val _columnIndexOfServicePersonId: Int = 20
          val _columnIndexOfServicePersonName: Int = 21
          val _columnIndexOfServiceObjectId: Int = 22
          val _columnIndexOfServiceObjectType: Int = 23
          val _columnIndexOfServiceObjectName: Int = 24
          val _columnIndexOfCompensationRuleId: Int = 25
          val _columnIndexOfCompensationRuleType: Int = 26
          val _columnIndexOfCompensationAmountMinor: Int = 27
          val _columnIndexOfBillingPaymentId: Int = 28
          val _columnIndexOfReceiptId: Int = 29
          val _columnIndexOfBillMediaId: Int = 30
          val _columnIndexOfBilledAmountMinor: Int = 31
          val _columnIndexOfPaidAmountMinor: Int = 32
          val _columnIndexOfPaymentStatus: Int = 33
          val _columnIndexOfPaymentRequestId: Int = 34
          val _columnIndexOfPaymentRequestStatus: Int = 35
          val _columnIndexOfMonthlySnapshotId: Int = 36
          val _columnIndexOfMonthlySnapshotStatus: Int = 37
          val _result: MutableList<ServiceEvidenceChainRow> = mutableListOf()
          // One output element is produced per joined row. A media id with no links, or whose
          // links all lack a record, person or object, gives an empty list.
          while (_stmt.step()) {
            val _item: ServiceEvidenceChainRow
            val _tmpEvidenceId: Long
            _tmpEvidenceId = _stmt.getLong(_columnIndexOfEvidenceId)
            val _tmpMediaId: Long
            _tmpMediaId = _stmt.getLong(_columnIndexOfMediaId)
            val _tmpIsServicePhoto: Boolean
            val _tmp: Int
            _tmp = _stmt.getLong(_columnIndexOfIsServicePhoto).toInt()
            _tmpIsServicePhoto = _tmp != 0
            val _tmpServiceRelationType: String
            _tmpServiceRelationType = _stmt.getText(_columnIndexOfServiceRelationType)
            val _tmpAiConfidence: Int
            _tmpAiConfidence = _stmt.getLong(_columnIndexOfAiConfidence).toInt()
            val _tmpAiDecision: String
            _tmpAiDecision = _stmt.getText(_columnIndexOfAiDecision)
            val _tmpUserConfirmed: Boolean
            val _tmp_1: Int
            _tmp_1 = _stmt.getLong(_columnIndexOfUserConfirmed).toInt()
            _tmpUserConfirmed = _tmp_1 != 0
            val _tmpSourceType: String
            _tmpSourceType = _stmt.getText(_columnIndexOfSourceType)
            val _tmpLinkedAt: Long
            _tmpLinkedAt = _stmt.getLong(_columnIndexOfLinkedAt)
            // The segment id and its start, end and duration are null whenever the link has no
            // segment id or the referenced segment row does not exist.
            val _tmpServiceSegmentId: Long?
            if (_stmt.isNull(_columnIndexOfServiceSegmentId)) {
              _tmpServiceSegmentId = null
            } else {
              _tmpServiceSegmentId = _stmt.getLong(_columnIndexOfServiceSegmentId)
            }
            val _tmpSegmentStartedAt: Long?
            if (_stmt.isNull(_columnIndexOfSegmentStartedAt)) {
              _tmpSegmentStartedAt = null
            } else {
              _tmpSegmentStartedAt = _stmt.getLong(_columnIndexOfSegmentStartedAt)
            }
            val _tmpSegmentEndedAt: Long?
            if (_stmt.isNull(_columnIndexOfSegmentEndedAt)) {
              _tmpSegmentEndedAt = null
            } else {
              _tmpSegmentEndedAt = _stmt.getLong(_columnIndexOfSegmentEndedAt)
            }
            val _tmpServiceLocation: String
            // serviceLocation is read without a null check because the COALESCE ends in an empty
            // string. For example, link location "" with segment location "Dock 2" gives "Dock 2",
            // and link "" with no segment gives "".
            _tmpServiceLocation = _stmt.getText(_columnIndexOfServiceLocation)
            val _tmpSegmentDurationMinutes: Long?
            if (_stmt.isNull(_columnIndexOfSegmentDurationMinutes)) {
              _tmpSegmentDurationMinutes = null
            } else {
              _tmpSegmentDurationMinutes = _stmt.getLong(_columnIndexOfSegmentDurationMinutes)
            }
            val _tmpServiceRecordId: Long
            _tmpServiceRecordId = _stmt.getLong(_columnIndexOfServiceRecordId)
            val _tmpServiceDate: Long
            _tmpServiceDate = _stmt.getLong(_columnIndexOfServiceDate)
            val _tmpRecordDurationMinutes: Long
            _tmpRecordDurationMinutes = _stmt.getLong(_columnIndexOfRecordDurationMinutes)
            val _tmpRecordAmountMinor: Long
            _tmpRecordAmountMinor = _stmt.getLong(_columnIndexOfRecordAmountMinor)
            val _tmpRecordCurrency: String
            _tmpRecordCurrency = _stmt.getText(_columnIndexOfRecordCurrency)
            val _tmpRecordStatus: String
            _tmpRecordStatus = _stmt.getText(_columnIndexOfRecordStatus)
            val _tmpServicePersonId: Long
            _tmpServicePersonId = _stmt.getLong(_columnIndexOfServicePersonId)
            val _tmpServicePersonName: String
            _tmpServicePersonName = _stmt.getText(_columnIndexOfServicePersonName)
            val _tmpServiceObjectId: Long
            _tmpServiceObjectId = _stmt.getLong(_columnIndexOfServiceObjectId)
            val _tmpServiceObjectType: String
            _tmpServiceObjectType = _stmt.getText(_columnIndexOfServiceObjectType)
            val _tmpServiceObjectName: String
            _tmpServiceObjectName = _stmt.getText(_columnIndexOfServiceObjectName)
            // The rule subquery keeps the person's active rules whose object is NULL or equals the
            // record's, that began on or before serviceDate, and whose effectiveTo is 0 or on or
            // after that date. Object-specific rules rank first, then newer effectiveFrom, then
            // higher id. Example: a general rule from 100 and a rule for object 7 from 50, on a
            // record for object 7 dated 200, picks the object-7 rule.
            val _tmpCompensationRuleId: Long?
            if (_stmt.isNull(_columnIndexOfCompensationRuleId)) {
              _tmpCompensationRuleId = null
            } else {
              _tmpCompensationRuleId = _stmt.getLong(_columnIndexOfCompensationRuleId)
            }
            val _tmpCompensationRuleType: String?
            if (_stmt.isNull(_columnIndexOfCompensationRuleType)) {
              _tmpCompensationRuleType = null
            } else {
              _tmpCompensationRuleType = _stmt.getText(_columnIndexOfCompensationRuleType)
            }
            val _tmpCompensationAmountMinor: Long?
            if (_stmt.isNull(_columnIndexOfCompensationAmountMinor)) {
              _tmpCompensationAmountMinor = null
            } else {
              _tmpCompensationAmountMinor = _stmt.getLong(_columnIndexOfCompensationAmountMinor)
            }
            // The billing columns come from at most one row: the record's billing entry with the
            // latest updatedAt, with a higher id winning ties. With no billing row, all six
            // billing fields are null. receiptId and billMediaId can also be null on a billing row
            // that exists.
            val _tmpBillingPaymentId: Long?
            if (_stmt.isNull(_columnIndexOfBillingPaymentId)) {
              _tmpBillingPaymentId = null
            } else {
              _tmpBillingPaymentId = _stmt.getLong(_columnIndexOfBillingPaymentId)
            }
            val _tmpReceiptId: Long?
            if (_stmt.isNull(_columnIndexOfReceiptId)) {
              _tmpReceiptId = null
            } else {
              _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
            }
            val _tmpBillMediaId: Long?
            if (_stmt.isNull(_columnIndexOfBillMediaId)) {
              _tmpBillMediaId = null
            } else {
              _tmpBillMediaId = _stmt.getLong(_columnIndexOfBillMediaId)
            }
            val _tmpBilledAmountMinor: Long?
            if (_stmt.isNull(_columnIndexOfBilledAmountMinor)) {
              _tmpBilledAmountMinor = null
            } else {
              _tmpBilledAmountMinor = _stmt.getLong(_columnIndexOfBilledAmountMinor)
            }
            val _tmpPaidAmountMinor: Long?
            if (_stmt.isNull(_columnIndexOfPaidAmountMinor)) {
              _tmpPaidAmountMinor = null
            } else {
              _tmpPaidAmountMinor = _stmt.getLong(_columnIndexOfPaidAmountMinor)
            }
            val _tmpPaymentStatus: String?
            if (_stmt.isNull(_columnIndexOfPaymentStatus)) {
              _tmpPaymentStatus = null
            } else {
              _tmpPaymentStatus = _stmt.getText(_columnIndexOfPaymentStatus)
            }
            // payment_request_record is joined without a LIMIT. A record linked to two payment
            // requests produces two elements for the same evidence link, one per request, and a
            // record in none gives null request fields.
            val _tmpPaymentRequestId: Long?
            if (_stmt.isNull(_columnIndexOfPaymentRequestId)) {
              _tmpPaymentRequestId = null
            } else {
              _tmpPaymentRequestId = _stmt.getLong(_columnIndexOfPaymentRequestId)
            }
            val _tmpPaymentRequestStatus: String?
            if (_stmt.isNull(_columnIndexOfPaymentRequestStatus)) {
              _tmpPaymentRequestStatus = null
            } else {
              _tmpPaymentRequestStatus = _stmt.getText(_columnIndexOfPaymentRequestStatus)
            }
            // The snapshot subquery keeps the person's snapshots whose object is NULL or matches
            // the record's and whose inclusive period contains serviceDate. It picks the highest
            // snapshotVersion, then the highest id, with no status filter. Example: versions 1 and
            // 2 covering the same month yield version 2.
            val _tmpMonthlySnapshotId: Long?
            if (_stmt.isNull(_columnIndexOfMonthlySnapshotId)) {
              _tmpMonthlySnapshotId = null
            } else {
              _tmpMonthlySnapshotId = _stmt.getLong(_columnIndexOfMonthlySnapshotId)
            }
            val _tmpMonthlySnapshotStatus: String?
            if (_stmt.isNull(_columnIndexOfMonthlySnapshotStatus)) {
              _tmpMonthlySnapshotStatus = null
            } else {
              _tmpMonthlySnapshotStatus = _stmt.getText(_columnIndexOfMonthlySnapshotStatus)
            }
            // All 38 values are passed by position, so their order must match the
            // ServiceEvidenceChainRow constructor as well as the SELECT list.
            _item =
                ServiceEvidenceChainRow(_tmpEvidenceId,_tmpMediaId,_tmpIsServicePhoto,_tmpServiceRelationType,_tmpAiConfidence,_tmpAiDecision,_tmpUserConfirmed,_tmpSourceType,_tmpLinkedAt,_tmpServiceSegmentId,_tmpSegmentStartedAt,_tmpSegmentEndedAt,_tmpServiceLocation,_tmpSegmentDurationMinutes,_tmpServiceRecordId,_tmpServiceDate,_tmpRecordDurationMinutes,_tmpRecordAmountMinor,_tmpRecordCurrency,_tmpRecordStatus,_tmpServicePersonId,_tmpServicePersonName,_tmpServiceObjectId,_tmpServiceObjectType,_tmpServiceObjectName,_tmpCompensationRuleId,_tmpCompensationRuleType,_tmpCompensationAmountMinor,_tmpBillingPaymentId,_tmpReceiptId,_tmpBillMediaId,_tmpBilledAmountMinor,_tmpPaidAmountMinor,_tmpPaymentStatus,_tmpPaymentRequestId,_tmpPaymentRequestStatus,_tmpMonthlySnapshotId,_tmpMonthlySnapshotStatus)
            _result.add(_item)
          }
          // The list follows the SQL order: most recent linked_at first, then higher evidence id.
          return _result
        } finally {
          _stmt.close()
        }
      }
    })
  }

  public companion object {
    /**
     * Every mapped column is an integer, real, text or a boolean handled inline, so this DAO needs
     * no type converters and reports an empty list.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
