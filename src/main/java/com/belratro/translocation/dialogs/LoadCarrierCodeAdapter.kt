/*
 * Turns a list of load-carrier code strings into ListView rows, one per code, and passes the
 * tapped code to the supplied callback.
 */
package com.belratro.translocation.dialogs

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.belratro.translocation.R

/**
 * The context must not be null: `context!!` throws a NullPointerException while the adapter is
 * being built.
 */
class LoadCarrierCodeAdapter(
    private val context: Context?,
    private val items: List<String>,
    private val loadCarrierOnClick: (String) -> Unit
) : ArrayAdapter<String>(
    context!!, android.R.layout.simple_list_item_1, items
) {

    override fun getCount(): Int {
        return items.size
    }

    override fun getItem(position: Int): String {
        return items[position]
    }

    /**
     * The row id is simply the row's position, so ids change when the list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Get the data item for this position
        val item = getItem(position)
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_dialog_item, parent, false)
        view.findViewById<TextView>(R.id.item_txt).text = item
        // The row layout is shared with StockItemAdapter, which fills this column with a quantity;
        // codes have no quantity, so it is cleared.
        view.findViewById<TextView>(R.id.quantity_txt).text = ""
        view.setOnClickListener {
            loadCarrierOnClick(item)
        }
        return view
    }
}
