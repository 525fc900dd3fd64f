// Stand-in for the maker's launcher app, which starts this app with the user's settings as intent
// extras. Run on its own (see README), it starts the backend stand-in with a small warehouse and
// launches MainActivity under Robolectric, then prints what the screen shows.
package com.belratro.backend

import android.Manifest
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.belratro.translocation.MainActivity
import com.belratro.translocation.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LauncherApp {
    companion object {
        const val TOKEN = "launcher-token"
        val sampleLot = WarehouseBackend.Lot("P100", "B1", null, "2027-06-30")

        /** The backend stand-in, started with locations A-01-01 and B-02-01 and LC1 on A-01-01 holding 12 x P100. */
        fun sampleWarehouse(): WarehouseBackend = WarehouseBackend(TOKEN).start().apply {
            addLocation("A-01-01")
            addLocation("B-02-01")
            addLoadCarrier("LC1", "A-01-01")
            addStock("LC1", sampleLot, 12.0, "Bolts M8")
        }

        fun launch(
            backend: WarehouseBackend,
            productSelection: Boolean = false,
            token: String? = TOKEN,
            grantCamera: Boolean = true
        ): ActivityController<MainActivity> {
            val app = RuntimeEnvironment.getApplication()
            if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            val intent = Intent(app, MainActivity::class.java)
                .putExtra(app.getString(R.string.saved_account_key), "demo")
                .putExtra(app.getString(R.string.saved_email_key), "demo@example.com")
                .putExtra(app.getString(R.string.saved_token_key), token)
                .putExtra(app.getString(R.string.saved_root_url_key), backend.url)
                .putExtra(app.getString(R.string.default_warehouse_key), "WH1")
                .putExtra(app.getString(R.string.dont_scan_product_inbound_key), productSelection)
                .putExtra(app.getString(R.string.hide_onscreen_keyboard_key), false)
            return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        }
    }

    @Test
    fun start() {
        val backend = sampleWarehouse()
        println("Backend stand-in at ${backend.url}: locations A-01-01, B-02-01; load carrier LC1 on A-01-01 with 12 x P100")
        val activity = launch(backend).get()
        printVisible(activity.window.decorView)
        backend.stop()
    }

    private fun printVisible(view: View) {
        if (view.visibility != View.VISIBLE) return
        when {
            view is EditText -> println("[ ${view.text.ifEmpty { view.hint ?: "" }} ]")
            view is TextView && view.text.isNotEmpty() -> println(view.text)
            view is ViewGroup -> (0 until view.childCount).forEach { printVisible(view.getChildAt(it)) }
        }
    }
}
