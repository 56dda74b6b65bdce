/*
 * App details carried by an event; id, language and adId may be null.
 */
package event

internal data class EventAppInfo(
    val id: String?,
    val name: String,
    val version: String,
    val language: String?,
    val adId: String?,
)
