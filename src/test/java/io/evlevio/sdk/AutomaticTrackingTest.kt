/*
 * Tests what the SDK tracks by itself: app install, foreground and background with session
 * rotation, activity and fragment screen views, and NavController destinations. It also checks
 * that nothing is hooked when automatic tracking is off. Setup, event capture and the
 * no-more-events check come from SdkTestBase.
 */
package io.evlevio.sdk

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavGraph
import androidx.navigation.NavGraphNavigator
import androidx.navigation.Navigator
import io.evlevio.sdk.track.autoTrackScreenViews
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import screen.tracking.ActivityScreenTracker

class AutomaticTrackingTest : SdkTestBase() {

    /**
     * Adds its fragment with commitNow during onCreate, so one setup produces both an activity
     * screen and a fragment screen.
     */
    class HomeActivity : FragmentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            supportFragmentManager.beginTransaction().add(CartFragment(), "cart").commitNow()
        }
    }

    class CartFragment : Fragment()

    /**
     * A bare navigator registered under the name screen, just enough to create destinations for a
     * test graph.
     */
    @Navigator.Name("screen")
    class ScreenNavigator : Navigator<NavDestination>() {
        override fun createDestination() = NavDestination(this)
    }

    /**
     * Sorted so the assertions do not depend on the order in which events arrive.
     */
    private fun types(count: Int) = events(count).map { it.getString("type") }.sorted()

    private fun screenNames(count: Int) =
        events(count).map { it.getJSONObject("properties").getString("name") }.sorted()

    @Test
    fun processLifecycleSendsForegroundAndBackground() {
        init(automaticTracking = true)
        assertEquals(listOf("APP_INSTALLED"), types(1))
        // The process lifecycle is a LifecycleRegistry, so the test can move its state directly.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        val session = EvlevioSdk.impl!!.session
        session.touch()

        process.currentState = Lifecycle.State.STARTED
        assertEquals(listOf("APP_FOREGROUND"), types(1))
        // Coming to the foreground clears the idle mark, and going to the background sets it.
        assertNull(session.lastActivityTime)

        process.currentState = Lifecycle.State.CREATED
        val background = event()
        assertEquals("APP_BACKGROUND", background.getString("type"))
        assertNotNull(session.lastActivityTime)

        // Two minutes in the background: the app comes back in a new session.
        session.lastActivityTime = session.lastActivityTime!!.minusSeconds(120)
        process.currentState = Lifecycle.State.STARTED
        val foreground = event()
        assertEquals("APP_FOREGROUND", foreground.getString("type"))
        assertNotEquals(
            background.getJSONObject("userInfo").getString("sessionId"),
            foreground.getJSONObject("userInfo").getString("sessionId"),
        )
    }

    @Test
    fun appInstalledIsSentOnlyOnTheFirstInit() {
        init(automaticTracking = true)
        assertEquals(listOf("APP_INSTALLED"), types(1))
        // Dropping the instance stands for an app restart; the stored fresh_install flag persists,
        // so the second init sends nothing.
        EvlevioSdk.impl = null
        init(automaticTracking = true)
        noMoreEvents()
    }

    @Test
    fun activityAndFragmentScreensAreTracked() {
        init(automaticTracking = true)
        types(1)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup()
        assertEquals(listOf("CartFragment", "HomeActivity"), screenNames(2))

        // Reads the Application's private callback list by reflection to reach the tracker that
        // init registered.
        val tracker = ReflectionHelpers.getField<List<Any>>(app, "mActivityLifecycleCallbacks")
            .filterIsInstance<ActivityScreenTracker>().single()
        assertEquals(setOf(activity.get()), tracker.callbacksByActivity.keys)
        activity.pause().stop().destroy()
        // Destroying the activity removes its entry, so the tracker does not keep finished
        // activities.
        assertEquals(emptySet<Any>(), tracker.callbacksByActivity.keys)
    }

    @Test
    fun navControllerDestinationsAreTrackedByRouteElseLabel() {
        init()
        val nav = NavController(app).apply { navigatorProvider.addNavigator(ScreenNavigator()) }
        val screens = nav.navigatorProvider.getNavigator(ScreenNavigator::class.java)
        val graph = NavGraph(nav.navigatorProvider.getNavigator(NavGraphNavigator::class.java)).apply {
            addDestination(NavDestination(screens).apply { route = "home" })
            addDestination(NavDestination(screens).apply { id = 2; label = "Details" })
            setStartDestination("home")
        }
        // Attached before the graph is set, so the start destination is reported too.
        nav.autoTrackScreenViews()
        nav.graph = graph
        // Destination 2 has a label but no route, so it is reported as Details, while home is
        // reported by its route.
        nav.navigate(2)
        assertEquals(listOf("Details", "home"), screenNames(2))
    }

    @Test
    fun nothingIsRegisteredWithoutAutomaticTracking() {
        init(automaticTracking = false)
        (ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry).currentState = Lifecycle.State.STARTED
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        noMoreEvents()
    }
}
