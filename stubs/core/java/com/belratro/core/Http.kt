// Stand-in for the maker's com.belratro.core library (not to be had): its Http helper, written
// from the app's calls. JSON requests through Volley, with the saved token as Authorization.
package com.belratro.core

import android.content.Context
import com.android.volley.AuthFailureError
import com.android.volley.NoConnectionError
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.ServerError
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

object Http {
    private var queue: RequestQueue? = null
    private var queueContext: Context? = null

    fun init(context: Context) {
        if (queue == null || queueContext !== context.applicationContext) {
            queue?.stop()
            queueContext = context.applicationContext
            queue = Volley.newRequestQueue(context.applicationContext)
        }
    }

    fun makeApiGETRequest(context: Context, url: String, onSuccess: (JSONObject) -> Unit, onError: (VolleyError) -> Unit) {
        send(context, Request.Method.GET, url, null, onSuccess, onError)
    }

    fun makeApiPOSTRequest(context: Context, url: String, data: JSONObject, onSuccess: (JSONObject) -> Unit, onError: (VolleyError) -> Unit) {
        send(context, Request.Method.POST, url, data, onSuccess, onError)
    }

    /** The message for a failed request, a format string whose one %s names who failed. */
    fun getErrorMsg(error: VolleyError?): Int = when (error) {
        is NoConnectionError, is TimeoutError -> R.string.error_no_connection
        is AuthFailureError -> R.string.error_unauthorized
        is ServerError -> R.string.error_server
        else -> R.string.error_unknown
    }

    private fun send(context: Context, method: Int, url: String, data: JSONObject?, onSuccess: (JSONObject) -> Unit, onError: (VolleyError) -> Unit) {
        init(context)
        val token = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
            .getString(context.getString(R.string.saved_token_key), null)
        val request = object : JsonObjectRequest(method, url, data, { onSuccess(it) }, { onError(it) }) {
            override fun getHeaders(): MutableMap<String, String> = hashMapOf("Authorization" to "Token $token")
        }
        queue!!.add(request)
    }
}
