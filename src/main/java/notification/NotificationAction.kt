package notification

import android.os.Parcelable

/**
 * What a tap on the notification opens.
 */
internal sealed interface NotificationAction : Parcelable
