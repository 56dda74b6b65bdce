/*
 * Tests the offline path. A send the server rejects is stored in Room, and a WorkManager job
 * uploads it once the network constraint is met. The sync worker does nothing before init, purges
 * rows past retention, and keeps a failing row while asking for a retry. The test opens the SDK's
 * database itself to seed and inspect rows.
 */
package io.evlevio.sdk

import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkRequest
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import app.events.EventMapper
import event.Event
import event.EventAppInfo
import event.EventFirebaseInfo
import event.EventOsInfo
import event.EventType
import event.EventUserInfo
import io.evlevio.sdk.offline.EvlevioEventsDatabase
import io.evlevio.sdk.offline.workmanager.SyncWorker
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class OfflineSyncTest : SdkTestBase() {
    private val syncName = "io.evlevio.sdk.offline.workmanager.SyncWorker"
    /**
     * A second Room handle on the same database name the SDK stores into, so rows can be seeded
     * and read directly.
     */
    private val dao by lazy {
        Room.databaseBuilder(app, EvlevioEventsDatabase::class.java, "evlevio_events").build().eventDao()
    }

    @Before
    fun startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    private fun storedEvents() = runBlocking { dao.getAll() }

    /**
     * Inserts one CUSTOM event whose timestamp lies the given age before now, for the retention
     * purge.
     */
    private fun store(age: Duration) = runBlocking {
        dao.insertEvent(EventMapper().toDbEvent(Event(
            EventType.CUSTOM, "1.0.0", mapOf("n" to 1), Instant.now().minus(age),
            EventAppInfo("app-1", "App", "1.0", "en", null), EventOsInfo("android", "15"), null,
            EventFirebaseInfo(null, null), EventUserInfo("user", "session"),
        )))
    }

    /**
     * Calls doWork directly, skipping scheduling and constraints.
     */
    private fun runSyncWorker(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

    @Test
    fun failedSendIsStoredAndUploadedByTheSyncWorker() {
        init()
        // The 503 makes ApiClient throw, which sends the event to the offline store.
        server.enqueue(MockResponse().setResponseCode(503))
        // The nested list and map check that stored properties survive the JSON round trip.
        EvlevioSdk.trackCustomEvent(mapOf("plan" to "pro", "seats" to listOf(1, 2), "meta" to mapOf("a" to true)))
        val firstTry = event()

        val workManager = WorkManager.getInstance(app)
        waitFor { workManager.getWorkInfosForUniqueWork(syncName).get().isNotEmpty() }
        assertEquals(1, storedEvents().size)
        val work = workManager.getWorkInfosForUniqueWork(syncName).get().single()
        val spec = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!
        assertEquals(NetworkType.CONNECTED, spec.constraints.requiredNetworkType)
        assertEquals(BackoffPolicy.EXPONENTIAL, spec.backoffPolicy)
        // The 5 s asked for is raised to WorkManager's floor.
        assertEquals(WorkRequest.MIN_BACKOFF_MILLIS, spec.backoffDelayDuration)

        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        // The upload body matches the first try, so storing and reloading kept the event
        // unchanged.
        assertEquals(firstTry.toString(), event().toString())
        waitFor { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertEquals(emptyList<Any>(), storedEvents())
    }

    @Test
    fun syncDoesNothingBeforeInitThenDropsEventsPastRetention() {
        // Stored 25 hours ago, older than the retention window the worker applies later.
        store(Duration.ofHours(25))
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        assertEquals(1, storedEvents().size)

        init()
        // After init, the old row is deleted without being sent.
        assertEquals(ListenableWorker.Result.success(), runSyncWorker())
        noMoreEvents()
        assertEquals(emptyList<Any>(), storedEvents())
    }

    @Test
    fun failingUploadKeepsItsRowAndAsksForRetry() {
        store(Duration.ofMinutes(2))
        store(Duration.ofMinutes(1))
        // Rows upload in id order, so the newer row is the second one sent.
        val kept = storedEvents().last()
        init()
        server.enqueue(MockResponse())
        // The first upload gets 200 and its row is deleted; the second gets 500, so its row stays
        // and the worker returns retry.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(ListenableWorker.Result.retry(), runSyncWorker())
        assertEquals(listOf(kept), storedEvents())
    }
}
