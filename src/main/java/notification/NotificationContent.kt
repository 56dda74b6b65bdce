/*
 * The title, body and optional image URL of one notification.
 */
package notification

internal data class NotificationContent(
    val title: String,
    val body: String,
    val imageUrl: String?,
)
