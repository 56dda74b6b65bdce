/*
 * Rebuilds NotificationData from a parcel for its CREATOR, reading the same sequence that
 * writeToParcel produced.
 */
package notification

import android.os.Parcel
import android.os.Parcelable

internal class NotificationDataCreator : Parcelable.Creator<NotificationData> {
    /**
     * readString returns null for a written null; imageUrl accepts that, while the as String casts
     * on the other fields throw.
     */
    override fun createFromParcel(parcel: Parcel): NotificationData {
        // Reads the fields in the order NotificationData wrote them.
        return NotificationData(
            impressionId = parcel.readString() as String,
            firebaseMessageId = parcel.readString() as String,
            content = NotificationContent(
                title = parcel.readString() as String,
                body = parcel.readString() as String,
                imageUrl = parcel.readString(),
            ),
            action = parcel.readParcelable<NotificationAction>(NotificationAction::class.java.classLoader) as NotificationAction,
            customData = (0 until parcel.readInt()).associate { parcel.readString() as String to parcel.readString() as String },
        )
    }

    /**
     * Gives an array of nulls of the requested size, as the Parcelable.Creator contract expects.
     */
    override fun newArray(size: Int): Array<NotificationData?> = arrayOfNulls(size)
}
