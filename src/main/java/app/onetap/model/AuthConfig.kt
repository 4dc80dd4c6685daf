/*
 * Parcels a one-tap sign-in request so it can travel in an intent or a bundle.
 */
package app.onetap.model

import android.os.Parcel
import android.os.Parcelable

/** How the app asks for a one-tap sign-in; every value has a default. */
class AuthConfig(
    val identity: String = "",
    val transactionId: String? = null,
    val isForeground: Boolean = true,
    val otp: String = "",
    val forwardResponses: Boolean = true,
) : Parcelable {
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identity)
        dest.writeString(transactionId)
        // Booleans go into the parcel as ints, 1 for true and 0 for false. They read back as true
        // only when the value is 1.
        dest.writeInt(if (isForeground) 1 else 0)
        dest.writeString(otp)
        dest.writeInt(if (forwardResponses) 1 else 0)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<AuthConfig> {
        /**
         * Reads follow the write order, and identity and otp are read with !!.
         */
        override fun createFromParcel(source: Parcel) =
            AuthConfig(source.readString()!!, source.readString(), source.readInt() == 1, source.readString()!!, source.readInt() == 1)

        override fun newArray(size: Int) = arrayOfNulls<AuthConfig>(size)
    }
}
