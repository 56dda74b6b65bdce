/*
 * Device manufacturer and model; Event holds this as a nullable deviceInfo.
 */
package event

internal data class EventDeviceInfo(
    val manufacturer: String,
    val model: String,
)
