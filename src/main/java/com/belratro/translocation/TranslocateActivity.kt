/*
 * Moves stock by posting a translocation to the backend, either part of a product's stock to
 * another load carrier or a whole load carrier to a new location. onCreate reads the StockMutation
 * from the intent. If its product code is null or empty it sets up the location mode, otherwise
 * the product mode, and each mode wires its own fields, scanner callback and translocate click
 * handler. In product mode a load carrier code goes through two GET requests, a search by code and
 * then a fetch by id, and the info dialog shows the result. Shared preferences supply the token
 * check, root URL and default warehouse, and receive the last-moved message.
 */
package com.belratro.translocation

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.translocation.R.color
import com.belratro.translocation.R.string
import com.belratro.translocation.dialogs.LoadCarrierGenerateDialog
import com.belratro.translocation.models.LoadCarrier
import com.belratro.translocation.models.StockMutation

import org.json.JSONObject

class TranslocateActivity : AppCompatActivity() {
    lateinit var sharedPref: SharedPreferences
    /**
     * Read from the starting intent. Its productCode decides the mode, and its codes fill the
     * request body.
     */
    lateinit var stockMutation: StockMutation

    /**
     * Null until a mode sets it up. If the hardware scanner cannot be created or registered, a
     * DummyScanner takes its place.
     */
    private var scanner: ScannerInterface? = null

    /**
     * Filled by handleLookup at the end of the two-step lookup. While it is null, the info button
     * starts a lookup instead of opening the dialog.
     */
    private var loadCarrierFromBackend: LoadCarrier? = null

    private lateinit var errorTxt: TextView
    private lateinit var infoTxt: TextView

    /**
     * quantityField, commentField and the product buttons are assigned only in product mode, and
     * newLocationField only in location mode. Reading one in the other mode throws
     * UninitializedPropertyAccessException, so each branch of sendDataToBackend reads only its own
     * mode's fields.
     */
    private lateinit var quantityField: CustomTextInput
    lateinit var newLoadCarrierField: CustomTextInput
    lateinit var newLocationField: CustomTextInput
    private lateinit var commentField: CustomTextInput

    private lateinit var scanLoadCarrierBarcodeBtn: Button
    private lateinit var scanLocationBarcodeBtn: Button
    private lateinit var incrementQuantityBtn: Button
    private lateinit var decrementQuantityBtn: Button
    private lateinit var loadCarrierInfoBtn: Button
    private lateinit var generateLoadCarrierBtn: Button

    private lateinit var backBtn: Button
    private lateinit var translocateBtn: Button
    private lateinit var translocateProgress: ProgressBar

    private lateinit var locationTranslocationLayout: LinearLayout
    private lateinit var loadCarrierTranslocationLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_translocate)

        sharedPref = getSharedPreferences(
            getString(string.preference_file_key), Context.MODE_PRIVATE
        )

        /* Set status bar color */
        window.statusBarColor = this.resources.getColor(color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        /* Global Views */
        errorTxt = findViewById(R.id.error_txt)
        infoTxt = findViewById(R.id.info_txt)
        loadCarrierInfoBtn = findViewById(R.id.loadcarrier_info_btn)
        newLoadCarrierField = findViewById(R.id.load_carrier)

        /* Initialize variables */
        stockMutation = intent.extras?.get(getString(string.stock_mutation_key)) as StockMutation

        // A null or empty token ends the activity here, before Http and the mode layouts are set
        // up. This is why onDestroy treats the scanner as possibly null.
        val savedToken = sharedPref.getString(getString(string.saved_token_key), null)
        if (savedToken.isNullOrEmpty()) {
            /* No saved token: open the login screen of the Belratro app */
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("belratro://login")))
            finish()
            return
        }

        /* Initialize http */
        Http.init(this)

        /* Initialize activity (views, buttons and controls) */
        locationTranslocationLayout = findViewById(R.id.location_translocation_layout)
        loadCarrierTranslocationLayout = findViewById(R.id.loadcarrier_layout)

        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener {
            finish()
        }

        translocateBtn = findViewById(R.id.translocate_btn)
        translocateProgress = findViewById(R.id.translocate_progress)

        scanLoadCarrierBarcodeBtn = findViewById(R.id.scan_loadcarrier_barcode_btn)
        scanLoadCarrierBarcodeBtn.setOnClickListener {
            // The callback is set just before the camera activity starts, so the code lands in the
            // field of the button pressed last. The synthetic Enter then goes to whichever view
            // has focus.
            CameraBarCodeScannerActivityCallbackManager.setCallback { code ->
                newLoadCarrierField.setText(code)
                dispatchKeyEvent(
                    KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER
                    )
                )
            }
            val intent = Intent(
                this,
                CameraBarcodeScannerActivity::class.java,
            )
            startActivity(intent)
        }

        scanLocationBarcodeBtn = findViewById(R.id.scan_new_location_btn)
        scanLocationBarcodeBtn.setOnClickListener {
            // Same flow for the location. When the location field has focus, its key listener
            // turns the Enter into a translocate click.
            CameraBarCodeScannerActivityCallbackManager.setCallback { code ->
                newLocationField.setText(code)
                dispatchKeyEvent(
                    KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER
                    )
                )
            }
            val intent = Intent(
                this,
                CameraBarcodeScannerActivity::class.java,
            )
            startActivity(intent)
        }

        loadCarrierInfoBtn.setOnClickListener {
            // The first press usually only starts the lookup and shows the toast. Once the lookup
            // has finished, a later press opens the dialog.
            if (loadCarrierFromBackend != null) {
                this.showLoadCarrierDialog()
            } else {
                this.getLoadCarrierPkFromBackend()
                Toast.makeText(
                    this, getString(string.no_loadcarrier), Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Example: a mutation with productCode "P100" opens product mode, while one with a null or
        // "" product code moves the whole load carrier.
        if (stockMutation.productCode.isNullOrEmpty()) {
            this.initLoadCarrierTranslocationLayout()
        } else {
            this.initProductTranslocationLayout()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Null when onCreate returned early because no token was saved.
        scanner?.unregister()
    }

    private fun initLoadCarrierTranslocationLayout() {
        this.infoTxt.text = getString(string.translocate_activity_instruction_loadcarrier)

        this.locationTranslocationLayout.visibility = View.VISIBLE
        this.loadCarrierTranslocationLayout.visibility = View.GONE

        newLocationField = findViewById(R.id.new_location)
        // Any exception from creating or registering the scanner falls back to a DummyScanner and
        // a toast. The camera button and typing then remain the ways to enter a code.
        try {
            scanner = Scanner(this)
            registerScannerLocation()
        } catch (e: Exception) {
            scanner = DummyScanner()
            Toast.makeText(
                this, getString(string.no_scanner), Toast.LENGTH_SHORT
            ).show()
        }
        // Enter pressed in the location field goes through the same validation as the translocate
        // button.
        newLocationField.setOnKeyListener { _, keyCode, event ->
            if ((event.action == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                this.translocateBtn.performClick()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        translocateBtn.setOnClickListener {
            val savedNewLocation = newLocationField.text
            // Only a non-empty location is checked here; whether it exists is left to the
            // backend's reply.
            if (savedNewLocation!!.isNotEmpty()) {
                this.sendDataToBackend()
            } else {
                showError(R.string.error_new_location_required)
            }
        }
    }

    private fun initProductTranslocationLayout() {
        this.infoTxt.text = getString(string.translocate_activity_instruction_product)

        // Done or Enter in the load carrier field starts the lookup. Returning false leaves the
        // default editor handling in place.
        newLoadCarrierField.setOnEditorActionListener { _, keyId, _ ->
            if (keyId == EditorInfo.IME_ACTION_DONE || keyId == KeyEvent.KEYCODE_ENTER) {
                this.getLoadCarrierPkFromBackend()
            }
            false
        }
        quantityField = findViewById(R.id.quantity)
        commentField = findViewById(R.id.comment)

        incrementQuantityBtn = findViewById(R.id.increment_quantity_btn)
        decrementQuantityBtn = findViewById(R.id.decrement_quantity_btn)
        incrementQuantityBtn.setOnClickListener {
            // Text that does not parse as an Int counts as 0, so "abc" becomes "1" after one
            // increment.
            var currentQuantity = 0
            try {
                currentQuantity = quantityField.text.toString().toInt()
            } catch (e: Exception) {
                /* Not a number: count from 0 */
            }
            quantityField.setText((currentQuantity + 1).toString())
        }
        decrementQuantityBtn.setOnClickListener {
            // Same parse as above. No lower bound is kept, so 0 becomes -1, which the translocate
            // check then rejects.
            var currentQuantity = 0
            try {
                currentQuantity = quantityField.text.toString().toInt()
            } catch (e: Exception) {
                /* Not a number: count from 0 */
            }
            quantityField.setText((currentQuantity - 1).toString())
        }

        generateLoadCarrierBtn = findViewById(R.id.generate_lc_btn)
        generateLoadCarrierBtn.setOnClickListener {
            // The dialog hands back the chosen location, and the request names the mutation's
            // product and its current load carrier.
            LoadCarrierGenerateDialog(this) { location: String ->
                val rootUrl = sharedPref.getString(
                    getString(string.saved_root_url_key), null
                )
                val data = JSONObject()
                data.put("product_code", stockMutation.productCode)
                data.put("loadcarrier_code", stockMutation.loadCarrier)
                data.put("location", location)
                val url = "$rootUrl/api/v1/inventory/loadcarrier/generate/"

                // On success the payload's error field is shown and its label is put into the load
                // carrier field, so the next translocation targets that carrier.
                Http.makeApiPOSTRequest(this, url, data, { loadCarrierFromBackendPayload ->
                    this.showError(loadCarrierFromBackendPayload.optString("error"))
                    newLoadCarrierField.setText(loadCarrierFromBackendPayload.optString("label"))
                }, { error ->
                    this.showError(Http.getErrorMsg(error), "")
                })
            }.show()
        }

        try {
            scanner = Scanner(this)
            registerScannerProduct()
        } catch (e: Exception) {
            scanner = DummyScanner()
            Toast.makeText(
                this, getString(string.no_scanner), Toast.LENGTH_SHORT
            ).show()
        }

        translocateBtn.setOnClickListener {
            val newCarrierName = newLoadCarrierField.text
            // A quantity that does not parse counts as 0.0, so "", "abc" and "-1" all fail the
            // check below.
            val quantity = quantityField.text.toString().toDoubleOrNull() ?: 0.0

            if (newCarrierName!!.isNotEmpty() && quantity > 0.0) {
                /* Mandatory fields after validation */
                this.sendDataToBackend()
            } else {
                /* Mandatory fields missing */
                showError(R.string.error_loadcarrier_quantity_required)
            }
        }
    }

    private fun registerScannerProduct() {
        // A hardware scan in product mode fills the field and starts the lookup at once.
        this.scanner!!.register { barcode ->
            newLoadCarrierField.setText(barcode)
            this.getLoadCarrierPkFromBackend()
        }
    }

    private fun registerScannerLocation() {
        // In location mode a scan only fills the field; sending still needs Enter or the button.
        this.scanner!!.register { barcode ->
            newLocationField.setText(barcode)
        }
    }

    /**
     * The resource text is formatted with objectType in its placeholder. The default is "Server",
     * and callers pass "" to leave it blank.
     */
    private fun showError(errorMessageResource: Int, objectType: String = "Server") {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(getString(errorMessageResource), objectType)
    }

    /**
     * The message, such as the backend's error, is shown as it is.
     */
    private fun showError(errorMessage: String) {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = errorMessage
    }

    /**
     * Called at the start of each request so an old message does not stay beside a new result.
     */
    private fun clearError() {
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    /**
     * The progress bar is shown here and hidden again in every callback branch. While it shows, a
     * request is pending and a second one is not sent.
     */
    private fun sendDataToBackend() {
        if (translocateProgress.visibility == View.VISIBLE) return
        clearError()
        translocateProgress.visibility = View.VISIBLE

        /* Initialize variables */
        val data = JSONObject()
        // Both are set in each branch and are used only to build the last-moved message on
        // success.
        lateinit var domainName: String
        lateinit var objectName: String

        if (stockMutation.productCode.isNullOrEmpty()) {
            /* Translocate entire load carrier */
            data.put("load_carrier_from", stockMutation.loadCarrier)
            data.put("location_to", newLocationField.text.toString())
            // With org.json, putting a null value removes the key, so when no default warehouse is
            // saved the request carries no warehouse_to. The same holds for null batch, serial or
            // expiration fields below.
            data.put(
                "warehouse_to", sharedPref.getString(
                    getString(string.default_warehouse_key), null
                )
            )
            // Example: load carrier "LC1" moved to "A-01" gives the load carrier label plus "LC1"
            // and the location label plus "A-01".
            domainName = "${this.getString(string.loadcarrier)} ${stockMutation.loadCarrier}"
            objectName = "${this.getString(string.location)} ${newLocationField.text}"

        } else {
            /* Translocate product */
            data.put("load_carrier_from", stockMutation.loadCarrier)
            data.put("load_carrier_to", newLoadCarrierField.text.toString())
            data.put("product_code", stockMutation.productCode)
            data.put("quantity", quantityField.text.toString().toDouble())
            data.put("batch_code", stockMutation.batchCode)
            data.put("serial_number", stockMutation.serialNumber)
            data.put("expiration_date", stockMutation.expirationDate)
            domainName = "${this.getString(string.product)} ${stockMutation.productCode}"
            objectName = "${this.getString(string.loadcarrier)} ${newLoadCarrierField.text}"

        }

        // Logs the full request body before it is sent.
        Log.d("BABELLOG", data.toString())

        val rootUrl = sharedPref.getString(
            getString(string.saved_root_url_key), null
        )

        val url = "$rootUrl/api/v1/inventory/loadcarrier/translocate/"

        Http.makeApiPOSTRequest(this, url, data, { translocationReturnData ->
            // On success ...
            if (translocationReturnData.has("status") && translocationReturnData.get("status") == "ok") {
                Toast.makeText(
                    this, getString(string.translocation_processed), Toast.LENGTH_SHORT
                ).show()
                // The starting intent is handed back as the result, and the activity closes only
                // on this branch.
                setResult(RESULT_OK, intent)
                with(sharedPref.edit()) {
                    putString(
                        getString(string.last_moved_key),
                        String.format(getString(string.last_moved_success), domainName, objectName)
                    )
                    apply()
                }
                finish()
            } else if (translocationReturnData.has("error")) {
                // Each failure path clears the last-moved message so it never describes an earlier
                // move.
                with(sharedPref.edit()) {
                    putString(getString(string.last_moved_key), "")
                    apply()
                }
                showError(translocationReturnData.getString("error"))
            } else {
                // Neither status nor error in the response
                with(sharedPref.edit()) {
                    putString(getString(string.last_moved_key), "")
                    apply()
                }
                // Http.getErrorMsg yields a string resource id here, since only the Int overload
                // of showError takes two arguments. The "" fills its placeholder.
                showError(Http.getErrorMsg(null), "")
            }
            // The bar is hidden in every branch, which lets the next send pass the guard at the
            // top.
            translocateProgress.visibility = View.GONE
        }, { error ->
            // On error ...
            translocateProgress.visibility = View.GONE
            with(sharedPref.edit()) {
                putString(getString(string.last_moved_key), "")
                apply()
            }
            showError(Http.getErrorMsg(error))
        })
    }

    /**
     * First step of the lookup: it searches by the typed code and hands the search result to
     * getLoadCarrierInfoFromBackend.
     */
    private fun getLoadCarrierPkFromBackend() {
        this.clearError()

        /* Initialize variables */
        val newLoadCarrierName = newLoadCarrierField.text.toString()

        val rootUrl = sharedPref.getString(
            getString(string.saved_root_url_key), null
        )

        // Uri.encode escapes the code, so a space becomes %20 in the query.
        val url = "$rootUrl/api/v1/inventory/loadcarrier/?code=${Uri.encode(newLoadCarrierName)}"
        Http.makeApiGETRequest(this, url, { data ->
            this.getLoadCarrierInfoFromBackend(data)
        }, { error ->
            this.showError(Http.getErrorMsg(error))
        })
    }

    private fun getLoadCarrierInfoFromBackend(loadCarrierData: JSONObject) {
        this.clearError()
        val results = loadCarrierData.optJSONArray("results")

        // optString gives "" rather than null for a missing id, so the pk stays null only when
        // results is empty. With several results, the last entry's id is used.
        var loadCarrierPk: String? = null
        val size = results.length()
        if (size > 0) {
            for (i in 0 until size) {
                loadCarrierPk = results.getJSONObject(i).optString("id")
            }
        }
        if (loadCarrierPk == null) {
            Toast.makeText(
                this, getString(string.error_product_loadcarrier_required), Toast.LENGTH_SHORT
            ).show()
            return
        }

        val rootUrl = sharedPref.getString(
            getString(string.saved_root_url_key), null
        )
        // Second step: fetches the full record by id, and handleLookup stores it.
        val url = "$rootUrl/api/v1/inventory/loadcarrier/$loadCarrierPk/"

        Http.makeApiGETRequest(this, url, { response ->
            this.handleLookup(response)
        }, { error ->
            this.showError(Http.getErrorMsg(error))
        })
    }

    private fun handleLookup(loadCarrierFromBackendPayload: JSONObject) {
        // Only the latest successful lookup is kept; from then on the info button opens this
        // record.
        this.loadCarrierFromBackend = LoadCarrier.fromJson(loadCarrierFromBackendPayload)
    }

    private fun showLoadCarrierDialog() {
        val dialog = Dialog(this)

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Not cancelable, so back presses and outside touches leave it open; only the close button
        // dismisses it.
        dialog.setCancelable(false)
        dialog.setContentView(R.layout.loadcarrier_dialog)

        val codeDialogText = dialog.findViewById<TextView>(R.id.code)
        val closeDialogBtn = dialog.findViewById<TextView>(R.id.close_btn)
        // The info button calls this only after checking that the field is non-null.
        val loadCarrier = this.loadCarrierFromBackend!!
        codeDialogText.text = loadCarrier.code

        val locationsListView = dialog.findViewById<ListView>(R.id.locations)
        val productsListView = dialog.findViewById<ListView>(R.id.products)

        // Each product is shown as its code followed by its summed quantity, e.g. code "P100" with
        // sum 12 as "P100 (12)".
        val products = loadCarrier.available_stock.map { item ->
            "${item.code} (${item.quantity__sum})"
        }
        val locations = loadCarrier.locations.map { item ->
            item.code
        }

        val productsAdapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, products
        )
        val locationsAdapter = ArrayAdapter(
            this, android.R.layout.simple_list_item_1, locations
        )
        productsListView.adapter = productsAdapter
        locationsListView.adapter = locationsAdapter

        closeDialogBtn.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
    }
}
