package app.events

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored event: its JSON form, and its timestamp in epoch milliseconds for the retention purge.
 */
@Entity(tableName = "events")
internal data class DbEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val timestamp: Long,
    val json: String,
)
