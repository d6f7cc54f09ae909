/*
 * Implements the Room database for LocalDb, which holds a single table, local_messages.
 * createOpenDelegate supplies the SQL that creates and drops that table and its unique (owner,
 * peer, serverId) index. It also supplies a schema check that compares the live table with the
 * expected columns, indices and foreign keys when the database is opened. The invalidation tracker
 * and clearAllTables name the same single table, so Flow queries from the DAO re-run after writes
 * to it. The DAO is built on the first call to messages() and reused after that, and no
 * auto-migrations are supplied.
 */
package com.example.messapp

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class LocalDb_Impl : LocalDb() {
  /**
   * lazy defers building LocalMessageDao_Impl until messages() is first called. Its default
   * synchronized mode means concurrent first calls still share one instance.
   */
  private val _localMessageDao: Lazy<LocalMessageDao> = lazy {
    LocalMessageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version, 4. The first hash string is the same one that
    // createAllTables writes into room_master_table, so the two must always change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "975f730acb24d4b09b684a1627db9225", "26e462c2dd2e5ab51352629e0ab0fda2") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Column types and nullability here must match both LocalMessage and the Column entries in
        // onValidateSchema. Boolean fields failed and deleted are stored as INTEGER, and with
        // AUTOINCREMENT SQLite never reuses a localId after its row is deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `local_messages` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `owner` TEXT NOT NULL, `peer` TEXT NOT NULL, `serverId` INTEGER NOT NULL, `fromUser` TEXT NOT NULL, `text` TEXT NOT NULL, `imageUrl` TEXT, `timestamp` INTEGER NOT NULL, `failed` INTEGER NOT NULL, `replyToId` INTEGER, `replyToText` TEXT, `replyToUser` TEXT, `replyToDisplayName` TEXT, `replyToImageUrl` TEXT, `fromUserEquippedBadge` TEXT, `deleted` INTEGER NOT NULL)")
        // This unique index lets the DAO's IGNORE insert skip a second row with the same owner,
        // peer and serverId. The same serverId may still appear under a different owner or peer.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_local_messages_owner_peer_serverId` ON `local_messages` (`owner`, `peer`, `serverId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The hash in this row must equal the identity hash passed to the delegate above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '975f730acb24d4b09b684a1627db9225')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        // Only local_messages is dropped here; room_master_table is left in place.
        connection.execSQL("DROP TABLE IF EXISTS `local_messages`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Runs on every open, so observers of local_messages start receiving change notifications.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // This removes full-text-search sync triggers before migrations run. The shadow-table map
        // below is empty, so this database declares no FTS tables of its own.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo and compares it with what read() finds in the file. A
      // mismatch returns false with both descriptions in the message, so any drift between entity
      // and file is reported instead of silently opening.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsLocalMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type, notNull, primary-key position, default and origin.
        // localId alone has position 1. imageUrl, for example, has notNull false because
        // LocalMessage.imageUrl is String?.
        _columnsLocalMessages.put("localId", TableInfo.Column("localId", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("owner", TableInfo.Column("owner", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("peer", TableInfo.Column("peer", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("serverId", TableInfo.Column("serverId", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("fromUser", TableInfo.Column("fromUser", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("text", TableInfo.Column("text", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("failed", TableInfo.Column("failed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToId", TableInfo.Column("replyToId", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToText", TableInfo.Column("replyToText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToUser", TableInfo.Column("replyToUser", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToDisplayName",
            TableInfo.Column("replyToDisplayName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("replyToImageUrl", TableInfo.Column("replyToImageUrl", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("fromUserEquippedBadge",
            TableInfo.Column("fromUserEquippedBadge", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLocalMessages.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // No foreign keys are expected, so the file must also have none for the comparison to
        // pass.
        val _foreignKeysLocalMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocalMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        // The name, unique flag, column order and ASC orders must match the CREATE UNIQUE INDEX
        // statement above exactly, or validation fails.
        _indicesLocalMessages.add(TableInfo.Index("index_local_messages_owner_peer_serverId", true,
            listOf("owner", "peer", "serverId"), listOf("ASC", "ASC", "ASC")))
        val _infoLocalMessages: TableInfo = TableInfo("local_messages", _columnsLocalMessages,
            _foreignKeysLocalMessages, _indicesLocalMessages)
        val _existingLocalMessages: TableInfo = read(connection, "local_messages")
        // Any added, missing or retyped column, or a changed index, in the existing table makes
        // this comparison fail.
        if (!_infoLocalMessages.equals(_existingLocalMessages)) {
          return RoomOpenDelegate.ValidationResult(false,
              "local_messages(com.example.messapp.LocalMessage).\n Expected:\n" + _infoLocalMessages +
              "\n Found:\n" + _existingLocalMessages)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no FTS shadow tables and no views, so only
    // local_messages is tracked.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_messages")
  }

  public override fun clearAllTables() {
    // The false flag matches the empty foreign-key set. Rows are deleted but the table itself
    // remains.
    super.performClear(false, "local_messages")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The map is keyed by the DAO interface, and the converter list comes from its implementation.
    _typeConvertersMap.put(LocalMessageDao::class, LocalMessageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    // Both this method and createAutoMigrations return empty collections, so this database
    // contributes no auto-migrations between versions.
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built DAO.
   */
  public override fun messages(): LocalMessageDao = _localMessageDao.value
}
