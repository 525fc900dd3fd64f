/*
 * Exercises MainActivity end to end against the test backend: launch settings, the missing-token
 * and camera-permission paths, load carrier and location lookups, hardware and camera scans, the
 * info dialogs, and handing a stock mutation to TranslocateActivity and taking its result back.
 * Lookups run asynchronously, so backend errors are awaited with waitFor, while checks made on the
 * device are asserted at once. Results from started activities are replayed by hand with
 * receiveResult, using the intent peeked before the child was built.
 */
package com.belratro.translocation

import android.Manifest
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.belratro.backend.LauncherApp
import com.belratro.backend.WarehouseBackend
import com.belratro.translocation.models.StockItem
import com.belratro.translocation.models.StockMutation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MainActivityTest : AppTest() {
    @Test
    fun startStoresTheLaunchSettingsAndShowsTheVersion() {
        // Launching stores the backend URL, the WH1 warehouse and the product-selection flag in
        // the app's shared preferences.
        val main = launch(productSelection = true)
        assertEquals("Translocation v2.0.9", main.findViewById<TextView>(R.id.app_name_txt).text.toString())
        val prefs = app.getSharedPreferences(str(R.string.preference_file_key), Context.MODE_PRIVATE)
        assertEquals(backend.url, prefs.getString(str(R.string.saved_root_url_key), null))
        assertEquals("WH1", prefs.getString(str(R.string.default_warehouse_key), null))
        assertTrue(prefs.getBoolean(str(R.string.dont_scan_product_inbound_key), false))
    }

    @Test
    fun withoutTokenBothScreensOpenTheLoginAndFinish() {
        // With no saved token, both MainActivity and TranslocateActivity start the login deep link
        // and finish instead of showing their screens.
        val main = LauncherApp.launch(backend, token = null).get()
        assertEquals("belratro://login", shadowOf(app).nextStartedActivity.data.toString())
        assertTrue(main.isFinishing)
        val intent = Intent(app, TranslocateActivity::class.java)
            .putExtra(str(R.string.stock_mutation_key), StockMutation("LC1", "", "", "", ""))
        val translocate = Robolectric.buildActivity(TranslocateActivity::class.java, intent).setup().get()
        assertEquals("belratro://login", shadowOf(app).nextStartedActivity.data.toString())
        assertTrue(translocate.isFinishing)
    }

    @Test
    fun cameraPermissionIsAskedForThenRestartsOrFinishes() {
        // grantCamera = false leaves the camera permission missing at start, so the screen
        // requests it.
        val main = LauncherApp.launch(backend, grantCamera = false).get()
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).lastRequestedPermission.requestedPermissions[0])
        main.onRequestPermissionsResult(MY_CAMERA_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("camera permission granted", ShadowToast.getTextOfLatestToast())
        assertTrue(main.isFinishing)
        // A grant finishes this instance and starts a new MainActivity; a denial only finishes.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)

        val denied = LauncherApp.launch(backend, grantCamera = false).get()
        denied.onRequestPermissionsResult(MY_CAMERA_REQUEST_CODE, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("camera permission denied", ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)

        // An interrupted request comes back with no results, as a denial.
        val interrupted = LauncherApp.launch(backend, grantCamera = false).get()
        interrupted.onRequestPermissionsResult(MY_CAMERA_REQUEST_CODE, arrayOf(), intArrayOf())
        assertTrue(interrupted.isFinishing)
    }

    @Test
    fun typedLoadCarrierIsLookedUpAndItsStockOffered() {
        val main = launch(productSelection = true)
        // An unknown code ends in a toast once the backend has answered.
        main.typeEnter(R.id.load_carrier_input, "NOPE")
        waitForToast(str(R.string.error_loadcarrier_does_not_exist))

        main.typeEnter(R.id.load_carrier_input, "LC1")
        // The wait peeks without consuming, so the next line still gets the intent. The intent
        // carries LC1's stock items, which here are only P100.
        waitFor("product selection") { shadowOf(app).peekNextStartedActivity() != null }
        val select = shadowOf(app).nextStartedActivity
        assertEquals(SelectDetailActivity::class.java.name, select.component?.className)
        val items = select.getParcelableArrayListExtra<StockItem>(str(R.string.stock_items_key))!!
        assertEquals(listOf("P100"), items.map { it.code })
    }

    @Test
    fun hardwareScansFillLoadCarrierThenProductAndOpenTheMove() {
        val main = launch()
        // The first scan fills the empty load carrier field and the second fills the product
        // field. After the product scan, the move screen opens at once with both codes, with no
        // Next click.
        hardwareScan("LC1")
        assertEquals("LC1", main.field(R.id.load_carrier_input).text)
        hardwareScan("P100")
        assertEquals("P100", main.field(R.id.product_code_input).text)
        val mutation = shadowOf(app).nextStartedActivity
            .getParcelableExtra<StockMutation>(str(R.string.stock_mutation_key))!!
        assertEquals("LC1" to "P100", mutation.loadCarrier to mutation.productCode)
    }

    @Test
    fun cameraScanButtonsFillTheirFields() {
        val main = launch()
        main.click(R.id.extra_info_btn)
        main.click(R.id.show_location_input_btn)
        // The user has tapped the load carrier field, so the Enter after a scan goes there.
        main.field(R.id.load_carrier_input).requestFocus()
        // Each button opens the camera scanner, which cameraScan answers with a code built from
        // the button id, so every field gets a different value.
        for ((button, field) in listOf(
            R.id.scan_product_barcode_btn to R.id.product_code_input,
            R.id.scan_batch_code_barcode_btn to R.id.batch_code_input,
            R.id.scan_serial_number_barcode_btn to R.id.serial_number_input,
            R.id.scan_location_barcode_btn to R.id.location_input,
            R.id.scan_loadcarrier_barcode_btn to R.id.load_carrier_input
        )) {
            main.click(button)
            cameraScan("CODE$button")
            assertEquals("CODE$button", main.field(field).text)
        }
        // The Enter that follows the load carrier scan looks the code up.
        waitForToast(str(R.string.error_loadcarrier_does_not_exist))
    }

    @Test
    fun locationInfoListsItsLoadCarriers() {
        val main = launch()
        // An empty location field fails on the device at once, so the toast is read without
        // waiting. The unknown code needs the backend, so its toast is awaited.
        main.click(R.id.location_info_btn)
        assertEquals(str(R.string.error_location_required), ShadowToast.getTextOfLatestToast())
        main.field(R.id.location_input).text = "NOPE"
        main.click(R.id.location_info_btn)
        waitForToast(str(R.string.error_location_does_not_exist))

        main.field(R.id.location_input).text = "C-03-01"
        main.click(R.id.location_info_btn)
        // C-03-01 has no load carriers, so the dialog shows its empty-list text.
        waitFor("empty dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val empty = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.no_loadcarriers_found_txt).visibility)
        empty.findViewById<View>(R.id.close_btn).performClick()

        main.field(R.id.location_input).text = "A-01-01"
        main.click(R.id.location_info_btn)
        // The empty dialog stays the latest one until the new dialog is shown, so the wait
        // compares against it.
        waitFor("dialog") { ShadowDialog.getLatestDialog() != empty }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Location A-01-01", dialog.findViewById<TextView>(R.id.code).text.toString())
        val list = dialog.findViewById<ListView>(R.id.loadcarriers)
        // Clicking LC1's row copies it into the load carrier field and closes the dialog.
        list.adapter.getView(0, null, list).performClick()
        assertEquals("LC1", main.field(R.id.load_carrier_input).text)
        assertTrue(!dialog.isShowing)
    }

    @Test
    fun loadCarrierInfoShowsStockAndFillsThePickedItem() {
        backend.addStock("LC1", WarehouseBackend.Lot("P200", null, null, null), 1.0, name = null)
        val main = launch()
        main.click(R.id.loadcarrier_info_btn)
        // With an empty field the check fails before any request, so the toast is already there.
        assertEquals(str(R.string.error_loadcarrier_required), ShadowToast.getTextOfLatestToast())
        main.field(R.id.load_carrier_input).text = "NOPE"
        main.click(R.id.loadcarrier_info_btn)
        waitForToast(str(R.string.error_loadcarrier_does_not_exist))

        main.field(R.id.load_carrier_input).text = "LC1"
        main.click(R.id.loadcarrier_info_btn)
        waitFor("dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Load carrier LC1", dialog.findViewById<TextView>(R.id.code).text.toString())
        assertEquals("A-01-01", dialog.findViewById<ListView>(R.id.locations).adapter.getItem(0))
        // P200 has no translation, so it is left out.
        val products = dialog.findViewById<ListView>(R.id.products)
        assertEquals(1, products.adapter.count)
        products.adapter.getView(0, null, products).performClick()
        // Picking the P100 row fills product, batch and expiry from the sample stock. With no
        // serial number, that field is set to an empty string.
        assertEquals(listOf("P100", "B1", "", "2027-06-30"), listOf(R.id.product_code_input, R.id.batch_code_input,
            R.id.serial_number_input, R.id.expiration_date_input).map { main.field(it).text })
    }

    @Test
    fun nextMovesTheLoadCarrierAndShowsTheLastMove() {
        val controller = LauncherApp.launch(backend)
        val main = controller.get()
        main.click(R.id.next_btn)
        assertEquals(str(R.string.error_product_loadcarrier_required), main.findViewById<TextView>(R.id.error_txt).text.toString())

        main.field(R.id.load_carrier_input).text = "LC1"
        // Only a load carrier is given, so the move covers the whole carrier and the product code
        // passed on is empty.
        main.click(R.id.next_btn)
        // The main screen is paused, and the request is peeked before startedActivity consumes it,
        // so the child's result can be replayed into MainActivity afterwards.
        controller.pause()
        val requestIntent = shadowOf(app).peekNextStartedActivity()
        val translocate = startedActivity<TranslocateActivity>()
        assertEquals("", translocate.stockMutation.productCode)
        // Enter on the new location starts the move; the move screen finishes once the backend
        // accepts it.
        translocate.typeEnter(R.id.new_location, "B-02-01")
        waitFor("the move") { translocate.isFinishing }
        shadowOf(main).receiveResult(requestIntent, shadowOf(translocate).resultCode, shadowOf(translocate).resultIntent)
        controller.resume()
        // On success the load carrier field is cleared, and the last move is summarised from the
        // carrier and the new location.
        assertEquals("", main.field(R.id.load_carrier_input).text)
        assertEquals(str(R.string.last_moved_success, "Load carrier LC1", "Location B-02-01"),
            main.findViewById<TextView>(R.id.last_moved_txt).text.toString())
    }

    @Test
    fun togglesShowAndHideAndBackFinishes() {
        val main = launch()
        val extra = main.findViewById<View>(R.id.extra_info_layout)
        val location = main.findViewById<View>(R.id.location_layout)
        // Both sections start hidden, and each button toggles its own section.
        assertEquals(View.GONE to View.GONE, extra.visibility to location.visibility)
        main.click(R.id.extra_info_btn)
        main.click(R.id.show_location_input_btn)
        assertEquals(View.VISIBLE to View.VISIBLE, extra.visibility to location.visibility)
        main.click(R.id.extra_info_btn)
        main.click(R.id.show_location_input_btn)
        assertEquals(View.GONE to View.GONE, extra.visibility to location.visibility)
        main.click(R.id.back_btn)
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiryFieldPicksADate() {
        val main = launch()
        main.click(R.id.expiration_date_input)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // DatePicker months count from zero, so month 0 with day 15 becomes 2027-01-15 in the
        // field.
        picker.updateDate(2027, 0, 15)
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        // Idling lets anything the positive button posted run before the field is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("2027-01-15", main.field(R.id.expiration_date_input).text)
    }
}
