// Stand-in for the maker's com.belratro.core library (not to be had): the handheld's built-in
// barcode scanner, a device. Scans arrive as broadcasts of ACTION_SCAN carrying EXTRA_BARCODE.
package com.belratro.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

interface ScannerInterface {
    fun register(onScan: (String) -> Unit)
    fun unregister()
}

class Scanner(private val context: Context) : ScannerInterface {
    private var receiver: BroadcastReceiver? = null

    /** Registering again replaces the callback. */
    override fun register(onScan: (String) -> Unit) {
        unregister()
        val newReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra(EXTRA_BARCODE)?.let(onScan)
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(newReceiver, IntentFilter(ACTION_SCAN), Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(newReceiver, IntentFilter(ACTION_SCAN))
        }
        receiver = newReceiver
    }

    override fun unregister() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    companion object {
        const val ACTION_SCAN = "com.belratro.core.SCAN"
        const val EXTRA_BARCODE = "barcode"
    }
}

/** For when no scanner can be made: scans never come. */
class DummyScanner : ScannerInterface {
    override fun register(onScan: (String) -> Unit) {}
    override fun unregister() {}
}
