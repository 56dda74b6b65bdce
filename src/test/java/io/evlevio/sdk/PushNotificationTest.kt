/*
 * Tests, under Robolectric, what the SDK's FCM service does with a data message: the event it
 * sends to the endpoint, the notification it posts, and the intents a tap on that notification
 * starts. Each test pushes a RemoteMessage straight into onMessageReceived through receive. It
 * then reads the posted notification from the shadow NotificationManager, and the content
 * PendingIntent's saved intents through tapIntents. hostApp runs before every test, so a launcher
 * activity exists and posting is allowed. init from SdkTestBase must come before receive for
 * anything to be sent, as unshownOrIgnoredMessages shows.
 */
package io.evlevio.sdk

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Parcel
import com.google.firebase.messaging.RemoteMessage
import io.evlevio.sdk.fcm.EvlevioFcmMessagingService
import io.evlevio.sdk.fcm.EvlevioPushNotificationsTrackingActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import notification.BrowserAction
import notification.DeepLinkAction
import notification.NoAction
import notification.NotificationConfig
import notification.NotificationContent
import notification.NotificationData
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushNotificationTest : SdkTestBase() {
    /**
     * An activity known only to the shadow package manager, set up by hostApp; taps without a URL
     * are expected to open it.
     */
    private val launcher by lazy { ComponentName(app, "io.evlevio.sdk.LauncherActivity") }
    private val manager by lazy { app.getSystemService(NotificationManager::class.java)!! }
    private val notifications by lazy { shadowOf(manager) }

    @Before
    fun hostApp() {
        // Granted before each test, so a test that denies it must do so after this runs.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The MAIN/LAUNCHER filter is what lets a query for the package's launch activity find
        // launcher.
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
    }

    private fun receive(vararg data: Pair<String, String>) {
        // The message id fcm-1 is the second NotificationData field expected in
        // trackingActivitySendsClickAndFinishes. The marker entry comes first, so a pair passed in
        // with the same key would win, since mapOf keeps the last duplicate.
        val message = RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("fcm-1")
            .setData(mapOf("is_evlevio_message" to "true", *data)).build()
        // Each call builds a new service instance and calls it on the test thread.
        Robolectric.buildService(EvlevioFcmMessagingService::class.java).create().get().onMessageReceived(message)
    }

    /** The intents that a tap on the only notification starts, in order. */
    private fun tapIntents(): List<Intent> =
        shadowOf(notifications.allNotifications.single().contentIntent).savedIntents.toList()

    @Test
    fun evlevioMessageIsTrackedAndShownOpeningLauncherThenTracker() {
        val images = MockWebServer()
        // A real 2x2 PNG, so the image download succeeds and the big-picture style checked below
        // can be built.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }
        images.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        // 0xFF112233 is a Long in Kotlin (4279312947, above Int.MAX_VALUE). Its toInt below wraps
        // to -15654349, the same bits as the notification's Int color.
        init(notifications = NotificationConfig(channelId = "news", smallIcon = android.R.drawable.star_on, color = 0xFF112233))
        // promo is a key the SDK has no use for; it is expected to come back as an extra on the
        // opened intent.
        receive("message_id" to "m-1", "title" to "Hello", "body" to "Sale", "image_url" to images.url("/a.png").toString(), "promo" to "x")

        val event = event()
        assertEquals("FCM_MESSAGE_RECEIVED", event.getString("type"))
        assertEquals("m-1", event.getJSONObject("properties").getString("message_id"))
        assertEquals("Hello", event.getJSONObject("properties").getString("title"))
        val notification = notifications.allNotifications.single()
        assertEquals("news", notification.channelId)
        assertEquals("news", manager.getNotificationChannel("news").id)
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(android.R.drawable.star_on, notification.smallIcon.resId)
        assertEquals(0xFF112233.toInt(), notification.color)
        assertEquals(Notification.BigPictureStyle::class.java.name, notification.extras.getString(Notification.EXTRA_TEMPLATE))
        // With no action, the launcher intent comes before the tracker; with a URL action the
        // order is reversed.
        val (launched, tracker) = tapIntents()
        assertEquals(launcher, launched.component)
        assertEquals("x", launched.getStringExtra("promo"))
        assertEquals(EvlevioPushNotificationsTrackingActivity::class.java.name, tracker.component!!.className)

        // A second message with the same message_id leaves the count at one, so a repeated id
        // never adds a notification.
        receive("message_id" to "m-1", "title" to "Hello again")
        assertEquals(1, notifications.allNotifications.size)
        images.shutdown()
    }

    @Test
    fun deepLinkAndBrowserActionsOpenTrackerThenTheUrl() {
        init()
        for (action in listOf("deeplink", "browser")) {
            // Clearing first keeps single() in tapIntents to the notification from this pass.
            manager.cancelAll()
            receive("message_id" to action, "action" to action, "url" to "app://offer/1", "promo" to "x")
            val (tracker, view) = tapIntents()
            assertEquals(EvlevioPushNotificationsTrackingActivity::class.java.name, tracker.component!!.className)
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("app://offer/1", view.dataString)
            assertEquals("x", view.getStringExtra("promo"))
        }
        manager.cancelAll()
        // A deeplink action without a url falls back to opening the launcher first.
        receive("message_id" to "no-url", "action" to "deeplink")
        assertEquals(launcher, tapIntents().first().component)
    }

    @Test
    fun unshownOrIgnoredMessages() {
        receive("message_id" to "before-init")
        init(notifications = NotificationConfig(enabled = false))
        receive("message_id" to "disabled")
        // Covers both messages above: neither one, before init nor with notifications disabled,
        // sends an event.
        noMoreEvents()

        // Cleared so that init gives a fresh default configuration instead of the disabled one.
        EvlevioSdk.impl = null
        init()
        // Built without is_evlevio_message, so the SDK is expected to ignore it entirely.
        Robolectric.buildService(EvlevioFcmMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage.Builder("sender").setData(mapOf("title" to "other")).build())
        noMoreEvents()

        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        receive("message_id" to "no-permission")
        // Without permission the received event is still sent; only the notification is skipped.
        assertEquals("FCM_MESSAGE_RECEIVED", event().getString("type"))
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun notificationDataSurvivesAParcelWithEachAction() {
        for (action in listOf(NoAction, DeepLinkAction("app://a"), BrowserAction("https://b"))) {
            val data = NotificationData("m", "f", NotificationContent("t", "b", null), action, mapOf("k" to "v"))
            val parcel = Parcel.obtain().apply {
                writeParcelable(data, 0)
                // Rewinds to the start so the read sees what was just written.
                setDataPosition(0)
            }
            // Equality here relies on NotificationData's equals, with NoAction as the same object
            // each time.
            assertEquals(data, parcel.readParcelable(NotificationData::class.java.classLoader, NotificationData::class.java))
        }
    }

    @Test
    fun trackingActivitySendsClickAndFinishes() {
        // Denied so that receive sends only the received event and posts nothing.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        init()
        receive("message_id" to "m-2", "title" to "Hi")
        val received = event().getJSONObject("properties")
        val data = NotificationData("m-2", "fcm-1", NotificationContent("Hi", "", null), NoAction, emptyMap())
        val parcel = Parcel.obtain().apply {
            // Round-tripping the whole intent through a Parcel makes the activity read the extra
            // as unparcelled data, as it would after a real tap.
            writeParcelable(Intent(app, EvlevioPushNotificationsTrackingActivity::class.java).putExtra("notification_data", data), 0)
            setDataPosition(0)
        }
        val intent = parcel.readParcelable(Intent::class.java.classLoader, Intent::class.java)

        val activity = Robolectric.buildActivity(EvlevioPushNotificationsTrackingActivity::class.java, intent).create().get()
        val click = event()
        assertEquals("FCM_MESSAGE_CLICK", click.getString("type"))
        // The click carries exactly the properties of the received event for the same message.
        assertEquals(received.toString(), click.getJSONObject("properties").toString())
        assertTrue(activity.isFinishing)

        // Started without the extra, the activity still finishes, and noMoreEvents checks that it
        // sends nothing.
        assertTrue(Robolectric.buildActivity(EvlevioPushNotificationsTrackingActivity::class.java).create().get().isFinishing)
        noMoreEvents()
    }
}
