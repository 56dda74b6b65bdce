/*
 * Carries a parsed push message across intents as a Parcelable and turns it into event properties;
 * writeToParcel here and NotificationDataCreator must keep the same field order.
 */
package notification

import android.os.Parcel
import android.os.Parcelable

/**
 * A parsed push message; parceled field by field, read back by NotificationDataCreator.
 */
internal data class NotificationData(
    val impressionId: String,
    val firebaseMessageId: String,
    val content: NotificationContent,
    val action: NotificationAction,
    val customData: Map<String, String>,
) : Parcelable {

    /**
     * The properties of the FCM_MESSAGE_RECEIVED and FCM_MESSAGE_CLICK events.
     */
    fun toEventProperties(): Map<String, Any?> = mapOf(
        "message_id" to impressionId,
        "firebase_message_id" to firebaseMessageId,
        "title" to content.title,
        "body" to content.body,
        "image_url" to content.imageUrl,
        "action" to action.toString(),
        "custom_data" to customData,
    )

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(impressionId)
        out.writeString(firebaseMessageId)
        out.writeString(content.title)
        out.writeString(content.body)
        out.writeString(content.imageUrl)
        // writeParcelable records the action's class along with its data, so the reader can
        // rebuild the right NotificationAction.
        out.writeParcelable(action, flags)
        // The count goes first so the reader knows how many pairs follow; two entries give 2,
        // key1, value1, key2, value2.
        out.writeInt(customData.size)
        customData.forEach { (key, value) ->
            out.writeString(key)
            out.writeString(value)
        }
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NotificationData> = NotificationDataCreator()
    }
}
