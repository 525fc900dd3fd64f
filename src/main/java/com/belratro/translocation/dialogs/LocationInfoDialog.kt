/*
 * Shows a dialog listing the load-carrier codes at one location, with the localized location label
 * and code in the header. Tapping a code passes it to onSuccess and closes the dialog. When the
 * list is empty, a "none found" label is shown instead.
 */
package com.belratro.translocation.dialogs

import android.app.Dialog
import android.view.View
import android.view.Window
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.belratro.translocation.R

class LocationInfoDialog(activity: FragmentActivity, locationCode: String, loadCarrierCodes: List<String>, onSuccess: (String) -> Unit) : Dialog(activity) {
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Back presses and taps outside do not close the dialog; only the close button or picking
        // a code does.
        setCancelable(false)
        setContentView(R.layout.location_dialog)
        val code = findViewById<TextView>(R.id.code)
        val closeBtn = findViewById<TextView>(R.id.close_btn)
        code.text = "${activity.getString(R.string.location)} $locationCode"
        val loadCarriersListView = findViewById<ListView>(R.id.loadcarriers)
        val loadCarriersText = findViewById<TextView>(R.id.loadcarriers_txt)
        val noLoadCarriersTxt = findViewById<TextView>(R.id.no_loadcarriers_found_txt)
        noLoadCarriersTxt.text = activity.getString(R.string.none_found)
        loadCarriersText.text = activity.getString(R.string.loadcarriers)
        // The shared dialog row layout is used here with a blank quantity column, because plain
        // codes carry no quantity.
        val arrayAdapterLoadCarriers = LoadCarrierCodeAdapter(activity, loadCarrierCodes
        ) { loadCarrierCode: String ->
            onSuccess(loadCarrierCode)
            dismiss()
        }

        // The label is hidden with GONE rather than INVISIBLE, so it takes no space when there are
        // codes to list.
        if (loadCarrierCodes.isEmpty())
            noLoadCarriersTxt.visibility = View.VISIBLE
        else
            noLoadCarriersTxt.visibility = View.GONE
        loadCarriersListView.adapter = arrayAdapterLoadCarriers

        closeBtn.setOnClickListener {
            dismiss()
        }
    }
}
