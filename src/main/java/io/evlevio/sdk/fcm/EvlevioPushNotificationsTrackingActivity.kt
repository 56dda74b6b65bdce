/*
 * A notification click opens this activity, which shows no UI. It reads the NotificationData
 * parcel from its intent, records an FCM_MESSAGE_CLICK event and logs the click.
 */
package io.evlevio.sdk.fcm

import android.app.Activity
import android.os.Bundle
import event.EventType
import io.evlevio.sdk.EvlevioSdk
import notification.NotificationData

open class EvlevioPushNotificationsTrackingActivity : Activity() {

    companion object {
        @JvmField
        internal var launchCount = 0
    }

    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val notificationData: NotificationData? = intent.getParcelableExtra("notification_data")
        notificationData?.let {
            EvlevioSdk.impl?.trackEvent(
                type = EventType.FCM_MESSAGE_CLICK,
                properties = notificationData.toEventProperties()
            )
            EvlevioSdk.impl?.logger?.log("Push notification clicked", null)
        }

        // Runs even when the intent has no notification data, so the activity never stays open.
        finish()
    }
}
