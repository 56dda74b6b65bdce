package notification

import android.os.Parcel
import android.os.Parcelable

internal class NoActionCreator : Parcelable.Creator<NoAction> {
    /**
     * Returns the NoAction singleton. The read keeps the parcel position in step with what was
     * written.
     */
    override fun createFromParcel(parcel: Parcel): NoAction {
        parcel.readInt() // consume the int value; it is not used
        return NoAction
    }

    override fun newArray(size: Int): Array<NoAction?> = arrayOfNulls(size)
}
