/*
 * User and session identifiers that every Event carries, both non-null.
 */
package event

internal data class EventUserInfo(
    val userId: String,
    val sessionId: String,
)
