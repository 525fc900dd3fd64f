/*
 * Holds a product's UUID, code and integer quantity and moves them through a Parcel; writeToParcel
 * and Creator use the same order, id, code, quantity, and must stay in step.
 */
package com.belratro.translocation.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

class Product (
        val id: UUID,
        val code: String,
        val quantity: Int
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeSerializable(id)
        writeString(code)
        writeInt(quantity)
    }

    class Creator : Parcelable.Creator<Product> {
        override fun createFromParcel(parcel: Parcel) : Product = with(parcel) {
            val id = readSerializable() as UUID
            val code = readString()!!
            // Quantity is a plain int with no null flag, so a product's parcel record holds
            // exactly one int after the code.
            val quantity = readInt()
            Product(id, code, quantity)
        }

        override fun newArray(size: Int): Array<Product?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Product> = Creator()
    }
}
