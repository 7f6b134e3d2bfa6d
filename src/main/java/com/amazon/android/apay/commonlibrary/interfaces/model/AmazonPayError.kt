/*
 * An exception with a string code that can cross a parcel. writeToParcel and CREATOR keep one
 * order, code, message, then cause. The cause goes through Java serialization, and a null cause
 * reads back as null.
 */
package com.amazon.android.apay.commonlibrary.interfaces.model

import android.os.Parcel
import android.os.Parcelable

/**
 * An error of the API, with its code (e.g. PAYMENT_ERROR); Parcelable so that a result intent can
 * carry it.
 */
class AmazonPayError @JvmOverloads constructor(
    val code: String,
    override val message: String,
    cause: Throwable? = null
) : Exception(message, cause), Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(code)
        dest.writeString(message)
        dest.writeSerializable(cause)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AmazonPayError> {
            // Both strings are required, so a parcel holding a null code or message makes the !!
            // throw NullPointerException.
            override fun createFromParcel(source: Parcel) =
                AmazonPayError(source.readString()!!, source.readString()!!, source.readSerializable() as Throwable?)

            override fun newArray(size: Int) = arrayOfNulls<AmazonPayError>(size)
        }
    }
}
