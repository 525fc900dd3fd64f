/*
 * Shows a dialog for one load carrier: its code in the header, and its locations and available
 * stock in two separate lists. Each list has a "none found" label that is shown only when that
 * list is empty. Tapping a stock row hands the StockItem to onSuccess and then closes the dialog.
 * The close button only dismisses.
 */
package com.belratro.translocation.dialogs

import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.belratro.translocation.R
import com.belratro.translocation.models.LoadCarrier
import com.belratro.translocation.models.StockItem

class LoadCarrierInfoDialog(activity: FragmentActivity, loadCarrier: LoadCarrier, onSuccess: (StockItem) -> Unit) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and taps outside do not close the dialog; only the close button or picking
        // a stock item does.
        setCancelable(false)
        setContentView(R.layout.loadcarrier_dialog)
        val code = findViewById<TextView>(R.id.code)
        val closeBtn = findViewById<TextView>(R.id.close_btn)
        // The header is the localized load-carrier label followed by a space and the carrier's
        // code.
        code.text = "${activity.getString(R.string.loadcarrier)} ${loadCarrier.code}"
        val locationsListView = findViewById<ListView>(R.id.locations)
        val productsListView = findViewById<ListView>(R.id.products)

        val locationsTxt = findViewById<TextView>(R.id.locations_txt)
        val productsTxt = findViewById<TextView>(R.id.products_txt)
        val noLocationsTxt = findViewById<TextView>(R.id.no_locations_found_txt)
        val noProductsTxt = findViewById<TextView>(R.id.no_products_found_txt)
        noLocationsTxt.text = activity.getString(R.string.none_found)
        noProductsTxt.text = activity.getString(R.string.none_found)
        locationsTxt.text = activity.getString(R.string.locations)
        productsTxt.text = activity.getString(R.string.products)
        // Here onSuccess runs before dismiss, the opposite order to LoadCarrierGenerateDialog.
        val arrayAdapterProducts = StockItemAdapter(activity, loadCarrier.available_stock
        ) { stockItem: StockItem ->
            onSuccess(stockItem)
            dismiss()
        }
        // No click callback is passed for locations, so tapping a location row reports nothing
        // back to the caller.
        val arrayAdapterLocations = locationAdapter(activity, loadCarrier.locations)

        // Each empty label is toggled on its own list's emptiness, so one list can show "none
        // found" while the other shows rows.
        if (loadCarrier.available_stock.isEmpty())
            noProductsTxt.visibility = View.VISIBLE
        else
            noProductsTxt.visibility = View.GONE
        if (loadCarrier.locations.isEmpty())
            noLocationsTxt.visibility = View.VISIBLE
        else
            noLocationsTxt.visibility = View.GONE
        productsListView.adapter = arrayAdapterProducts
        locationsListView.adapter = arrayAdapterLocations

        closeBtn.setOnClickListener {
            dismiss()
        }
    }
}
