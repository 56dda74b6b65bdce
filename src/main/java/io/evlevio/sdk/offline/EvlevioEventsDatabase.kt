/*
 * Room database at schema version 1 that stores DbEvent rows and gives access to them through
 * EventDao.
 */
package io.evlevio.sdk.offline

import androidx.room.Database
import androidx.room.RoomDatabase
import app.events.DbEvent
import app.events.EventDao

@Database(entities = [DbEvent::class], version = 1, exportSchema = false)
internal abstract class EvlevioEventsDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao
}
