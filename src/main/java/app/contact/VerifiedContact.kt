/*
 * Carries a device-bound identity between components as a Parcelable, written and read field by
 * field.
 */
package app.contact

import android.os.Parcel
import android.os.Parcelable

/** An identity bound to the device: [state] is 1 for the one the user picked, -1 for the others, 0 before. */
class VerifiedContact(
    val type: ContactType,
    val identity: String,
    val identifier: String?,
    val contact: String,
    val uuid: String,
    var state: Int = 0,
) : Parcelable {
    /**
     * The write order here must match the read order in createFromParcel exactly. The type is
     * written as its enum name.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type.name)
        dest.writeString(identity)
        dest.writeString(identifier)
        dest.writeString(contact)
        dest.writeString(uuid)
        dest.writeInt(state)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<VerifiedContact> {
        /**
         * Non-null reads use !!, so a parcel without type, identity, contact or uuid throws here.
         * Only identifier may be null.
         */
        override fun createFromParcel(source: Parcel) = VerifiedContact(
            ContactType.valueOf(source.readString()!!), source.readString()!!, source.readString(),
            source.readString()!!, source.readString()!!, source.readInt()
        )

        override fun newArray(size: Int) = arrayOfNulls<VerifiedContact>(size)
    }
}
