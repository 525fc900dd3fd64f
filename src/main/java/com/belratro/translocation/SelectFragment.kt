/*
 * Shows one stock item as an info card that the user can mark as selected or unselected.
 * onCreateView reads the item from the fragment arguments, fills the card and routes taps on the
 * layout to onSelect. select and deselect use the lateinit card and checkIcon and need an attached
 * context, so they work only after onCreateView has run.
 */
package com.belratro.translocation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.belratro.core.InfoCard
import com.belratro.core.StringUtils
import com.belratro.translocation.models.StockItem

class SelectFragment(
    var isSelected: Boolean = false,
    var onSelect: (selectFragment: SelectFragment) -> Unit = {}
) : Fragment() {
    lateinit var stockItem: StockItem
    lateinit var card: InfoCard

    private lateinit var view: View

    lateinit var checkIcon: ImageView


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)

        val item: StockItem? = arguments?.getParcelable(getString(R.string.stock_item_key))

        // Throws if the arguments hold no item under this key, so callers must set it before the
        // fragment is shown.
        this.stockItem = item!!
        this.view = inflater.inflate(R.layout.fragment_select, container, false)

        card = view.findViewById<InfoCard>(R.id.fragment_card)
        card.setValues(
            mapOf(
                "Productcode" to this.stockItem.code.toString(),
                "Batch code" to this.stockItem.batchCode.toString(),
                "Serienummer" to StringUtils.nullToDash(this.stockItem.serialNumber),
                "THT Datum" to StringUtils.nullToDash(this.stockItem.expirationDate)
            )
        )

        // The card's top-right icon serves as the check mark that select shows and deselect hides.
        checkIcon = card.findViewById<ImageView>(card.topRightIconId)

        view.findViewById<LinearLayout>(R.id.linear_layout).setOnClickListener {
            // The callback decides the selection, because a tap by itself never changes
            // isSelected.
            onSelect(this)
        }

        return view
    }

    fun select() {
        this.isSelected = true
        this.checkIcon.visibility = View.VISIBLE
        this.card.setStrokeColor(requireContext().getColor(R.color.green))
    }

    fun deselect() {
        this.isSelected = false
        this.checkIcon.visibility = View.GONE
        this.card.setStrokeColor(requireContext().getColor(R.color.dark_blue_trans))
    }
}
