/*
 * Operating system type and version strings carried in an event's osInfo.
 */
package event

internal data class EventOsInfo(
    val type: String,
    val version: String,
)
