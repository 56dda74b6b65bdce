/*
 * Turns an incoming FCM RemoteMessage into a posted Android notification. show builds
 * NotificationData from the message's data map, then logs it and tracks FCM_MESSAGE_RECEIVED. Only
 * after that does it check the runtime permission, so receipt is tracked even when nothing is
 * shown. It then makes sure the channel exists, builds the notification, and blocks while an
 * optional image downloads. Finally it attaches a PendingIntent whose activity stack includes the
 * tracking activity in every branch.
 */
package notification

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.RemoteMessage
import event.EventType
import io.evlevio.sdk.EvlevioSdk
import io.evlevio.sdk.fcm.EvlevioPushNotificationsTrackingActivity
import java.io.IOException
import java.net.URL
import kotlin.concurrent.thread
import kotlin.random.Random

internal object NotificationHelper {

    /**
     * MissingPermission is suppressed because, on API 33+, the POST_NOTIFICATIONS check below
     * returns before notify is reached.
     */
    @SuppressLint("MissingPermission")
    fun show(context: Context, configuration: NotificationConfig, message: RemoteMessage) {
        // A disabled configuration returns before anything is logged or tracked.
        if (!configuration.enabled) return

        // Missing keys become empty strings, except image_url, which stays null and so skips the
        // image step; customData keeps every key not read here, apart from is_evlevio_message.
        val data = NotificationData(
            impressionId = message.data["message_id"] ?: "",
            firebaseMessageId = message.messageId ?: "",
            content = NotificationContent(
                title = message.data["title"] ?: "",
                body = message.data["body"] ?: "",
                imageUrl = message.data["image_url"],
            ),
            action = when {
                // An action needs both a recognised action value and a non-empty url, so
                // action=deeplink with no url falls through to NoAction.
                message.data["action"] == "deeplink" && !message.data["url"].isNullOrEmpty() -> DeepLinkAction(url = message.data["url"] ?: "")
                message.data["action"] == "browser" && !message.data["url"].isNullOrEmpty() -> BrowserAction(url = message.data["url"] ?: "")
                else -> NoAction
            },
            customData = message.data.filter { (key, _) -> key != "message_id" && key != "title" && key != "body" && key != "image_url" && key != "action" && key != "url" && key != "is_evlevio_message" }
        )
        EvlevioSdk.impl?.logger?.log("Received notification: $data", null)
        EvlevioSdk.impl?.trackEvent(EventType.FCM_MESSAGE_RECEIVED, data.toEventProperties())

        // Posting needs POST_NOTIFICATIONS only from API 33; earlier versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PERMISSION_GRANTED) {
            // No permission, don't show the notification.
            return
        }

        val manager = NotificationManagerCompat.from(context)
        // Channels exist only from API 26. The channel is created only when absent, so later
        // changes to its name or description are not applied to an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(configuration.channelId) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        configuration.channelId,
                        configuration.channelName,
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ).apply {
                        description = configuration.channelDescription
                    }
                )
            }
        }

        // The small icon falls back to a platform info icon, and the BigTextStyle set here is
        // replaced if an image loads.
        var notification = NotificationCompat.Builder(context, configuration.channelId)
            .setContentTitle(data.content.title)
            .setContentText(data.content.body)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(data.content.body)
            )
            .setSmallIcon(
                configuration.smallIcon
                    ?: android.R.drawable.ic_dialog_info
            )
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)
        // The colour is set only when configured; otherwise the builder's default stays.
        configuration.color?.let {
            notification = notification.setColor(it.toInt())
        }
        data.content.imageUrl?.let { imageUrl ->
            var bitmap: Bitmap? = null
            // Download the image on a separate thread and wait for it.
            val thread = thread {
                try {
                    // decodeStream gives null for undecodable data, which leaves the text style in
                    // place.
                    bitmap = URL(imageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: IOException) {
                    // The failure is only logged, and the notification is still posted without a
                    // picture.
                    EvlevioSdk.impl?.logger?.log("Failed to download image: $imageUrl", e)
                }
            }
            // join blocks the caller of show until the download finishes or fails.
            thread.join()
            bitmap?.let {
                notification = notification.setStyle(
                    NotificationCompat.BigPictureStyle()
                        .bigPicture(it)
                )
            }
        }

        // The whole NotificationData travels as an extra, so that type must stay Parcelable or
        // Serializable; SINGLE_TOP and CLEAR_TOP reuse an existing tracker instance.
        val tracker = Intent(context, EvlevioPushNotificationsTrackingActivity::class.java)
            .putExtra("notification_data", data)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The when has no else branch, so every NotificationAction subtype needs its own branch
        // here.
        val actionPendingIntent = when (val action = data.action) {
            is NoAction -> {
                // Random request codes keep each notification's PendingIntent distinct, so
                // FLAG_UPDATE_CURRENT doesn't overwrite an earlier notification's extras.
                val requestId = random.nextInt()
                // The app's launch intent gets the custom data and sits beneath the tracker, which
                // is last in the array and so ends on top.
                val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?.also { intent ->
                        for ((key, value) in data.customData) {
                            intent.putExtra(key, value)
                        }
                    }
                PendingIntent.getActivities(context, requestId, arrayOf(launcher, tracker), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            is DeepLinkAction -> {
                val requestId = random.nextInt()
                // Here the tracker comes first and the ACTION_VIEW intent last, so the deep-link
                // target ends on top and receives the custom data.
                PendingIntent.getActivities(context, requestId, arrayOf(
                    tracker,
                    Intent(Intent.ACTION_VIEW, Uri.parse(action.url))
                        .also { intent ->
                            for ((key, value) in data.customData) {
                                intent.putExtra(key, value)
                            }
                        }
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
            is BrowserAction -> {
                val requestId = random.nextInt()
                // Builds the same stack as the deep-link branch; only the action type differs.
                PendingIntent.getActivities(context, requestId, arrayOf(
                    tracker,
                    Intent(Intent.ACTION_VIEW, Uri.parse(action.url))
                        .also { intent ->
                            for ((key, value) in data.customData) {
                                intent.putExtra(key, value)
                            }
                        }
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                ), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            }
        }
        notification = notification.setContentIntent(actionPendingIntent)

        // The id is derived from impressionId, so a repeated id replaces the earlier notification,
        // and messages with no message_id all share one id.
        manager.notify(data.impressionId.hashCode(), notification.build())
    }

    /**
     * Shared default generator, used here only for PendingIntent request codes.
     */
    private val random = Random.Default
}
