/*
 * Runs the main translocation screen, where the user fills or scans a load carrier and optionally
 * a product with batch, serial and expiry, then passes them as a stock mutation to
 * TranslocateActivity. Settings from the launching intent are copied into shared preferences, and
 * later code reads the API root URL, token and product-selection flag from there. Barcodes arrive
 * either from the hardware scanner callback or from the camera scanner screen through a shared
 * callback manager. The hardware scanner is unregistered whenever another screen is launched and
 * registered again when that screen returns. Backend lookups are chained Http GET callbacks that
 * lead into dialogs or screens, and failures appear in the error text.
 */
package com.belratro.translocation

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.VolleyError
import com.belratro.core.CameraBarCodeScannerActivityCallbackManager
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.DummyScanner
import com.belratro.core.Http
import com.belratro.core.Scanner
import com.belratro.core.ScannerInterface
import com.belratro.core.StringUtils
import com.belratro.translocation.dialogs.LoadCarrierInfoDialog
import com.belratro.translocation.dialogs.LocationInfoDialog
import com.belratro.translocation.models.LoadCarrier
import com.belratro.translocation.models.StockItem
import com.belratro.translocation.models.StockMutation
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used both as the camera permission request code and as the camera capture request code.
 */
const val MY_CAMERA_REQUEST_CODE = 1

/**
 * Turns the field into a tap-to-pick date input: keyboard focus is disabled and a tap opens a
 * DatePickerDialog. The calendar is captured by both lambdas, so each dialog opens on the last
 * picked date, or on today before any pick.
 */
fun CustomTextInput.transformIntoDatePicker(context: Context, maxDate: Date? = null) {
    isFocusableInTouchMode = false
    isClickable = true
    isFocusable = false
    val myCalendar = Calendar.getInstance()
    val datePickerOnDataSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            myCalendar.set(Calendar.MONTH, monthOfYear)
            // monthOfYear is zero-based and is stored as such, so picking March arrives as 2 and
            // is formatted back as "03".
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            setText(sdf.format(myCalendar.time))
        }
    setOnClickListener {
        DatePickerDialog(
            context, datePickerOnDataSetListener, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }
}

class MainActivity : CameraAppCompatActivity() {

    private lateinit var appNameTxt: TextView
    private lateinit var scanner: ScannerInterface
    private lateinit var sharedPref: SharedPreferences
    /**
     * Set by the load carrier lookups. It must hold a value before launchProductSelectionActivity
     * reads it, or the lateinit access throws.
     */
    private lateinit var loadCarrierFromBackend: LoadCarrier
    private lateinit var detailActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var translocateActivityLauncher: ActivityResultLauncher<Intent>

    // UI elements
    private lateinit var productCodeField: CustomTextInput
    private lateinit var currentLoadCarrierField: CustomTextInput
    private lateinit var locationField: CustomTextInput
    private lateinit var batchCodeField: CustomTextInput
    private lateinit var serialNumberField: CustomTextInput
    private lateinit var expirationDateField: CustomTextInput
    private lateinit var errorTxt: TextView
    private lateinit var lastMovedTxt: TextView
    private lateinit var nextBtn: Button
    private lateinit var locationInfoBtn: Button
    private lateinit var loadCarrierInfoBtn: Button
    private lateinit var showLocationInputBtn: Button
    private lateinit var backBtn: Button
    private lateinit var locationLayout: ConstraintLayout
    private lateinit var scanLoadCarrierBarcodeBtn: Button
    private lateinit var scanProductBarcodeBtn: Button
    private lateinit var scanLocationBarcodeBtn: Button
    private lateinit var scanBatchCodeBarcodeBtn: Button
    private lateinit var scanSerialNumberBarcodeBtn: Button
    private lateinit var extraInfoBtn: Button
    private lateinit var extraInfoLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // Store the settings passed in with the launching intent
        sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        // Runs on every launch that carries extras, so any of these keys missing from the intent
        // is overwritten with null or false.
        if (intent.extras != null) {
            with(sharedPref.edit()) {
                for(stringStoreKey in arrayOf(
                    R.string.saved_account_key,
                    R.string.saved_email_key,
                    R.string.saved_token_key,
                    R.string.saved_root_url_key,
                    R.string.default_warehouse_key
                )) {
                    putString(getString(stringStoreKey), intent.getStringExtra(getString(stringStoreKey)))
                }
                for(booleanStoreKey in arrayOf(
                        R.string.dont_scan_product_inbound_key,
                        R.string.hide_onscreen_keyboard_key
                )) {
                    putBoolean(getString(booleanStoreKey), intent.getBooleanExtra(getString(booleanStoreKey), false))
                }
                apply()
            }
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Set the statusbar to a custom color (app-bar)
        window.statusBarColor = resources.getColor(R.color.white)
        // this makes the status bar icons dark
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // set app version
        appNameTxt = findViewById(R.id.app_name_txt)
        // Appends " v" and the build's version name to the app name text from the layout.
        appNameTxt.text = String.format("%s v%s", appNameTxt.text, BuildConfig.VERSION_NAME)

        // init UI elements
        errorTxt = findViewById(R.id.error_txt)
        lastMovedTxt = findViewById(R.id.last_moved_txt)
        productCodeField = findViewById(R.id.product_code_input)
        currentLoadCarrierField = findViewById(R.id.load_carrier_input)
        locationField = findViewById(R.id.location_input)
        batchCodeField = findViewById(R.id.batch_code_input)
        serialNumberField = findViewById(R.id.serial_number_input)
        expirationDateField = findViewById(R.id.expiration_date_input)
        expirationDateField.transformIntoDatePicker(applicationContext, Date())

        nextBtn = findViewById(R.id.next_btn)
        locationInfoBtn = findViewById(R.id.location_info_btn)
        loadCarrierInfoBtn = findViewById(R.id.loadcarrier_info_btn)

        backBtn = findViewById(R.id.back_btn)
        backBtn.setOnClickListener { finish() }

        showLocationInputBtn = findViewById(R.id.show_location_input_btn)
        locationLayout = findViewById(R.id.location_layout)
        extraInfoLayout = findViewById(R.id.extra_info_layout)
        extraInfoLayout.visibility = View.GONE

        scanLoadCarrierBarcodeBtn = findViewById(R.id.scan_loadcarrier_barcode_btn)
        scanProductBarcodeBtn = findViewById(R.id.scan_product_barcode_btn)
        scanBatchCodeBarcodeBtn = findViewById(R.id.scan_batch_code_barcode_btn)
        scanSerialNumberBarcodeBtn = findViewById(R.id.scan_serial_number_barcode_btn)
        scanLocationBarcodeBtn = findViewById(R.id.scan_location_barcode_btn)
        // Each camera scan button names the field that should receive the result, then opens the
        // camera scanner. The callback writes the value and dispatches an Enter key-down to the
        // focused view, as a keyboard Enter would.
        scanLoadCarrierBarcodeBtn.setOnClickListener { _ ->
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                currentLoadCarrierField.text = value
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }
            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }
        scanProductBarcodeBtn.setOnClickListener { _ ->
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                productCodeField.text = value
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }
            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }
        scanBatchCodeBarcodeBtn.setOnClickListener { _ ->
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                batchCodeField.text = value
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }
            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }
        scanSerialNumberBarcodeBtn.setOnClickListener { _ ->
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                serialNumberField.text = value
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }
            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }
        scanLocationBarcodeBtn.setOnClickListener { _ ->
            CameraBarCodeScannerActivityCallbackManager.setCallback { value: String ->
                locationField.text = value
                dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            }
            val intent = Intent(this, CameraBarcodeScannerActivity::class.java)
            startActivity(intent)
        }

        extraInfoBtn = findViewById(R.id.extra_info_btn)
        extraInfoBtn.setOnClickListener { _ ->
            extraInfoLayout.visibility = if (extraInfoLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Called before the early returns below, so Http is set up even when onCreate stops at the
        // permission or login check.
        Http.init(this)

        // override location info button onclick listener
        locationInfoBtn.setOnClickListener {
            // The location code is resolved to a primary key, then to the load carrier codes at
            // that location. Choosing a code in the dialog fills the load carrier field.
            if (locationField.text.isNullOrEmpty()) {
                Toast.makeText(this, getString(R.string.error_location_required), Toast.LENGTH_SHORT).show()
            }
            else {
                getLocationPkFromBackend { locationPk ->
                    if (locationPk == null) {
                        Toast.makeText(this, getString(R.string.error_location_does_not_exist), Toast.LENGTH_SHORT).show()
                    }
                    else {
                        // Call to api for the load carrier codes on this location, then show dialog
                        getLoadCarrierCodesOnLocationFromBackend(locationPk) { loadCarrierCodes ->
                            // Show LocationInfoDialog
                            val dialog = LocationInfoDialog(this, locationField.text.toString(), loadCarrierCodes) { loadCarrierCode ->
                                currentLoadCarrierField.text = StringUtils.nullToEmpty(loadCarrierCode)
                            }
                            dialog.show()
                        }
                    }
                }
            }
        }

        // override load carrier info button onclick listener
        loadCarrierInfoBtn.setOnClickListener {
            // The load carrier code is resolved to a primary key and then to its full record,
            // which is also stored for product selection. Choosing a stock item in the dialog
            // fills the product, batch, serial and expiry fields.
            if (currentLoadCarrierField.text.isNullOrEmpty()) {
                Toast.makeText(
                    this,
                    getString(R.string.error_loadcarrier_required),
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                getLoadCarrierPkFromBackend { loadCarrierPk ->
                    if (loadCarrierPk == null) {
                        Toast.makeText(
                            this,
                            getString(R.string.error_loadcarrier_does_not_exist),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        // Call to api for the load carrier details, then show dialog
                        getLoadCarrierFromBackend(loadCarrierPk) { loadCarrier ->
                            this.loadCarrierFromBackend = loadCarrier
                            // Show LoadCarrierInfoDialog
                            val dialog = LoadCarrierInfoDialog(this, loadCarrierFromBackend) { stockItem ->
                                productCodeField.text = StringUtils.nullToEmpty(stockItem.code)
                                batchCodeField.text = StringUtils.nullToEmpty(stockItem.batchCode)
                                serialNumberField.text = StringUtils.nullToEmpty(stockItem.serialNumber)
                                expirationDateField.text = StringUtils.nullToEmpty(stockItem.expirationDate)
                            }
                            dialog.show()
                        }
                    }
                }
            }
        }

        // handle keyboard input
        currentLoadCarrierField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_NEXT) {
                fetchLoadCarrier()
            }
            // Returning true consumes every editor action, including ones that do not trigger a
            // fetch.
            true
        }

        showLocationInputBtn.setOnClickListener {
            locationLayout.visibility = if (locationLayout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // Without camera permission, the rest of the setup (login check, scanner, next button,
        // launchers) is skipped. onRequestPermissionsResult then either restarts or closes the
        // activity.
        if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            this.requestPermissions(arrayOf(Manifest.permission.CAMERA), MY_CAMERA_REQUEST_CODE)
            return
        }

        // ensure the user is logged in
        val savedToken = sharedPref.getString(getString(R.string.saved_token_key), null)
        // With no stored token, the login deep link is opened and this screen closes.
        if (savedToken.isNullOrEmpty()) {
            val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse("belratro://login"))
            startActivity(myIntent)
            finish()
            return
        }

        // update last moved text
        setLastMovedText()

        Http.init(this)

        // initialize the barcode scanner
        try {
            scanner = Scanner(this)
            registerScanner()
        }
        catch (e: Exception) { // Scanner can't be initialized
            // Used when the Scanner constructor or its first registration throws, so that the
            // `scanner` field is always initialized after this point.
            scanner = DummyScanner()
        }
        registerScanner()

        // override the next button onclick listener
        nextBtn.setOnClickListener {
            // clear any previous errors
            clearError()
            // The stored last-moved text is cleared before launching, so the label stays empty
            // until a new value is stored.
            with(sharedPref.edit()) {
                putString(getString(R.string.last_moved_key), "")
                apply()
            }
            setLastMovedText()
            launchTranslocationActivity()
        }

        // Opened by launchProductSelectionActivity, which unregistered the scanner. On OK, the
        // fields are filled from the returned stock item; when the whole load carrier was chosen
        // there is no item, and the current fields are left as they are. On cancel, the scanner is
        // registered again.
        detailActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                // we've returned from SelectDetailActivity
                val stockItem = result.data?.extras?.getParcelable<StockItem>(getString(R.string.stock_item_result))
                if (stockItem != null) {
                    productCodeField.text = StringUtils.nullToEmpty(stockItem.code)
                    batchCodeField.text = StringUtils.nullToEmpty(stockItem.batchCode)
                    serialNumberField.text = StringUtils.nullToEmpty(stockItem.serialNumber)
                    expirationDateField.text = StringUtils.nullToEmpty(stockItem.expirationDate)
                }
                launchTranslocationActivity()
            }
            else {
                registerScanner()
            }
        }

        // The scanner is registered again after any return, and the inputs are cleared only after
        // a successful translocation.
        translocateActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            registerScanner()
            if (result.resultCode == RESULT_OK) {
                clearInputs()
            }
        }
    }

    /**
     * The superclass only reacts to code 200, so no capture starts here. A grant finishes and
     * relaunches with the same intent so onCreate runs the full setup; a denial closes the screen.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            MY_CAMERA_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "camera permission granted", Toast.LENGTH_LONG).show()
                    finish()
                    startActivity(getIntent())
                } else {
                    Toast.makeText(this, "camera permission denied", Toast.LENGTH_LONG).show()
                    finish()
                }
            }
        }
    }

    private fun setLastMovedText() {
        lastMovedTxt.text = sharedPref.getString(getString(R.string.last_moved_key), "")
    }

    /**
     * The scanner is uninitialized when onCreate returned early, hence the check.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::scanner.isInitialized) {
            scanner.unregister()
        }
    }

    /**
     * Refreshing on resume shows any last-moved value stored while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        setLastMovedText()
    }

    // Register the scanner. A scanned barcode is a load carrier, or a product code once a load carrier is set
    private fun registerScanner() {
        // Example: with the load carrier field empty, the first scan fills it and looks it up.
        // With product-selection mode off, a second scan becomes the product code and starts the
        // translocation. With the mode on, every scan replaces the load carrier.
        scanner.register { barcodeValue ->
            // If not in product selection mode and load carrier already assigned, a scanned barcode is always the product code
            if (currentLoadCarrierField.text!!.isNotEmpty() && !sharedPref.getBoolean(getString(R.string.dont_scan_product_inbound_key), false)) {
                productCodeField.text = barcodeValue
                launchTranslocationActivity()
            }
            else {
                currentLoadCarrierField.text = barcodeValue
                fetchLoadCarrier()
            }
        }
    }

    /**
     * Looks up the load carrier by the field's code and stores the record. The product selection
     * screen opens only when product-selection mode is on; otherwise the record is just kept for
     * later.
     */
    private fun fetchLoadCarrier() {
        getLoadCarrierPkFromBackend { loadCarrierPk ->
            if (loadCarrierPk == null) {
                Toast.makeText(
                    this,
                    getString(R.string.error_loadcarrier_does_not_exist), Toast.LENGTH_SHORT
                ).show()
            } else {
                getLoadCarrierFromBackend(loadCarrierPk) { loadCarrier ->
                    this.loadCarrierFromBackend = loadCarrier

                    // If we're in product selection mode, open it
                    if (sharedPref.getBoolean(
                            getString(R.string.dont_scan_product_inbound_key),
                            false
                        )
                    ) {
                        launchProductSelectionActivity()
                    }
                }
            }
        }
    }

    private fun clearInputs() {
        currentLoadCarrierField.text = ""
        productCodeField.text = ""
        batchCodeField.text = ""
        serialNumberField.text = ""
        expirationDateField.text = ""
        // Focus returns to the load carrier field so the next entry starts there.
        currentLoadCarrierField.requestFocus()
    }

    /**
     * Picks the kind of move from the fields: a load carrier plus product gives a full mutation, a
     * load carrier alone moves only the carrier, and anything else (including a product without a
     * carrier) shows an error.
     */
    private fun launchTranslocationActivity() {
        scanner.unregister()
        val stockMutation: StockMutation
        if (currentLoadCarrierField.text!!.isNotEmpty() && productCodeField.text!!.isNotEmpty()) {
            // Add fields to the stockMutation object
            stockMutation = StockMutation(
                currentLoadCarrierField.text.toString(),
                productCodeField.text.toString(),
                batchCodeField.text.toString(),
                serialNumberField.text.toString(),
                StringUtils.emptyToNull(expirationDateField.text.toString())
            )

            val myIntent = Intent(this, TranslocateActivity::class.java)
            myIntent.putExtra(getString(R.string.stock_mutation_key), stockMutation)
            translocateActivityLauncher.launch(myIntent)
        }
        else if (currentLoadCarrierField.text!!.isNotEmpty()) {
            // Move only the load carrier
            stockMutation = StockMutation(currentLoadCarrierField.text.toString(), "", "", "", "")

            val myIntent = Intent(this, TranslocateActivity::class.java)
            myIntent.putExtra(getString(R.string.stock_mutation_key), stockMutation)
            translocateActivityLauncher.launch(myIntent)
        }
        else {
            // Show error
            showError(R.string.error_product_loadcarrier_required)
        }
    }

    /**
     * The resource text is used as a format string, and objectType, "Server" by default, fills its
     * placeholder.
     */
    private fun showError(resourceId: Int, objectType: String = "Server") {
        errorTxt.visibility = View.VISIBLE
        errorTxt.text = String.format(getString(resourceId), objectType)
    }

    private fun clearError() {
        errorTxt.visibility = View.GONE
        errorTxt.text = ""
    }

    /**
     * Queries load carriers by the URL-encoded code and passes the id on. With no results it
     * passes null; with several, the loop keeps the last id.
     */
    private fun getLoadCarrierPkFromBackend(onSuccess: (String?) -> Unit) {
        clearError()
        val currentLoadCarrier = currentLoadCarrierField.text.toString()
        val savedRootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val url = "$savedRootUrl/api/v1/inventory/loadcarrier/?code=${Uri.encode(currentLoadCarrier)}"

        Http.makeApiGETRequest(this, url,
            { response: JSONObject ->
                val res: JSONArray = response.optJSONArray("results")
                var n = res.length()
                var loadCarrierPk: String? = null
                if (n > 0) {
                    for (i in 0 until n) {
                        loadCarrierPk = res.getJSONObject(i).optString("id")
                    }
                }
                onSuccess(loadCarrierPk)
            },
            { err: VolleyError ->
                this.showError(Http.getErrorMsg(err))
            })
    }

    internal fun getLoadCarrierFromBackend(loadCarrierPk: String, onSuccess: (LoadCarrier) -> Unit) {
        clearError()
        val savedRootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        // Fetches the load carrier's detail record by primary key and parses it with
        // LoadCarrier.fromJson before passing it on.
        val url = "$savedRootUrl/api/v1/inventory/loadcarrier/${loadCarrierPk}/"

        Http.makeApiGETRequest(this, url,
            { response: JSONObject ->
                onSuccess(LoadCarrier.fromJson(response))
            },
            { err: VolleyError ->
                this.showError(Http.getErrorMsg(err))
            })
    }

    /**
     * Same lookup pattern as for load carriers, but against warehouse locations: null when nothing
     * matches, and the last id when several match.
     */
    private fun getLocationPkFromBackend(onSuccess: (locationPk: String?) -> Unit) {
        clearError()
        val locationCode = locationField.text.toString()
        val savedRootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val url = "$savedRootUrl/api/v1/warehousing/warehouselocation/?code=${Uri.encode(locationCode)}"

        Http.makeApiGETRequest(this, url,
            { response: JSONObject ->
                val res: JSONArray = response.optJSONArray("results")
                var n = res.length()
                var locationPk: String? = null
                if (n > 0) {
                    for (i in 0 until n) {
                        locationPk = res.getJSONObject(i).optString("id")
                    }
                }
                onSuccess(locationPk)
            },
            { err: VolleyError ->
                this.showError(Http.getErrorMsg(err))
            })
    }

    /**
     * Collects the codes of the load carriers on the given location. The request is limited to
     * 200, so at most 200 codes come back, and an empty result gives an empty list.
     */
    internal fun getLoadCarrierCodesOnLocationFromBackend(locationPk: String, onSuccess: (loadCarrierCodes: List<String>) -> Unit) {
        clearError()
        val savedRootUrl = sharedPref.getString(getString(R.string.saved_root_url_key), null)
        val url = "$savedRootUrl/api/v1/inventory/loadcarrier/?on_locations=$locationPk&limit=200"

        Http.makeApiGETRequest(this, url,
            { response: JSONObject ->
                val loadCarrierCodes = mutableListOf<String>()
                val res: JSONArray = response.getJSONArray("results")
                val n = res.length()
                if (n > 0) {
                    for (i in 0 until n) {
                        loadCarrierCodes.add(res.optJSONObject(i).optString("code"))
                    }
                }
                onSuccess(loadCarrierCodes)
            },
            { err: VolleyError ->
                this.showError(Http.getErrorMsg(err))
            })
    }

    /**
     * The scanner is unregistered so scans do not reach this screen while selection is open. The
     * stored load carrier's available stock becomes the list to choose from.
     */
    internal fun launchProductSelectionActivity() {
        // Unregister scanner from the main activity
        scanner.unregister()
        // Start the select detail activity.
        val intent = Intent(this, SelectDetailActivity::class.java)
        intent.putExtra(getString(R.string.stock_items_key), loadCarrierFromBackend.available_stock)
        detailActivityLauncher.launch(intent)
    }
}
