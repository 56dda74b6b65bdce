/*
 * Runs the SDK's public API end to end on Robolectric. The application initializes the SDK, and
 * the test then tracks a custom event, a screen view, a link click and a token. It delivers a push
 * message to the messaging service and opens the intent the posted notification would fire.
 * Finally it pumps the main looper until eight event log lines appear, then prints the SDK log.
 */
package example

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.RemoteMessage
import io.evlevio.sdk.Configuration
import io.evlevio.sdk.EvlevioSdk
import io.evlevio.sdk.fcm.EvlevioFcmMessagingService
import io.evlevio.sdk.fcm.EvlevioPushNotificationsTrackingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * An example app using the SDK, with Robolectric as its Android host. Start the stub event server
 * first; the endpoint comes from the evlevio.endpoint setting. Not part of the default test run.
 */
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        EvlevioSdk.init(this, Configuration(System.getProperty("evlevio.endpoint", "http://127.0.0.1:8080/events"), "example-app"))
    }
}

class MainActivity : FragmentActivity()

@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApplication::class)
class ExampleRun {
    @Test
    fun useTheSdk() {
        val app = RuntimeEnvironment.getApplication()
        // Granted so the messaging service is allowed to post the notification that is read below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        EvlevioSdk.trackCustomEvent(mapOf("plan" to "pro", "seats" to 3))
        EvlevioSdk.trackScreenView("Checkout", mapOf("step" to 2))
        EvlevioSdk.trackLinkClick("https://example.org/offer")
        EvlevioSdk.setFcmToken("example-token")

        val push = RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("fcm-1").setData(mapOf(
            "is_evlevio_message" to "true", "message_id" to "m-1", "title" to "Hello", "body" to "Your offer",
            "action" to "deeplink", "url" to "example://offer",
        )).build()
        // The message goes straight to onMessageReceived; Firebase itself is not involved.
        Robolectric.buildService(EvlevioFcmMessagingService::class.java).create().get().onMessageReceived(push)
        // single fails unless exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(notification.contentIntent).savedIntents.first()
        // Creating the tracking activity with the saved intent stands for the user's tap.
        Robolectric.buildActivity(EvlevioPushNotificationsTrackingActivity::class.java, tap).create()

        // Run the app's main thread until the SDK has sent all eight events.
        val deadline = System.currentTimeMillis() + 10_000
        // Log lines for both successful and failed sends start with Event, so the loop ends once
        // eight sends have finished either way, or after ten seconds.
        while (ShadowLog.getLogsForTag("EvlevioSDK").count { it.msg.startsWith("Event") } < 8 &&
            System.currentTimeMillis() < deadline) {
            // Idling the looper runs the queued trackEvent coroutines, and the sleep gives their
            // IO sends time to finish.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        ShadowLog.getLogsForTag("EvlevioSDK").forEach { println("SDK: ${it.msg}") }
    }
}
