/*
 * Models a load carrier with the locations it sits on and the stock it holds, built either from a
 * JSON object or from a Parcel. writeToParcel writes each list as a count followed by each element
 * written inline by its own writeToParcel. Creator reads them back in exactly that order through
 * Location.CREATOR and StockItem.CREATOR, so the two methods must change together.
 */
package com.belratro.translocation.models

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class LoadCarrier(
        val id: UUID,
        val code: String,
        val locations: ArrayList<Location>,
        var available_stock: ArrayList<StockItem>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order is id, code, location count, locations, stock count, stock items; Creator depends
     * on this exact sequence because the nested items carry no type marker.
     */
    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeSerializable(id)
        writeString(code)
        writeInt(locations.size)
        for (location in locations) {
            location.writeToParcel(out, flags)
        }
        writeInt(available_stock.size)
        for (stock_item in available_stock) {
            stock_item.writeToParcel(out, flags)
        }
    }

    class Creator : Parcelable.Creator<LoadCarrier> {
        override fun createFromParcel(parcel: Parcel): LoadCarrier = with(parcel) {
            val id = readSerializable() as UUID
            val code = readString()!!
            val locationsLength = readInt()
            var locations: ArrayList<Location> = ArrayList(locationsLength)
            // The count guard keeps a zero length from reading anything; a count of 2, for
            // example, reads two Location records back to back.
            if (locationsLength>0) {
                (0 until locationsLength).forEach {
                    locations.add(Location.CREATOR.createFromParcel(parcel))
                }
            }
            val stockItemsLength = readInt()
            var stockItems: ArrayList<StockItem> = ArrayList(stockItemsLength)
            if (stockItemsLength>0) {
                (0 until stockItemsLength).forEach {
                    stockItems.add(StockItem.CREATOR.createFromParcel(parcel))
                }
            }
            LoadCarrier(id, code, locations, stockItems)
        }

        override fun newArray(size: Int): Array<LoadCarrier?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LoadCarrier> = Creator()

        /**
         * Stock items come from "available_stock" and locations from "on_locations"; an absent
         * array leaves the matching list empty instead of failing.
         */
        fun fromJson(json: JSONObject): LoadCarrier {
            val jsonStockItems: JSONArray? = json.optJSONArray("available_stock")
            val jsonLocations: JSONArray? = json.optJSONArray("on_locations")
            val stockItems: ArrayList<StockItem> = ArrayList()
            if (jsonStockItems != null) {
                (0 until jsonStockItems.length())
                        .forEach { index ->
                            val item = StockItem.fromJson(jsonStockItems.getJSONObject(index))
                            // Entries for which StockItem.fromJson returns null are dropped, so
                            // the list can be shorter than the JSON array.
                            if (item != null) stockItems.add(item)
                        }
            }
            val locations: ArrayList<Location> = ArrayList()
            return if (jsonLocations != null) {
                (0 until jsonLocations.length())
                        .forEach { index ->
                            locations.add(Location.fromJson(jsonLocations.getJSONObject(index)))
                        }
                LoadCarrier(UUID.fromString(json.optString("id")), json.optString("code"), locations, stockItems)
            } else {
                LoadCarrier(UUID.fromString(json.optString("id")), json.optString("code"), locations, stockItems)
            }
        }
    }
}
