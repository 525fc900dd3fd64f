/*
 * Shows a full-screen dialog that asks for a warehouse location code and checks it against the
 * server before reporting back. The code can be typed, or scanned with the camera. The scan button
 * registers a callback with the scanner callback manager and then starts the camera scanner
 * activity; the callback writes the scanned value into the field. The generate button reads the
 * saved root URL from shared preferences and queries the warehouse location endpoint by code. If a
 * match is found, the dialog closes and passes that location's id to onSuccess; an empty field, no
 * match or an HTTP error each show a toast instead.
 */
package com.belratro.translocation.dialogs

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Http
import com.belratro.translocation.R

import org.json.JSONObject

class LoadCarrierGenerateDialog(
    activity: FragmentActivity,
    onSuccess: ((String) -> Unit)
) : Dialog (activity, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen) {
    private lateinit var activity: Activity
    private lateinit var backBtn: TextView
    /**
     * Public, so code holding the dialog can reach the location input directly.
     */
    lateinit var locationField: CustomTextInput
    private lateinit var scanLocationBarcodeBtn: Button
    private lateinit var generateBtn: Button

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Full width
        window?.apply {
            // Starts from a copy of the current window attributes so that only the width changes
            // to MATCH_PARENT.
            val lp = WindowManager.LayoutParams()
            lp.copyFrom(getWindow()?.getAttributes())
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            getWindow()?.setAttributes(lp)
        }
        setContentView(R.layout.dialog_loadcarrier_generate)
        this.activity = activity

        val headerTxt = findViewById<TextView>(R.id.header_title)
        headerTxt.text = context.getString(R.string.generate_loadcarrier)
        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            dismiss()
        }

        locationField = findViewById(R.id.location_input)
        scanLocationBarcodeBtn = findViewById(R.id.scan_location_barcode_btn)
        scanLocationBarcodeBtn.setOnClickListener {
            // The callback is registered before the scanner activity starts, so the scanned value
            // comes back to this field.
            CameraBarCodeScannerActivityCallbackManager.setCallback {
                locationField.setText(it)

                // Dispatches an Enter key-down after the scanned text, so any Enter handling on
                // the dialog runs as it would for typed input.
                val enterEvent = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)
                dispatchKeyEvent(enterEvent)
            }

            val scannerIntent = Intent(activity, CameraBarcodeScannerActivity::class.java)
            activity.startActivity(scannerIntent)
        }
        generateBtn = findViewById(R.id.generate_btn)
        generateBtn.setOnClickListener {
            val location = locationField.text
            // The request is never sent without a code; the `return@` exits the click handler
            // after showing the toast.
            if (location == null || location.isEmpty())
                return@setOnClickListener Toast.makeText(activity, activity.getString(R.string.error_location_required), Toast.LENGTH_SHORT).show()
            val sharedPref = activity.getSharedPreferences(
                activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            val rootUrl = sharedPref.getString(activity.getString(R.string.saved_root_url_key), null)
            // The code is URL-encoded, so a root R and the code A 1 give
            // R/api/v1/warehousing/warehouselocation/?code=A%201.
            val url = "$rootUrl/api/v1/warehousing/warehouselocation/?code=${Uri.encode(locationField.text.toString())}"
            // Check if the location exists
            Http.makeApiGETRequest(
                activity, url,
                { data: JSONObject ->
                    val results = data.optJSONArray("results")
                    // Stays null when the results array is empty, which leads to the not-found
                    // toast.
                    var pk: String? = null

                    // The id of the last result is used
                    for (i in 0 until results.length()) {
                        val result = results.getJSONObject(i)
                        pk = result.optString("id")
                    }
                    if (pk == null)
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.error_location_does_not_exist),
                            Toast.LENGTH_SHORT
                        ).show()
                    else{
                        // The dialog closes before onSuccess runs, so the caller reacts with the
                        // dialog already gone.
                        dismiss()
                        onSuccess(pk)
                    }
                },
                { error: VolleyError ->
                    Toast.makeText(
                        activity,
                        Http.getErrorMsg(error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
        }
    }
}
