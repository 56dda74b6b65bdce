package notification

/**
 * How pushed messages are shown. smallIcon is a drawable resource id (the system's info icon when
 * null) and color an ARGB value such as 0xFF6200EE.
 */
data class NotificationConfig(
    val enabled: Boolean = true,
    val channelId: String = "evlevio_notifications",
    val channelName: String = "Notifications",
    val channelDescription: String = "Messages sent to this app",
    val smallIcon: Int? = null,
    val color: Long? = null,
)
