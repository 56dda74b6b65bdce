/*
 * Notification action holding a URL; only the url string goes into a Parcel, and
 * BrowserActionCreator reads it back.
 */
package notification

import android.os.Parcel
import android.os.Parcelable

internal data class BrowserAction(val url: String) : NotificationAction, Parcelable {

    override fun toString(): String = "Browser(url=$url)"

    override fun writeToParcel(out: Parcel, flags: Int) {
        // Must stay in step with createFromParcel, which reads exactly one string.
        out.writeString(url)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BrowserAction> = BrowserActionCreator()
    }
}
