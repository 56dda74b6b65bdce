/*
 * Firebase project id and token for an event; either may be null.
 */
package event

internal data class EventFirebaseInfo(
    val projectId: String?,
    val token: String?,
)
