/*
 * Base for the Robolectric screen tests: each test gets a freshly built warehouse backend with a
 * few extra records, and can launch MainActivity against it. The helpers drive the UI as a user or
 * scanner would, then idle the main looper or poll until asynchronous backend replies have been
 * handled.
 */
package com.belratro.translocation

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import com.belratro.backend.LauncherApp
import com.belratro.backend.WarehouseBackend
import com.belratro.core.CameraBarcodeScannerActivity
import com.belratro.core.CustomTextInput
import com.belratro.core.Scanner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starts the backend stand-in with a small warehouse; helpers to act as a user and wait. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: WarehouseBackend
    val app: Application get() = RuntimeEnvironment.getApplication()
    val lot = LauncherApp.sampleLot

    @Before
    fun startBackend() {
        // @Before runs once per test, so every test starts from this data. The LC1 stock and the
        // A-01-01 location that the tests expect come from the sample warehouse.
        backend = LauncherApp.sampleWarehouse()
        // A location with no load carriers, used for the empty location dialog and for generating
        // new carriers.
        backend.addLocation("C-03-01")
        backend.addLoadCarrier("LC2", "B-02-01")
        // Shows up in the LC2 info dialog as P300 (5.0).
        backend.addStock("LC2", WarehouseBackend.Lot("P300", null, "SN7", null), 5.0)
    }

    @After
    fun stopBackend() = backend.stop()

    fun launch(productSelection: Boolean = false) = LauncherApp.launch(backend, productSelection).get()

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /**
     * Polls for up to 10 seconds. Each pass idles the main looper so posted callbacks run, then
     * tests the condition, so a condition that is already true returns without sleeping. On
     * timeout, check throws IllegalStateException naming what was awaited.
     */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /**
     * Only the latest toast is compared, so a matching toast left by an earlier step satisfies the
     * wait at once.
     */
    fun waitForToast(text: String) = waitFor("toast '$text'") { ShadowToast.getTextOfLatestToast() == text }

    fun Activity.field(id: Int): CustomTextInput = findViewById(id)

    fun Activity.click(id: Int) = findViewById<android.view.View>(id).performClick()

    /** Types text into a field and presses Enter on it, as with a hardware keyboard. */
    fun Activity.typeEnter(id: Int, text: String) {
        field(id).text = text
        field(id).requestFocus()
        // Only a key-down is sent, and the activity routes it to the focused view, which is why
        // focus is requested first.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    fun hardwareScan(code: String) {
        app.sendBroadcast(Intent(Scanner.ACTION_SCAN).putExtra(Scanner.EXTRA_BARCODE, code))
        // Idling lets the registered receiver handle the broadcast before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the code into the camera scanner the app has just opened, and confirms it. */
    fun cameraScan(code: String) {
        val scanner = startedActivity<CameraBarcodeScannerActivity>()
        scanner.findViewById<EditText>(com.belratro.core.R.id.scanner_code_input).setText(code)
        scanner.findViewById<Button>(com.belratro.core.R.id.scanner_confirm_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The activity the app started last, built from that intent. */
    inline fun <reified T : Activity> startedActivity(): T {
        // nextStartedActivity removes the intent from the shadow's queue, unlike
        // peekNextStartedActivity. setup() then takes the new activity through create, start and
        // resume.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(T::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }
}
