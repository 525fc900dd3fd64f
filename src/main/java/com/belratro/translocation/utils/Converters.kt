/*
 * Picks the translation object matching the device language from a JSON array, falling back to
 * English and then to the first entry.
 */
package com.belratro.translocation.utils

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

object Converters {

    fun getTranslationFromJson(jsonTranslations: JSONArray?): JSONObject? {
        // A null or empty array yields null.
        if (jsonTranslations == null || jsonTranslations.length() == 0) return null
        var defaultJsonTranslation: JSONObject? = null

        for (i in 0 until jsonTranslations.length()) {
            val jsonTranslation = jsonTranslations.getJSONObject(i)
            // The device language is uppercased before comparing, so "de" matches "DE"; the first
            // match returns at once.
            if (jsonTranslation.optString("Language_code") ==
                Locale.getDefault().language.uppercase()) {
                return jsonTranslation
            } else if (jsonTranslation.optString("Language_code") == "EN") {
                // If several entries are "EN", the last one wins.
                defaultJsonTranslation = jsonTranslation
            }
        }
        return defaultJsonTranslation ?: jsonTranslations.getJSONObject(0)
    }
}
