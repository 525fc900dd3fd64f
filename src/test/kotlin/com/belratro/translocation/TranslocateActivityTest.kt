/*
 * Tests the move screen in its two modes: a whole load carrier to a new location, or a quantity of
 * one product to another load carrier. Input checks show their error at once, while backend
 * refusals, connection failures and successes are awaited. A successful move toasts, sets
 * RESULT_OK and finishes, and the backend state is checked afterwards.
 */
package com.belratro.translocation

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.belratro.backend.WarehouseBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class TranslocateActivityTest : AppTest() {
    /** The move screen as MainActivity opens it: the whole LC1, or its product P100. */
    private fun moveScreen(product: Boolean): TranslocateActivity {
        val main = launch()
        main.field(R.id.load_carrier_input).text = "LC1"
        if (product) {
            main.field(R.id.product_code_input).text = "P100"
            main.field(R.id.batch_code_input).text = "B1"
            main.field(R.id.expiration_date_input).text = "2027-06-30"
        }
        main.click(R.id.next_btn)
        return startedActivity()
    }

    private fun TranslocateActivity.error() = findViewById<TextView>(R.id.error_txt).text.toString()

    @Test
    fun wholeLoadCarrierMovesToTheNewLocation() {
        val screen = moveScreen(product = false)
        // In whole-carrier mode the new load carrier section is hidden.
        assertEquals(View.GONE, screen.findViewById<View>(R.id.loadcarrier_layout).visibility)
        screen.click(R.id.translocate_btn)
        assertEquals(str(R.string.error_new_location_required), screen.error())

        screen.field(R.id.new_location).text = "NOPE"
        screen.click(R.id.translocate_btn)
        // The backend's own message is shown as it is sent.
        waitFor("backend error") { screen.error() == "Location NOPE does not exist" }
        screen.field(R.id.new_location).text = "50%"
        screen.click(R.id.translocate_btn)
        // A % in the message must come through as plain text.
        waitFor("backend error with a %") { screen.error() == "Location 50% does not exist" }

        screen.click(R.id.scan_new_location_btn)
        screen.field(R.id.new_location).requestFocus()
        // With focus on the new location field, the scanned code is followed by Enter, which
        // starts the move with no button press.
        cameraScan("B-02-01")
        waitFor("the move") { screen.isFinishing }
        assertEquals(str(R.string.translocation_processed), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(listOf("B-02-01"), backend.carrier("LC1")!!.locations.map { it.code })
    }

    @Test
    fun failedOrRefusedRequestsShowHttpsMessage() {
        val screen = moveScreen(product = false)
        // A wrong saved token goes with the next request, and the refusal is shown as the
        // unauthorized message.
        screen.getSharedPreferences(str(R.string.preference_file_key), 0).edit()
            .putString(str(R.string.saved_token_key), "wrong").commit()
        screen.field(R.id.new_location).text = "B-02-01"
        screen.click(R.id.translocate_btn)
        waitFor("refused") { screen.error() == str(com.belratro.core.R.string.error_unauthorized, "Server") }

        backend.stop()
        screen.click(R.id.translocate_btn)
        // Once the backend is stopped the request fails to connect. In both cases the screen stays
        // open.
        waitFor("unreachable") { screen.error() == str(com.belratro.core.R.string.error_no_connection, "Server") }
        assertFalse(screen.isFinishing)
    }

    @Test
    fun productQuantityMovesToTheNewLoadCarrier() {
        val screen = moveScreen(product = true)
        screen.click(R.id.translocate_btn)
        // Product mode needs a new load carrier and a quantity before any request is sent.
        assertEquals(str(R.string.error_loadcarrier_quantity_required), screen.error())

        screen.field(R.id.load_carrier).text = "LC2"
        screen.click(R.id.decrement_quantity_btn)
        // One decrement from the starting value gives -1, and a negative quantity is refused with
        // the same error.
        assertEquals("-1", screen.field(R.id.quantity).text)
        screen.click(R.id.translocate_btn)
        assertEquals(str(R.string.error_loadcarrier_quantity_required), screen.error())

        screen.field(R.id.quantity).text = "abc"
        screen.click(R.id.increment_quantity_btn)
        screen.click(R.id.increment_quantity_btn)
        screen.click(R.id.increment_quantity_btn)
        screen.click(R.id.decrement_quantity_btn)
        // Text that is not a number counts as 0 for the buttons: 0 + 3 - 1 = 2.
        assertEquals("2", screen.field(R.id.quantity).text)
        screen.click(R.id.translocate_btn)
        // A second press while the first move is pending sends nothing.
        screen.click(R.id.translocate_btn)
        waitFor("the move") { screen.isFinishing }
        // LC1 had 12 of the lot, so 10 and 2 show that exactly one move of 2 went through.
        assertEquals(10.0, backend.carrier("LC1")!!.stock[lot])
        assertEquals(2.0, backend.carrier("LC2")!!.stock[lot])
    }

    @Test
    fun productMoveBeyondTheStockShowsTheBackendError() {
        val screen = moveScreen(product = true)
        screen.field(R.id.load_carrier).text = "LC2"
        screen.field(R.id.quantity).text = "13"
        screen.click(R.id.translocate_btn)
        // 13 is more than the 12 on LC1, so the backend refuses and the stock is unchanged.
        waitFor("backend error") { screen.error() == "Not enough stock" }
        assertEquals(12.0, backend.carrier("LC1")!!.stock[lot])
    }

    @Test
    fun generatedLoadCarrierFillsTheNewLoadCarrierField() {
        val screen = moveScreen(product = true)
        screen.click(R.id.generate_lc_btn)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.generate_btn).performClick()
        // With no location the dialog refuses at once; an unknown location is refused after the
        // backend answers.
        assertEquals(str(R.string.error_location_required), ShadowToast.getTextOfLatestToast())
        dialog.findViewById<View>(R.id.scan_location_barcode_btn).performClick()
        cameraScan("NOPE")
        dialog.findViewById<View>(R.id.generate_btn).performClick()
        waitForToast(str(R.string.error_location_does_not_exist))

        dialog.findViewById<View>(R.id.scan_location_barcode_btn).performClick()
        cameraScan("C-03-01")
        dialog.findViewById<View>(R.id.generate_btn).performClick()
        // The generated code is filled in asynchronously. The dialog then closes, and the backend
        // has the new carrier at C-03-01.
        waitFor("generated code") { screen.field(R.id.load_carrier).text.isNotEmpty() }
        assertFalse(dialog.isShowing)
        val code = screen.field(R.id.load_carrier).text
        assertEquals(listOf("C-03-01"), backend.carrier(code)!!.locations.map { it.code })
    }

    @Test
    fun loadCarrierInfoLooksUpFirstThenShowsTheDialog() {
        val screen = moveScreen(product = true)
        screen.typeEnter(R.id.load_carrier, "NOPE")
        // Enter on an unknown code gives the load-carrier-required toast after the lookup.
        waitForToast(str(R.string.error_product_loadcarrier_required))

        screen.field(R.id.load_carrier).text = "LC2"
        screen.click(R.id.loadcarrier_info_btn)
        // LC2 was typed without a lookup, so the first press only toasts. The wait keeps pressing
        // until a press opens the dialog.
        assertEquals(str(R.string.no_loadcarrier), ShadowToast.getTextOfLatestToast())
        waitFor("dialog") {
            screen.click(R.id.loadcarrier_info_btn)
            ShadowDialog.getLatestDialog()?.isShowing == true
        }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("LC2", dialog.findViewById<TextView>(R.id.code).text.toString())
        // The product row combines the code and quantity of the LC2 stock added in AppTest.
        assertEquals("P300 (5.0)", dialog.findViewById<ListView>(R.id.products).adapter.getItem(0))
        assertEquals("B-02-01", dialog.findViewById<ListView>(R.id.locations).adapter.getItem(0))
        dialog.findViewById<View>(R.id.close_btn).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun hardwareScansFillTheNewLoadCarrierOrLocation() {
        val product = moveScreen(product = true)
        hardwareScan("LC2")
        assertEquals("LC2", product.field(R.id.load_carrier).text)
        // The scan looked LC2 up, so the info button opens the dialog at once.
        waitFor("dialog") {
            product.click(R.id.loadcarrier_info_btn)
            ShadowDialog.getLatestDialog()?.isShowing == true
        }

        val whole = moveScreen(product = false)
        // On the whole-carrier screen, the same kind of scan fills the new location instead.
        hardwareScan("B-02-01")
        assertEquals("B-02-01", whole.field(R.id.new_location).text)
    }
}
