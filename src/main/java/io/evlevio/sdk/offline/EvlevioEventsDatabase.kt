package io.evlevio.sdk.offline

import androidx.room.RoomDatabase
import app.events.EventDao

/**
 * Room generates the implementation. eventDao is the only DAO exposed.
 */
internal abstract class EvlevioEventsDatabase : RoomDatabase() {

    abstract fun eventDao(): EventDao
}
