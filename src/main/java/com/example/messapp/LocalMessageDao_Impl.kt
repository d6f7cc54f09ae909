/*
 * Implements LocalMessageDao on a Room database, reading and writing the local_messages table with
 * positional SQL keyed by an owner and peer pair plus a serverId. Rows are written through one
 * insert adapter. Three UPDATE statements only set deleted = 1, so no method here removes a row.
 * Each suspend read or write prepares its own statement inside performSuspending, binds arguments
 * from index 1, maps rows into LocalMessage and closes the statement in a finally block. observe
 * is the only reactive read: its Flow reruns whenever Room sees a write to local_messages, so
 * inserts and deletion marks made through this class reach it without any extra call.
 */
package com.example.messapp

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * The suppressions only silence compiler warnings and do not change runtime behaviour.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class LocalMessageDao_Impl(
  private val __db: RoomDatabase,
) : LocalMessageDao {
  /**
   * Holds the INSERT statement text and the binder that copies one LocalMessage into it; insert is
   * its only user, and the binder's positions must stay in step with the column list in
   * createQuery.
   */
  private val __insertAdapterOfLocalMessage: EntityInsertAdapter<LocalMessage> = object :
      EntityInsertAdapter<LocalMessage>() {
    // OR IGNORE makes SQLite skip a row that would break a table constraint instead of raising an
    // error, so a duplicate insert does not fail the call. nullif(?, 0) stores NULL when localId
    // is 0 and stores any other value as given; if localId is an integer primary key, SQLite then
    // picks the key itself.
    protected override fun createQuery(): String =
        "INSERT OR IGNORE INTO `local_messages` (`localId`,`owner`,`peer`,`serverId`,`fromUser`,`text`,`imageUrl`,`timestamp`,`failed`,`replyToId`,`replyToText`,`replyToUser`,`replyToDisplayName`,`replyToImageUrl`,`fromUserEquippedBadge`,`deleted`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Binds the sixteen values in the same order as the column list, from index 1 to 16; adding,
    // removing or reordering a column means changing both places together or values land in the
    // wrong columns.
    protected override fun bind(statement: SQLiteStatement, entity: LocalMessage) {
      // localId is bound as a plain long, and the nullif in the SQL handles the 0 case, so no
      // branch is needed here.
      statement.bindLong(1, entity.localId)
      statement.bindText(2, entity.owner)
      statement.bindText(3, entity.peer)
      statement.bindLong(4, entity.serverId)
      statement.bindText(5, entity.fromUser)
      statement.bindText(6, entity.text)
      // Nullable fields are copied to a local first and then bound either as SQL NULL or as text,
      // because bindText takes a non-null String.
      val _tmpImageUrl: String? = entity.imageUrl
      if (_tmpImageUrl == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpImageUrl)
      }
      statement.bindLong(8, entity.timestamp)
      // Booleans have no SQLite type, so failed is stored as 1 for true and 0 for false; the
      // readers below treat any nonzero value as true.
      val _tmp: Int = if (entity.failed) 1 else 0
      statement.bindLong(9, _tmp.toLong())
      // replyToId is the one nullable long, so it uses bindNull or bindLong instead of the text
      // path used by the other reply fields.
      val _tmpReplyToId: Long? = entity.replyToId
      if (_tmpReplyToId == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpReplyToId)
      }
      val _tmpReplyToText: String? = entity.replyToText
      if (_tmpReplyToText == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpReplyToText)
      }
      val _tmpReplyToUser: String? = entity.replyToUser
      if (_tmpReplyToUser == null) {
        statement.bindNull(12)
      } else {
        statement.bindText(12, _tmpReplyToUser)
      }
      val _tmpReplyToDisplayName: String? = entity.replyToDisplayName
      if (_tmpReplyToDisplayName == null) {
        statement.bindNull(13)
      } else {
        statement.bindText(13, _tmpReplyToDisplayName)
      }
      val _tmpReplyToImageUrl: String? = entity.replyToImageUrl
      if (_tmpReplyToImageUrl == null) {
        statement.bindNull(14)
      } else {
        statement.bindText(14, _tmpReplyToImageUrl)
      }
      val _tmpFromUserEquippedBadge: String? = entity.fromUserEquippedBadge
      if (_tmpFromUserEquippedBadge == null) {
        statement.bindNull(15)
      } else {
        statement.bindText(15, _tmpFromUserEquippedBadge)
      }
      // deleted is written from the entity, so an entity inserted with deleted = true is hidden
      // from observe and last from the start.
      val _tmp_1: Int = if (entity.deleted) 1 else 0
      statement.bindLong(16, _tmp_1.toLong())
    }
  }

  /**
   * Runs as a write (not read-only) inside a transaction and returns the id that the adapter's
   * insertAndReturnId reports for this statement.
   */
  public override suspend fun insert(message: LocalMessage): Long = performSuspending(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfLocalMessage.insertAndReturnId(_connection, message)
    _result
  }

  /**
   * Counts matching rows with no deleted filter, so a message marked deleted still counts; a
   * result of 1 for an owner, peer and serverId means that message is already stored, whether
   * hidden or not.
   */
  public override suspend fun count(
    owner: String,
    peer: String,
    serverId: Long,
  ): Int {
    val _sql: String =
        "SELECT COUNT(*) FROM local_messages WHERE owner = ? AND peer = ? AND serverId = ?"
    // Read-only and outside a transaction, like the other plain reads in this class.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _argIndex = 3
        _stmt.bindLong(_argIndex, serverId)
        val _result: Int
        // COUNT(*) always yields one row, so the else branch only guards the case where step
        // reports no row.
        if (_stmt.step()) {
          // The count comes back as a long and is narrowed with toInt, which keeps only the low 32
          // bits of counts above Int.MAX_VALUE.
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
   * Returns a cold Flow of the visible conversation between owner and peer. Rows with deleted = 1
   * are left out, and the list is sorted by serverId from low to high, so older server ids come
   * first.
   */
  public override fun observe(owner: String, peer: String): Flow<List<LocalMessage>> {
    val _sql: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? AND deleted = 0 ORDER BY serverId ASC"
    // The table array tells Room which table's writes should trigger a rerun, and each rerun emits
    // a fresh list. For example, after markDeleted on one message the next emission no longer
    // holds it.
    return createFlow(__db, false, arrayOf("local_messages")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        // Column positions are looked up by name once per query run, before any row is read. A
        // name missing from the SELECT * result throws here instead of returning wrong data later.
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        val _columnIndexOfFromUserEquippedBadge: Int = getColumnIndexOrThrow(_stmt, "fromUserEquippedBadge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Starts empty, so a conversation with no visible rows emits an empty list rather than
        // null.
        val _result: MutableList<LocalMessage> = mutableListOf()
        // Each step moves to the next row until it returns false, so one LocalMessage is built per
        // row in query order.
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          // Non-null text columns are read directly with getText, with no isNull check.
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          // Nullable columns are checked with isNull first, so a stored NULL becomes Kotlin null
          // instead of being read as text.
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpFailed: Boolean
          val _tmp: Int
          // The failed flag is read as a long, narrowed to Int, then compared with 0: stored 0
          // gives false and stored 1 or 2 gives true.
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          val _tmpFromUserEquippedBadge: String?
          if (_stmt.isNull(_columnIndexOfFromUserEquippedBadge)) {
            _tmpFromUserEquippedBadge = null
          } else {
            _tmpFromUserEquippedBadge = _stmt.getText(_columnIndexOfFromUserEquippedBadge)
          }
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          // deleted is decoded the same way; after the WHERE clause it is always false for rows
          // reaching this line, but it is still read so the entity stays complete.
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          // The constructor arguments are positional and follow the same sixteen-column order used
          // by the insert binder.
          _item = LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl,_tmpFromUserEquippedBadge,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the visible message with the highest serverId in the conversation, or null when there
   * is none. For example, with serverIds 3, 7 and 5 where 7 is marked deleted, the result is the
   * row with 5.
   */
  public override suspend fun last(owner: String, peer: String): LocalMessage? {
    val _sql: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? AND deleted = 0 ORDER BY serverId DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // The owner and peer bindings must come before the first step, because step runs the query
        // with whatever is bound at that moment.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        val _columnIndexOfFromUserEquippedBadge: Int = getColumnIndexOrThrow(_stmt, "fromUserEquippedBadge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Declared without a value and assigned in exactly one branch, so every path sets it
        // before it is returned.
        val _result: LocalMessage?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          val _tmpFromUserEquippedBadge: String?
          if (_stmt.isNull(_columnIndexOfFromUserEquippedBadge)) {
            _tmpFromUserEquippedBadge = null
          } else {
            _tmpFromUserEquippedBadge = _stmt.getText(_columnIndexOfFromUserEquippedBadge)
          }
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _result = LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl,_tmpFromUserEquippedBadge,_tmpDeleted)
        } else {
          // No visible row for the pair, for example a new conversation or one whose messages are
          // all marked deleted.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists each peer the owner has any row with, once each. Deleted rows still count, so a
   * conversation whose messages are all marked deleted still appears. There is no ORDER BY, so
   * callers should not rely on the order of the result.
   */
  public override suspend fun peers(owner: String): List<String> {
    val _sql: String = "SELECT DISTINCT peer FROM local_messages WHERE owner = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so the value is read at index 0 instead of through a name
          // lookup.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row for the conversation, including those marked deleted. There is no ORDER BY,
   * so unlike observe the list order is whatever SQLite returns, and callers that need serverId
   * order must sort it themselves.
   */
  public override suspend fun all(owner: String, peer: String): List<LocalMessage> {
    val _sql: String = "SELECT * FROM local_messages WHERE owner = ? AND peer = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        val _columnIndexOfFromUserEquippedBadge: Int = getColumnIndexOrThrow(_stmt, "fromUserEquippedBadge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Built the same way as in observe, but the call returns one list and does not watch for
        // later writes.
        val _result: MutableList<LocalMessage> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocalMessage
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          val _tmpFromUserEquippedBadge: String?
          if (_stmt.isNull(_columnIndexOfFromUserEquippedBadge)) {
            _tmpFromUserEquippedBadge = null
          } else {
            _tmpFromUserEquippedBadge = _stmt.getText(_columnIndexOfFromUserEquippedBadge)
          }
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _item = LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl,_tmpFromUserEquippedBadge,_tmpDeleted)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one message by owner, peer and serverId without the deleted filter, so a hidden
   * message is still returned and its deleted field is true. If several rows match, LIMIT 1 with
   * no ORDER BY returns one of them.
   */
  public override suspend fun get(
    owner: String,
    peer: String,
    serverId: Long,
  ): LocalMessage? {
    val _sql: String =
        "SELECT * FROM local_messages WHERE owner = ? AND peer = ? AND serverId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _argIndex = 3
        // serverId is the only long argument, so it uses bindLong at position 3 after the two text
        // bindings.
        _stmt.bindLong(_argIndex, serverId)
        val _columnIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
        val _columnIndexOfOwner: Int = getColumnIndexOrThrow(_stmt, "owner")
        val _columnIndexOfPeer: Int = getColumnIndexOrThrow(_stmt, "peer")
        val _columnIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
        val _columnIndexOfFromUser: Int = getColumnIndexOrThrow(_stmt, "fromUser")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfImageUrl: Int = getColumnIndexOrThrow(_stmt, "imageUrl")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfFailed: Int = getColumnIndexOrThrow(_stmt, "failed")
        val _columnIndexOfReplyToId: Int = getColumnIndexOrThrow(_stmt, "replyToId")
        val _columnIndexOfReplyToText: Int = getColumnIndexOrThrow(_stmt, "replyToText")
        val _columnIndexOfReplyToUser: Int = getColumnIndexOrThrow(_stmt, "replyToUser")
        val _columnIndexOfReplyToDisplayName: Int = getColumnIndexOrThrow(_stmt, "replyToDisplayName")
        val _columnIndexOfReplyToImageUrl: Int = getColumnIndexOrThrow(_stmt, "replyToImageUrl")
        val _columnIndexOfFromUserEquippedBadge: Int = getColumnIndexOrThrow(_stmt, "fromUserEquippedBadge")
        val _columnIndexOfDeleted: Int = getColumnIndexOrThrow(_stmt, "deleted")
        // Assigned in both branches below, so the method yields either the first matching row or
        // null.
        val _result: LocalMessage?
        if (_stmt.step()) {
          val _tmpLocalId: Long
          _tmpLocalId = _stmt.getLong(_columnIndexOfLocalId)
          val _tmpOwner: String
          _tmpOwner = _stmt.getText(_columnIndexOfOwner)
          val _tmpPeer: String
          _tmpPeer = _stmt.getText(_columnIndexOfPeer)
          val _tmpServerId: Long
          _tmpServerId = _stmt.getLong(_columnIndexOfServerId)
          val _tmpFromUser: String
          _tmpFromUser = _stmt.getText(_columnIndexOfFromUser)
          val _tmpText: String
          _tmpText = _stmt.getText(_columnIndexOfText)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFailed).toInt()
          _tmpFailed = _tmp != 0
          val _tmpReplyToId: Long?
          if (_stmt.isNull(_columnIndexOfReplyToId)) {
            _tmpReplyToId = null
          } else {
            _tmpReplyToId = _stmt.getLong(_columnIndexOfReplyToId)
          }
          val _tmpReplyToText: String?
          if (_stmt.isNull(_columnIndexOfReplyToText)) {
            _tmpReplyToText = null
          } else {
            _tmpReplyToText = _stmt.getText(_columnIndexOfReplyToText)
          }
          val _tmpReplyToUser: String?
          if (_stmt.isNull(_columnIndexOfReplyToUser)) {
            _tmpReplyToUser = null
          } else {
            _tmpReplyToUser = _stmt.getText(_columnIndexOfReplyToUser)
          }
          val _tmpReplyToDisplayName: String?
          if (_stmt.isNull(_columnIndexOfReplyToDisplayName)) {
            _tmpReplyToDisplayName = null
          } else {
            _tmpReplyToDisplayName = _stmt.getText(_columnIndexOfReplyToDisplayName)
          }
          val _tmpReplyToImageUrl: String?
          if (_stmt.isNull(_columnIndexOfReplyToImageUrl)) {
            _tmpReplyToImageUrl = null
          } else {
            _tmpReplyToImageUrl = _stmt.getText(_columnIndexOfReplyToImageUrl)
          }
          val _tmpFromUserEquippedBadge: String?
          if (_stmt.isNull(_columnIndexOfFromUserEquippedBadge)) {
            _tmpFromUserEquippedBadge = null
          } else {
            _tmpFromUserEquippedBadge = _stmt.getText(_columnIndexOfFromUserEquippedBadge)
          }
          val _tmpDeleted: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDeleted).toInt()
          _tmpDeleted = _tmp_1 != 0
          _result = LocalMessage(_tmpLocalId,_tmpOwner,_tmpPeer,_tmpServerId,_tmpFromUser,_tmpText,_tmpImageUrl,_tmpTimestamp,_tmpFailed,_tmpReplyToId,_tmpReplyToText,_tmpReplyToUser,_tmpReplyToDisplayName,_tmpReplyToImageUrl,_tmpFromUserEquippedBadge,_tmpDeleted)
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
   * Marks every message in the conversation whose serverId is in ids as deleted. This is done in
   * one UPDATE inside a transaction, so either all matching rows are flagged or none are. The SQL
   * is built per call because the number of placeholders depends on the list size.
   */
  public override suspend fun markDeletedByIds(
    owner: String,
    peer: String,
    ids: List<Long>,
  ) {
    val _stringBuilder: StringBuilder = StringBuilder()
    // The owner and peer placeholders are written as separate appends, but they still take
    // positions 1 and 2, ahead of the id list.
    _stringBuilder.append("UPDATE local_messages SET deleted = 1 WHERE owner = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND peer = ")
    _stringBuilder.append("?")
    _stringBuilder.append(" AND serverId IN (")
    val _inputSize: Int = ids.size
    // Appends one comma-separated placeholder per id. With three ids the clause ends as IN
    // (?,?,?), and those placeholders take positions 3 to 5.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _argIndex = 3
        // Ids are bound in list order starting at position 3, one position each, so their count
        // matches the placeholders appended above. A duplicate id just repeats a value in the IN
        // list and flags the same row once.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE returns no rows, so a single step runs it; the number of changed rows is not
        // read and a list that matches nothing finishes silently.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flags one message in one conversation as deleted. It leaves the row in place, so count, all
   * and get still see it, while observe and last skip it from then on.
   */
  public override suspend fun markDeleted(
    owner: String,
    peer: String,
    serverId: Long,
  ) {
    val _sql: String =
        "UPDATE local_messages SET deleted = 1 WHERE owner = ? AND peer = ? AND serverId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, peer)
        _argIndex = 3
        _stmt.bindLong(_argIndex, serverId)
        // Running it again on an already deleted row just sets the flag to 1 again, so repeated
        // calls have the same effect as one.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no peer condition, so it flags every row of this owner with the given serverId in all
   * conversations. For example, the same serverId stored under two peers is hidden in both.
   */
  public override suspend fun markDeletedEverywhere(owner: String, serverId: Long) {
    val _sql: String = "UPDATE local_messages SET deleted = 1 WHERE owner = ? AND serverId = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // serverId takes position 2 here because this statement binds only two arguments.
        _stmt.bindLong(_argIndex, serverId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports that this DAO needs no type converters, since the boolean and nullable mappings above
   * are written out inline.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
