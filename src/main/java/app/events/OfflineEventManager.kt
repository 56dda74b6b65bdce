/*
 * Keeps analytics events in a local Room database and uploads them later. saveEvent inserts a row
 * and enqueues a unique WorkManager sync job that needs a network connection.
 * deleteEventsOlderThan passes a cutoff 24 hours before the given instant to the DAO's purge, then
 * calls sendPendingEvents. sendPendingEvents sends each stored row and deletes it once its send
 * returns. All methods share the one database instance built when the manager is constructed.
 */
package app.events

import android.content.Context
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import network.ApiClient
import event.Event
import io.evlevio.sdk.EvlevioLogger
import io.evlevio.sdk.offline.EvlevioEventsDatabase
import io.evlevio.sdk.offline.workmanager.SyncWorker
import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class OfflineEventManager(
    private val context: Context,
    private val api: ApiClient,
    private val logger: EvlevioLogger,
) {
    private val database = Room.databaseBuilder(
        context,
        EvlevioEventsDatabase::class.java, "evlevio_events"
    ).build()

    private val eventMapper = EventMapper()

    suspend fun sendPendingEvents() {
        // A row is deleted only after api.sendEvent returns; if the send throws, the loop stops
        // and that row and all later ones stay stored for the next sync.
        database.eventDao().getAll().forEach { dbEvent ->
            val event = eventMapper.toEvent(dbEvent)
            // Only the network call is moved to the IO dispatcher; the DAO reads and deletes run
            // in the caller's coroutine context.
            withContext(Dispatchers.IO) {
                api.sendEvent(event)
            }
            database.eventDao().deleteEventById(dbEvent.id)
        }
    }

    // Drops events past the retention period, then uploads the remaining ones.
    suspend fun deleteEventsOlderThan(date: Instant) {
        // With date at 12:00, the cutoff is 12:00 the previous day, passed as epoch milliseconds.
        database.eventDao().deleteEventsOlderThan(
            date.minus(RETENTION_PERIOD).toEpochMilli()
        )
        // Uploading after the purge keeps expired rows from being sent.
        sendPendingEvents()
    }

    suspend fun saveEvent(event: Event) {
        database.eventDao().insertEvent(eventMapper.toDbEvent(event))

        logger.log("Planning sync on connection", null)

        // The fixed name plus REPLACE means each save replaces any queued sync request, so only
        // one waits under this name; retries back off exponentially from 5 seconds.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "io.evlevio.sdk.offline.workmanager.SyncWorker",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.SECONDS)
                .build()
        )
    }

    companion object {
        private val RETENTION_PERIOD: Duration = Duration.ofHours(24)

        /**
         * Uses the current time, so the cutoff is now minus 24 hours.
         */
        suspend fun deleteExpiredEvents(manager: OfflineEventManager) {
            manager.deleteEventsOlderThan(Instant.now())
        }
    }
}
