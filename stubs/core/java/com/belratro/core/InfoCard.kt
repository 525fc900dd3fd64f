// Stand-in for the maker's com.belratro.core library (not to be had): its InfoCard, a card of
// label and value rows with a top-right icon that stays hidden until the card is selected.
package com.belratro.core

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.card.MaterialCardView

class InfoCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MaterialCardView(context, attrs) {
    val topRightIconId: Int = R.id.info_card_top_right_icon
    private val rows = LinearLayout(context)

    init {
        val padding = (16 * resources.displayMetrics.density).toInt()
        rows.orientation = LinearLayout.VERTICAL
        rows.setPadding(padding, padding, padding, padding)
        addView(rows)
        val icon = ImageView(context)
        icon.id = topRightIconId
        icon.setImageResource(R.drawable.ic_check)
        icon.visibility = View.GONE
        addView(icon, FrameLayout.LayoutParams(padding * 3 / 2, padding * 3 / 2, Gravity.TOP or Gravity.END))
        strokeWidth = padding / 8
    }

    fun setValues(values: Map<String, String>) {
        rows.removeAllViews()
        for ((label, value) in values) {
            val row = LinearLayout(context)
            row.addView(TextView(context).apply { text = label }, LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(TextView(context).apply { text = value }, LinearLayout.LayoutParams(0, -2, 1f))
            rows.addView(row)
        }
    }
}
