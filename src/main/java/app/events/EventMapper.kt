/*
 * Converts events to rows and back through their JSON text; toEvent reads only the JSON and
 * ignores the row's id and timestamp.
 */
package app.events

import event.Event
import event.eventFromJson
import event.toJson
import org.json.JSONObject

internal class EventMapper {
    fun toDbEvent(event: Event): DbEvent =
        DbEvent(timestamp = event.timestamp.toEpochMilli(), json = event.toJson().toString())

    fun toEvent(dbEvent: DbEvent): Event = eventFromJson(JSONObject(dbEvent.json))
}
