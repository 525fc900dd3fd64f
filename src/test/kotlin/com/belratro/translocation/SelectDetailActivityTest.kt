/*
 * Tests the product selection screen as MainActivity opens it for LC1: one stock card, a
 * whole-load-carrier card and a Done button that stays disabled until exactly one choice is made.
 * Results are replayed into the MainActivity that requested them, which then opens the move screen
 * with or without a product.
 */
package com.belratro.translocation

import android.app.Activity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.belratro.translocation.models.StockItem
import com.belratro.translocation.models.StockMutation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

class SelectDetailActivityTest : AppTest() {
    /**
     * Set by selection(), so tests can feed the selection result back into the screen that asked
     * for it.
     */
    private lateinit var main: MainActivity

    /** The product selection MainActivity opens for LC1 in product-selection mode. */
    private fun selection(): Pair<android.content.Intent, SelectDetailActivity> {
        main = launch(productSelection = true)
        main.typeEnter(R.id.load_carrier_input, "LC1")
        waitFor("product selection") { shadowOf(app).peekNextStartedActivity() != null }
        // Peeking leaves the intent queued for startedActivity and keeps a copy, used to replay
        // the result and to rebuild the screen.
        val intent = shadowOf(app).peekNextStartedActivity()
        return intent to startedActivity()
    }

    /**
     * The first child of the fragment container is the single stock card here, P100.
     */
    private fun SelectDetailActivity.stockCard(): View =
        findViewById<ViewGroup>(R.id.fragment_container).getChildAt(0).findViewById(R.id.linear_layout)

    private fun SelectDetailActivity.cardChecked() =
        findViewById<View>(R.id.move_complete_load_carrier_card).findViewById<ImageView>(R.id.check_icon).visibility == View.VISIBLE

    @Test
    fun pickedStockItemFillsTheFieldsAndOpensTheMove() {
        val (request, select) = selection()
        val done = select.findViewById<View>(R.id.done_btn)
        assertFalse(done.isEnabled)
        select.stockCard().performClick()
        assertTrue(done.isEnabled)
        select.click(R.id.move_complete_load_carrier_card)
        assertTrue(select.cardChecked())
        // Selecting the stock card again clears the whole-carrier card, so the two choices exclude
        // each other.
        select.stockCard().performClick()
        assertFalse(select.cardChecked())
        select.click(R.id.done_btn)

        assertEquals(Activity.RESULT_OK, shadowOf(select).resultCode)
        shadowOf(main).receiveResult(request, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The picked P100 item fills the product and batch fields, and the move opens with it.
        assertEquals("P100" to "B1", main.field(R.id.product_code_input).text to main.field(R.id.batch_code_input).text)
        val mutation = shadowOf(app).nextStartedActivity.getParcelableExtra<StockMutation>(str(R.string.stock_mutation_key))!!
        assertEquals("LC1" to "P100", mutation.loadCarrier to mutation.productCode)
    }

    @Test
    fun selectionsAreExclusiveAndTheCardReturnsNoItem() {
        val (request, select) = selection()
        val done = select.findViewById<View>(R.id.done_btn)
        // A second click on the same selection clears it, for the stock card and the whole-carrier
        // card alike.
        select.stockCard().performClick()
        select.stockCard().performClick()
        assertFalse(done.isEnabled)
        select.click(R.id.move_complete_load_carrier_card)
        select.click(R.id.move_complete_load_carrier_card)
        assertFalse(done.isEnabled)
        select.click(R.id.move_complete_load_carrier_card)
        select.click(R.id.done_btn)

        // Choosing the whole carrier returns no stock item, so the move opens with an empty
        // product code.
        assertNull(shadowOf(select).resultIntent.getParcelableExtra<StockItem>(str(R.string.stock_item_result)))
        shadowOf(main).receiveResult(request, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        val mutation = shadowOf(app).nextStartedActivity.getParcelableExtra<StockMutation>(str(R.string.stock_mutation_key))!!
        assertEquals("", mutation.productCode)
    }

    @Test
    fun recreatedSelectionKeepsOneCardAnItemAndStillSelects() {
        val (request, first) = selection()
        // Builds a second screen from the same intent and recreates it. Its card count must match
        // the first screen's, so recreation adds no cards.
        val select = Robolectric.buildActivity(SelectDetailActivity::class.java, request).setup().recreate().get()
        val cards = { activity: SelectDetailActivity -> activity.findViewById<ViewGroup>(R.id.fragment_container).childCount }
        assertEquals(cards(first), cards(select))
        select.stockCard().performClick()
        select.click(R.id.done_btn)
        assertEquals("P100", shadowOf(select).resultIntent.getParcelableExtra<StockItem>(str(R.string.stock_item_result))!!.code)
    }

    @Test
    fun backAndUpCancel() {
        val back = selection().second
        back.click(R.id.back_btn)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).resultCode)
        assertTrue(back.isFinishing)
        val up = selection().second
        // The toolbar's up arrow arrives as the android.R.id.home menu item and cancels just like
        // the back button.
        up.onOptionsItemSelected(RoboMenuItem(android.R.id.home) as MenuItem)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(up).resultCode)
        assertTrue(up.isFinishing)
    }
}
