/*
 * Rebuilds a DeepLinkAction from a Parcel that holds the single url string written by
 * writeToParcel.
 */
package notification

import android.os.Parcel
import android.os.Parcelable

internal class DeepLinkActionCreator : Parcelable.Creator<DeepLinkAction> {
    override fun createFromParcel(parcel: Parcel): DeepLinkAction {
        // A null string in the parcel makes this cast throw.
        return DeepLinkAction(url = parcel.readString() as String)
    }

    override fun newArray(size: Int): Array<DeepLinkAction?> = arrayOfNulls(size)
}
