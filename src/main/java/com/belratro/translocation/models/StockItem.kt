/*
 * Describes one stock entry with optional counts and product details, built from a JSON object or
 * a Parcel. fromJson takes the id, code, counts and batch data from the object itself, but takes
 * the name and description from the entry that Converters.getTranslationFromJson picks out of the
 * "translations" array. It returns null when no such entry exists. writeToParcel and Creator share
 * a field order in which each nullable double is preceded by an int flag.
 */
package com.belratro.translocation.models

import android.os.Parcel
import android.os.Parcelable
import com.belratro.translocation.utils.Converters
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

class StockItem(
        val id: UUID,
        val code: String?,
        val quantity__sum: Double?,
        val available: Double?,
        val unavailable: Double?,
        val name: String?,
        val description: String?,
        val serialNumber: String?,
        val expirationDate: String?,
        val batchCode: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeSerializable(id)
        writeString(code)
        // A flag of 0 means null and nothing else follows, while 1 is followed by the value; so
        // available = 2.5 writes 1 then 2.5, and a null writes only 0.
        if (quantity__sum == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(quantity__sum)
        }
        if (available == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(available)
        }
        if (unavailable == null) {
            writeInt(0)
        } else {
            writeInt(1)
            writeDouble(unavailable)
        }
        // Strings need no flag, since Parcel.writeString accepts null and readString returns it.
        writeString(name)
        writeString(description)
        writeString(serialNumber)
        writeString(expirationDate)
        writeString(batchCode)
    }

    class Creator : Parcelable.Creator<StockItem> {
        override fun createFromParcel(parcel: Parcel): StockItem = with(parcel) {
            val id = readSerializable() as UUID
            val code = readString()
            // Each flag is read before its double, so a 0 flag skips the read and keeps the next
            // field aligned.
            val quantitySum = if (readInt() == 0) null else readDouble()
            val available = if (readInt() == 0) null else readDouble()
            val unavailable = if (readInt() == 0) null else readDouble()
            val name = readString()
            val description = readString()
            val serialNumber = readString()
            val expirationDate = readString()
            val batchCode = readString()
            StockItem(id, code, quantitySum, available, unavailable, name, description,
                    serialNumber, expirationDate, batchCode)
        }

        override fun newArray(size: Int): Array<StockItem?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StockItem> = Creator()

        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): StockItem? {
            val translations = json.optJSONArray("translations")
            // A missing or empty translations array ends the parse early with null, which
            // LoadCarrier.fromJson treats as an entry to skip.
            if (translations == null || translations.length() == 0) {
                return null
            }
            val translation =
                    Converters.getTranslationFromJson(translations)
            return if (translation == null) {
                null
            } else {
                StockItem(
                        UUID.fromString(json.optString("id")),
                        json.optString("code"),
                        json.optDouble("quantity__sum"),
                        json.optDouble("available"),
                        json.optDouble("unavailable"),
                    translation.optString("name"),
                    translation.optString("description"),
                    json.optString("serial_number"),
                    json.optString("expiration_date"),
                    json.optString("batch_code")
                )
            }
        }
    }

}
