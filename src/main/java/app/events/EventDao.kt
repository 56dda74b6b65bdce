/*
 * Room queries over the events table: insert a row, read all rows in insertion order by generated
 * id, delete one row by id, and purge rows older than a cutoff.
 */
package app.events

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface EventDao {
    @Insert
    suspend fun insertEvent(event: DbEvent)

    @Query("SELECT * FROM events ORDER BY id")
    suspend fun getAll(): List<DbEvent>

    @Query("DELETE FROM events WHERE id = :id")
    suspend fun deleteEventById(id: Long)

    @Query("DELETE FROM events WHERE timestamp < :epochMillis")
    suspend fun deleteEventsOlderThan(epochMillis: Long)
}
