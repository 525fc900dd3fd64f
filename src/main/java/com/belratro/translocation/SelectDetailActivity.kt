/*
 * Lets the user pick one stock item, or the whole load carrier, and returns the choice. Each stock
 * item from the intent gets its own SelectFragment, kept in a list in item order. The activity
 * holds at most one selected fragment, and the move-complete-load-carrier card is a separate
 * option that excludes them. The done button is enabled only while a fragment or the card is
 * selected. Done returns RESULT_OK with the selected stock item, or with no item when the card was
 * chosen; back returns RESULT_CANCELED.
 */
package com.belratro.translocation

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.belratro.translocation.models.StockItem
import com.google.android.material.card.MaterialCardView
import androidx.appcompat.app.AppCompatActivity

class SelectDetailActivity : AppCompatActivity() {
    private val fragments = ArrayList<SelectFragment>()
    /**
     * Null when nothing is selected, and also when the whole-load-carrier card is selected.
     */
    private var selectedFragment: SelectFragment? = null

    private lateinit var backBtn: Button
    private lateinit var doneBtn: Button
    private lateinit var moveCompleteLoadCarrierCard: MaterialCardView
    /**
     * Kept in step with the card's check icon and stroke color, which show the same state.
     */
    private var moveCompleteLoadCarrierCardIsSelected = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_detail)
        findViewById<TextView>(R.id.header_title).text = getString(R.string.product_selection_header)

        window.statusBarColor = resources.getColor(R.color.white)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        // Both assertions throw unless the launching intent carries the stock item list under this
        // key.
        val stockItems: ArrayList<StockItem> = intent.extras!!.getParcelableArrayList(
            getString(R.string.stock_items_key))!!

        backBtn = findViewById(R.id.back_btn)
        doneBtn = findViewById(R.id.done_btn)
        doneBtn.setOnClickListener {reportDone()}
        backBtn.setOnClickListener { back() }
        doneBtn.isEnabled = false

        moveCompleteLoadCarrierCard = findViewById(R.id.move_complete_load_carrier_card)
        // Selecting the card clears every fragment selection; deselecting it leaves nothing
        // selected and disables done.
        moveCompleteLoadCarrierCard.setOnClickListener {
            if(moveCompleteLoadCarrierCardIsSelected) {
                moveCompleteLoadCarrierCard.findViewById<ImageView>(R.id.check_icon).visibility = View.GONE
                moveCompleteLoadCarrierCard.strokeColor = getColor(R.color.dark_blue_trans)
                doneBtn.isEnabled = false
            } else {
                moveCompleteLoadCarrierCard.findViewById<ImageView>(R.id.check_icon).visibility = View.VISIBLE
                moveCompleteLoadCarrierCard.strokeColor = getColor(R.color.green)
                doneBtn.isEnabled = true
                selectedFragment = null
                for(fragment in fragments){
                    fragment.deselect()
                }
            }
            moveCompleteLoadCarrierCardIsSelected = !moveCompleteLoadCarrierCardIsSelected
        }

        // Returning here prevents a second set of fragments being added over the restored ones.
        // The selection and card flag are not restored, so the screen starts again with nothing
        // chosen.
        if (savedInstanceState != null) {
            // Recreated (rotation or a restored process): the fragment manager has brought the
            // fragments back in stock-item order, without their callback.
            for (fragment in supportFragmentManager.fragments.filterIsInstance<SelectFragment>()) {
                fragment.onSelect = this::onSelectFragment
                fragments.add(fragment)
            }
            return
        }
        for(stockItem in stockItems) {
            // The stock item travels in the fragment's arguments, which the fragment manager keeps
            // across recreation.
            val fragment = SelectFragment(onSelect = this::onSelectFragment)

            val args = Bundle()
            args.putParcelable(getString(R.string.stock_item_key), stockItem)
            fragment.arguments = args

            supportFragmentManager.beginTransaction().also {
                fragments.add(fragment)
                it.add(R.id.fragment_container, fragment)
                it.commit()
            }
        }
    }

    /**
     * Tapping the selected fragment deselects it. Tapping any other fragment clears the card,
     * selects that fragment and deselects all the rest, so at most one fragment is selected at a
     * time.
     */
    private fun onSelectFragment(fragment: SelectFragment) {
        if(fragment.isSelected) {
            fragment.deselect()
            doneBtn.isEnabled = false
            selectedFragment = null
        } else {
            moveCompleteLoadCarrierCard.findViewById<ImageView>(R.id.check_icon).visibility = View.GONE
            moveCompleteLoadCarrierCard.strokeColor = getColor(R.color.dark_blue_trans)
            doneBtn.isEnabled = false
            moveCompleteLoadCarrierCardIsSelected = false
            fragment.select()
            selectedFragment = fragment
            doneBtn.isEnabled = true
            for(other in fragments.filter{it != fragment}) {
                other.deselect()
            }
        }
    }

    private fun reportDone() {
        val intent = Intent()
        // With no selected fragment (card chosen), no extra is added, and MainActivity receives a
        // null stock item.
        selectedFragment?.let { intent.putExtra(getString(R.string.stock_item_result), it.stockItem) }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED, Intent())
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun back() {
        // The launching intent is passed back as result data; MainActivity does not read data on
        // cancel.
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }
}
