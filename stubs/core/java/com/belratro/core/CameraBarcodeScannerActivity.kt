// Stand-in for the maker's com.belratro.core library (not to be had): its camera barcode scanner,
// a device. Here the code is typed and confirmed; it goes to the callback and the screen finishes.
package com.belratro.core

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

object CameraBarCodeScannerActivityCallbackManager {
    private var callback: ((String) -> Unit)? = null

    fun setCallback(callback: (String) -> Unit) {
        this.callback = callback
    }

    internal fun deliver(code: String) {
        callback?.invoke(code)
    }
}

class CameraBarcodeScannerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val codeInput = EditText(this).apply {
            id = R.id.scanner_code_input
            setHint(R.string.scanner_hint)
            setSingleLine(true)
        }
        val confirmBtn = Button(this).apply {
            id = R.id.scanner_confirm_btn
            setText(R.string.scanner_confirm)
            setOnClickListener {
                CameraBarCodeScannerActivityCallbackManager.deliver(codeInput.text.toString())
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(codeInput)
            addView(confirmBtn)
        })
    }
}
