/*
 * A field-less notification action object whose parcel form is one int, with CREATOR handing reads
 * to a separate creator class.
 */
package notification

import android.os.Parcel
import android.os.Parcelable

/**
 * Opens the app's launcher activity; it is parceled as one int, read by NoActionCreator.
 */
internal data object NoAction : NotificationAction, Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(0)
    }

    override fun describeContents(): Int = 0

    @JvmField
    val CREATOR: Parcelable.Creator<NoAction> = NoActionCreator()
}
