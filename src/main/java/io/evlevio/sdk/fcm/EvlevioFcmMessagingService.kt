/*
 * Handles Firebase Cloud Messaging callbacks. Data messages flagged for the SDK are shown as
 * notifications using the push settings from the SDK configuration, and each new registration
 * token is passed to EvlevioSdk.
 */
package io.evlevio.sdk.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.evlevio.sdk.EvlevioSdk
import notification.NotificationHelper

class EvlevioFcmMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        // Only messages with the "is_evlevio_message" data key are shown. If the SDK impl is null,
        // the message is dropped.
        if (message.data.containsKey("is_evlevio_message")) {
            EvlevioSdk.impl?.run {
                // If impl exists but configuration is null, this throws instead of quietly
                // dropping the message.
                val config = requireNotNull(configuration) { "EvlevioSdk.init must be called before using the SDK" }
                NotificationHelper.show(
                    context = this@EvlevioFcmMessagingService,
                    configuration = config.pushNotifications,
                    message = message
                )
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        EvlevioSdk.setFcmToken(token)
    }
}
