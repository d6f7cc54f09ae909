/*
 * Room database that stores LocalMessage rows in the file messapp_local.db at schema version 4.
 * create builds it from the application context and registers upgrades from version 2 to 3 and
 * from 3 to 4, each adding one column to local_messages.
 */
package com.example.messapp

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version must match the end of the migration chain, so a new column needs a version bump and
 * another Migration.
 */
@Database(entities = [LocalMessage::class], version = 4, exportSchema = false)
abstract class LocalDb : RoomDatabase() {
    abstract fun messages(): LocalMessageDao

    companion object {
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("""
            ALTER TABLE local_messages
            ADD COLUMN fromUserEquippedBadge TEXT DEFAULT NULL
        """.trimIndent())
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Adding a NOT NULL column needs the default, so existing rows start with deleted
                // set to 0.
                db.execSQL("""
                    ALTER TABLE local_messages
                    ADD COLUMN deleted INTEGER NOT NULL DEFAULT 0
                """.trimIndent())
            }
        }

        /**
         * Room applies the migrations in order, so a version 2 file gets both columns. Each call
         * builds a separate instance.
         */
        fun create(context: Context): LocalDb =
            Room.databaseBuilder(
                context.applicationContext,
                LocalDb::class.java,
                "messapp_local.db"
            )
                .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
                .build()
    }
}
