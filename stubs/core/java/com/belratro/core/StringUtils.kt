// Stand-in for the maker's com.belratro.core library (not to be had): its string helpers.
package com.belratro.core

object StringUtils {
    fun nullToEmpty(value: String?): String = value ?: ""

    fun emptyToNull(value: String?): String? = if (value.isNullOrEmpty()) null else value

    fun nullToDash(value: String?): String = if (value.isNullOrEmpty()) "-" else value
}
