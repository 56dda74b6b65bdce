/*
 * Rebuilds a BrowserAction from a Parcel that holds the single url string written by
 * writeToParcel.
 */
package notification

import android.os.Parcel
import android.os.Parcelable

internal class BrowserActionCreator : Parcelable.Creator<BrowserAction> {
    override fun createFromParcel(parcel: Parcel): BrowserAction {
        // A null string in the parcel makes this cast throw.
        return BrowserAction(url = parcel.readString() as String)
    }

    override fun newArray(size: Int): Array<BrowserAction?> = arrayOfNulls(size)
}
