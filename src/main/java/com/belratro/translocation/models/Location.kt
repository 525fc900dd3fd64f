/*
 * Holds a location's UUID and code, readable from a JSON object or a Parcel; the Parcel form is
 * just id then code, which LoadCarrier relies on when it writes and reads locations inline.
 */
package com.belratro.translocation.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import org.json.JSONObject

class Location(
    val id: UUID,
    val code: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeSerializable(id)
        writeString(code)
    }

    class Creator : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel) : Location = with(parcel) {
            // Reads in the same order writeToParcel wrote, and the non-null assertion throws if
            // the code came back as null.
            val id = readSerializable() as UUID
            val code = readString()!!
            Location(id, code)
        }

        override fun newArray(size: Int): Array<Location?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Location> = Creator()

        fun fromJson(json: JSONObject): Location {
            return Location(
                UUID.fromString(json.optString("id")),
                json.optString("code")
            )
        }
    }
}
