package com.prinefen.ezledger.data.local.dao

import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.prinefen.ezledger.data.local.entity.DirectoryMetadataEntity
import com.prinefen.ezledger.data.local.entity.EventRecordEntity
import com.prinefen.ezledger.data.local.entity.JournalRecordEntity
import kotlinx.coroutines.flow.Flow

/**
 * The suppressed warnings cover the underscore-prefixed local names and the casts used throughout
 * this class; suppressing them does not change behaviour.
 */
@Suppress(
	names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION"],
)
/**
 * Room implementation of JournalDao. Each query binds parameters by 1-based position, looks
 * columns up by name, and closes its statement in finally.
 */
public class JournalDao_Impl(
	private val __db: RoomDatabase,
) : JournalDao {
	// Reads the first row of a directory metadata query bound to optionId, or null if there is none.
	private fun readDirectoryMetadata(_sql: String, optionId: Long, _connection: SQLiteConnection):
			DirectoryMetadataEntity? {
		// The statement is prepared on a connection the caller supplies, so this helper must run
		// inside a connection block such as performSuspending.
		val _stmt: SQLiteStatement = _connection.prepare(_sql)
		try {
			var _argIndex: Int = 1
			// SQLite parameters are 1-based, so index 1 is the single ? in _sql.
			_stmt.bindLong(_argIndex, optionId)
			// Name lookup throws if _sql does not return these columns, so _sql must select every
			// DirectoryMetadataEntity column.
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
				// Text columns are read without a null check, so they rely on the table declaring
				// them NOT NULL.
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
				// Arguments are positional and must follow the entity constructor's order.
				// Swapping two Long fields such as startDate and endDate would still compile but
				// mix the values.
				_result =
					DirectoryMetadataEntity(_tmpOptionId,_tmpOptionType,_tmpRecordUid,_tmpStartDate,_tmpEndDate,_tmpAdvisor,_tmpCreatedAt,_tmpUpdatedAt)
			} else {
				_result = null
			}
			return _result
		} finally {
			// Closing in finally releases the statement even when binding or a column lookup
			// throws.
			_stmt.close()
		}
	}

	override suspend fun getDirectoryMetadataByType(type: String): List<DirectoryMetadataEntity> {
		val _sql: String = "SELECT * FROM directory_metadata WHERE optionType = ?"
		// The first flag marks the query read-only and the second leaves it outside a transaction,
		// which a single SELECT does not need.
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
				// With no matching rows the result is an empty list, never null. There is no ORDER
				// BY, so row order is left to SQLite.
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

	override suspend fun getJournal(journalType: String, journalDate: Long): JournalRecordEntity? {
		// With LIMIT 1, if several rows share the same type and date, which one is returned is
		// unspecified.
		val _sql: String = "SELECT * FROM journal_record WHERE journalType = ? AND journalDate = ? LIMIT 1"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindText(_argIndex, journalType)
				// Bind indices must follow the order of the ? marks in _sql: 1 is journalType and
				// 2 is journalDate.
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
					// A null result means no journal exists for this type and date.
					_result = null
				}
				_result
			} finally {
				_stmt.close()
			}
		}
	}

	public override fun observeJournal(journalType: String, journalDate: Long):
			Flow<JournalRecordEntity?> {
		val _sql: String = "SELECT * FROM journal_record WHERE journalType = ? AND journalDate = ? LIMIT 1"
		// The flow re-runs the query whenever journal_record is invalidated by a write. It emits
		// null while no row matches, and the query runs outside a transaction.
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

	override suspend fun getEventByUid(eventUid: String): EventRecordEntity? {
		// LIMIT 1 stops at the first row whose eventUid matches.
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
					// Latitude and longitude are the only nullable columns. They are checked with
					// isNull first because getDouble would turn NULL into 0.0, which is a valid
					// coordinate.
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

	override suspend fun receiptExistsForContext(receiptId: Long): Boolean {
		// EXISTS always yields exactly one row holding 0 or 1. For example, the result is 1 when a
		// receipt with this id is present and 0 otherwise.
		val _sql: String = "SELECT EXISTS(SELECT 1 FROM receipt WHERE id = ?)"
		return performSuspending(__db, true, false) { _connection ->
			val _stmt: SQLiteStatement = _connection.prepare(_sql)
			try {
				var _argIndex: Int = 1
				_stmt.bindLong(_argIndex, receiptId)
				val _result: Boolean
				// step() returns true for an EXISTS query, and the else branch falls back to
				// false.
				if (_stmt.step()) {
					val _tmp: Int
					// toInt loses nothing here because the value is only ever 0 or 1.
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

	override suspend fun customOptionExistsForContext(optionId: Long): Boolean {
		// This uses the same EXISTS pattern as receiptExistsForContext, checked against
		// custom_option.id.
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

	override suspend fun eventExistsForContext(eventId: Long): Boolean {
		// This uses the same EXISTS pattern, checked against event_record.id, which is the row id
		// rather than eventUid.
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

	override suspend fun journalExistsForContext(journalId: Long): Boolean {
		// This uses the same EXISTS pattern, checked against journal_record.id rather than the
		// journal type and date.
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
}
