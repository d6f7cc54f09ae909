/*
 * Declares the Room queries over local_messages, each scoped by owner and most also by peer. They
 * read a conversation as a Flow or a snapshot, look up by server id, list peers, insert without
 * duplicates, and soft-delete by setting deleted to 1 instead of removing rows.
 */
package com.example.messapp

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalMessageDao {
    // Barqaror tartib: server id bo‘yicha (ASC).
    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer ORDER BY serverId ASC, localId ASC")
    fun observe(owner: String, peer: String): Flow<List<LocalMessage>>

    // Bir martalik barcha qatorlar.
    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer ORDER BY serverId ASC, localId ASC")
    suspend fun all(owner: String, peer: String): List<LocalMessage>

    // Bir martalik oxirgi qator.
    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer ORDER BY serverId DESC LIMIT 1")
    suspend fun last(owner: String, peer: String): LocalMessage?

    @Query("SELECT COUNT(*) FROM local_messages WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun count(owner: String, peer: String, serverId: Long): Int

    /**
     * LIMIT 1 is only a safeguard, since the unique index already allows at most one row for these
     * three values.
     */
    @Query("SELECT * FROM local_messages WHERE owner = :owner AND peer = :peer AND serverId = :serverId LIMIT 1")
    suspend fun get(owner: String, peer: String, serverId: Long): LocalMessage?

    @Query("SELECT DISTINCT peer FROM local_messages WHERE owner = :owner")
    suspend fun peers(owner: String): List<String>

    /**
     * With IGNORE and the unique index, a repeat insert for the same owner, peer and serverId
     * leaves the existing row unchanged and returns -1. Otherwise the call returns the new
     * localId.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: LocalMessage): Long   // -1 => allaqachon bor edi

    /**
     * The row is only flagged, not removed, so its unique key stays taken and a later insert of
     * the same server message is ignored.
     */
    @Query("UPDATE local_messages SET deleted = 1 WHERE owner = :owner AND peer = :peer AND serverId = :serverId")
    suspend fun markDeleted(owner: String, peer: String, serverId: Long)

    /**
     * Applies the same flag as markDeleted to many server ids in one statement; ids with no
     * matching row change nothing.
     */
    @Query("UPDATE local_messages SET deleted = 1 WHERE owner = :owner AND peer = :peer AND serverId IN (:ids)")
    suspend fun markDeletedByIds(owner: String, peer: String, ids: List<Long>)

    /** Egasining barcha suhbatlarida shu id deleted=1. */
    @Query("UPDATE local_messages SET deleted = 1 WHERE owner = :owner AND serverId = :serverId")
    suspend fun markDeletedEverywhere(owner: String, serverId: Long)
}
