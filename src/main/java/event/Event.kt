/*
 * Bundles an event's type, version, properties and timestamp with app, OS, optional device,
 * Firebase and user details.
 */
package event

import java.time.Instant

internal data class Event(
    val type: EventType,
    val version: String,
    val properties: Map<*, *>,
    val timestamp: Instant,
    val appInfo: EventAppInfo,
    val osInfo: EventOsInfo,
    val deviceInfo: EventDeviceInfo?,
    val firebaseInfo: EventFirebaseInfo,
    val userInfo: EventUserInfo,
)
