/*
 * Carries one required loadCarrier string plus four optional strings for product code, batch code,
 * serial number and expiration date across a Parcel, written and read in a fixed order.
 */
package com.belratro.translocation.models

import android.os.Parcel
import android.os.Parcelable

class StockMutation(
    val loadCarrier: String,
    val productCode: String?,
    val batchCode: String?,
    val serialNumber: String?,
    val expirationDate: String?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(loadCarrier)
        writeString(productCode)
        writeString(batchCode)
        writeString(serialNumber)
        writeString(expirationDate)
    }

    class Creator : Parcelable.Creator<StockMutation> {
        override fun createFromParcel(parcel: Parcel): StockMutation = with(parcel) {
            // Only loadCarrier is asserted non-null on read, matching its non-null constructor
            // type; the other four may come back as null.
            val loadCarrier = readString()!!
            val productCode = readString()
            val batchCode = readString()
            val serialNumber = readString()
            val expirationDate = readString()
            StockMutation(loadCarrier, productCode, batchCode, serialNumber, expirationDate)
        }

        override fun newArray(size: Int): Array<StockMutation?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StockMutation> = Creator()
    }
}
