/*
 * Turns StockItems into ListView rows that show each item's code and summed quantity, and passes
 * the tapped item to the supplied callback.
 */
package com.belratro.translocation.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.belratro.translocation.R
import com.belratro.translocation.models.StockItem

/**
 * The context must not be null: `context!!` throws a NullPointerException while the adapter is
 * being built.
 */
class StockItemAdapter(
    private val context: Context?,
    private val items: List<StockItem>,
    private val stockItemOnClick: (StockItem) -> Unit
) : ArrayAdapter<StockItem>(
    context!!, android.R.layout.simple_list_item_1, items
) {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): StockItem {
        return items[position]
    }

    /**
     * The row id is the position, so ids change when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val item = getItem(position)
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_dialog_item, parent, false)
        view.findViewById<TextView>(R.id.item_txt).text = item.code
        // The quantity is shown through toString, so a quantity__sum of 12 appears as "12" in the
        // quantity column.
        view.findViewById<TextView>(R.id.quantity_txt).text = item.quantity__sum.toString()
        view.setOnClickListener {
            // The whole StockItem is passed back, not just its code, so the caller gets the
            // quantity as well.
            stockItemOnClick(item)
        }
        return view
    }
}
