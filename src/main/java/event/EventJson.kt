/*
 * Converts events to and from org.json objects. toJson and eventFromJson use the same key names,
 * so an event written by one reads back through the other. Optional fields go out as JSON null and
 * come back as Kotlin null. Properties are rebuilt recursively into plain maps and lists.
 */
package event

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one JSON form of an event, sent to the endpoint and kept in the offline store: the Event's
 * field names, the info classes nested, the type as its name and the timestamp as ISO-8601 text.
 */
internal fun Event.toJson(): JSONObject = JSONObject()
    .put("type", type.name)
    .put("version", version)
    .put("properties", JSONObject(properties))
    .put("timestamp", timestamp.toString())
    .put("appInfo", JSONObject()
        .put("id", appInfo.id ?: JSONObject.NULL)
        .put("name", appInfo.name)
        .put("version", appInfo.version)
        .put("language", appInfo.language ?: JSONObject.NULL)
        .put("adId", appInfo.adId ?: JSONObject.NULL))
    .put("osInfo", JSONObject().put("type", osInfo.type).put("version", osInfo.version))
    .put("deviceInfo", deviceInfo?.let {
        // A missing deviceInfo is written as JSON null, which optJSONObject in eventFromJson turns
        // back into null.
        JSONObject().put("manufacturer", it.manufacturer).put("model", it.model)
    } ?: JSONObject.NULL)
    .put("firebaseInfo", JSONObject()
        .put("projectId", firebaseInfo.projectId ?: JSONObject.NULL)
        .put("token", firebaseInfo.token ?: JSONObject.NULL))
    .put("userInfo", JSONObject().put("userId", userInfo.userId).put("sessionId", userInfo.sessionId))

/**
 * Required keys use getString and getJSONObject, which throw JSONException when a key is missing,
 * so such a row cannot be rebuilt.
 */
internal fun eventFromJson(json: JSONObject): Event {
    val appInfo = json.getJSONObject("appInfo")
    val osInfo = json.getJSONObject("osInfo")
    val deviceInfo = json.optJSONObject("deviceInfo")
    val firebaseInfo = json.getJSONObject("firebaseInfo")
    val userInfo = json.getJSONObject("userInfo")
    // EventType.valueOf throws for a type name this build does not know, and Instant.parse reads
    // the ISO-8601 text that toJson wrote.
    return Event(
        EventType.valueOf(json.getString("type")),
        json.getString("version"),
        fromJsonValue(json.getJSONObject("properties")) as Map<*, *>,
        Instant.parse(json.getString("timestamp")),
        EventAppInfo(
            appInfo.nullableString("id"),
            appInfo.getString("name"),
            appInfo.getString("version"),
            appInfo.nullableString("language"),
            appInfo.nullableString("adId"),
        ),
        EventOsInfo(osInfo.getString("type"), osInfo.getString("version")),
        deviceInfo?.let { EventDeviceInfo(it.getString("manufacturer"), it.getString("model")) },
        EventFirebaseInfo(firebaseInfo.nullableString("projectId"), firebaseInfo.nullableString("token")),
        EventUserInfo(userInfo.getString("userId"), userInfo.getString("sessionId")),
    )
}

/**
 * isNull is true both for a missing key and for JSON null, so either case gives Kotlin null
 * instead of reaching getString.
 */
private fun JSONObject.nullableString(name: String): String? = if (isNull(name)) null else getString(name)

/** Nested objects and arrays come back as maps and lists, JSON null as null. */
private fun fromJsonValue(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { fromJsonValue(value.get(it)) }
    is JSONArray -> (0 until value.length()).map { fromJsonValue(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}
