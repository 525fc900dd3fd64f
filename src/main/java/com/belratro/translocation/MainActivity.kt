package com.belratro.translocation

import android.app.DatePickerDialog
import android.content.Context
import com.belratro.core.CustomTextInput
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

const val MY_CAMERA_REQUEST_CODE = 1

/**
 * Makes the input a tap-only date field: a tap opens a DatePickerDialog, and the chosen date is
 * written as yyyy-MM-dd.
 */
fun CustomTextInput.transformIntoDatePicker(context: Context, maxDate: Date? = null) {
    isFocusableInTouchMode = false
    isClickable = true
    isFocusable = false
    // The calendar is shared by the listener and the dialog, so reopening starts on the last
    // picked date, or on today at first.
    val myCalendar = Calendar.getInstance()
    val datePickerOnDataSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            myCalendar.set(Calendar.YEAR, year)
            // monthOfYear is zero-based like Calendar.MONTH, so no offset is needed.
            myCalendar.set(Calendar.MONTH, monthOfYear)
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
