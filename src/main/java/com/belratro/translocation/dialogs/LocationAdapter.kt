package com.belratro.translocation.dialogs

import android.content.Context
import android.widget.ArrayAdapter

import com.belratro.translocation.models.Location

/**
 * Adapter for location rows, one row per location code.
 */
fun locationAdapter(context: Context, locations: List<Location>): ArrayAdapter<String> {
    return ArrayAdapter(context, android.R.layout.simple_list_item_1, locations.map { it.code })
}
