/*
 * Each test gets startServer first. init then points a Configuration at the server's /events path,
 * and the sent events are read back through events, event or noMoreEvents. Those drain the main
 * looper first, so work the SDK posted there reaches the server. resetSdk clears EvlevioSdk.impl
 * so the next test's init builds a new instance.
 */
package io.evlevio.sdk

import android.app.Application
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.TimeUnit
import notification.NotificationConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's part in every test: a MockWebServer as the endpoint (2xx unless a test queues
 * otherwise), a logger that records, and a fresh EvlevioSdk after each test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Fail-fast with an empty MockResponse means a request with nothing queued gets that default
     * 200 answer at once instead of waiting.
     */
    protected val server = MockWebServer().apply { dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) } }
    /**
     * A concurrent list, so it can be appended to from any thread while the test reads it.
     */
    protected val logged = java.util.concurrent.CopyOnWriteArrayList<String>()
    protected val logger = object : EvlevioLogger {
        override fun log(message: String, exception: Throwable?) {
            logged += message
        }
    }

    @Before
    fun startServer() {
        server.start()
        // ProcessLifecycleOwner outlives a test; reaching DESTROYED drops the observers of earlier inits.
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).apply {
            currentState = Lifecycle.State.CREATED
            currentState = Lifecycle.State.DESTROYED
            currentState = Lifecycle.State.CREATED
        }
    }

    @After
    fun resetSdk() {
        EvlevioSdk.impl = null
        server.shutdown()
    }

    /**
     * Defaults keep automatic tracking and debug mode off, with the default notification config.
     */
    protected fun init(
        automaticTracking: Boolean = false,
        debugMode: Boolean = false,
        notifications: NotificationConfig = NotificationConfig(),
    ) = EvlevioSdk.init(
        app,
        Configuration(server.url("/events").toString(), "app-1", debugMode, notifications, automaticTracking),
        logger,
    )

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The next [count] events to reach the endpoint, in the order they arrived. */
    protected fun events(count: Int): List<JSONObject> {
        idle()
        // Waits up to 5 s per event; a timeout gives null, and !! then fails the test.
        return List(count) { JSONObject(server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()) }
    }

    protected fun event(): JSONObject = events(1).single()

    protected fun noMoreEvents() {
        idle()
        // Only requests that arrive within 300 ms after idling are caught.
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    /** Runs the main looper until [condition] holds, as the app's main thread would. */
    protected fun waitFor(condition: () -> Boolean) {
        // Polls every 10 ms, idling the looper each time; after 5 s the assert below fails.
        val deadline = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            idle()
        }
        assertTrue(condition())
    }
}
