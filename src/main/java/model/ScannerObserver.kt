/*
 * Collects barcode scans from vendor scanner broadcasts and publishes each one as a trimmed string
 * in scannedData. The object adds itself to the given lifecycle, so its receiver is registered in
 * onCreate and unregistered in onDestroy. Scans are handled only while that lifecycle is RESUMED.
 * Each vendor action carries the code under its own extra key and format. The first action that
 * delivers a code is latched in scanAction.
 */
package model

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.fensatra.t1fxzyb.activity.BaseActivity
import app.util.DialogUtils
import app.util.StringUtils

class ScannerObserver(
    private val context: Context,
    private val lifecycle: Lifecycle
) : DefaultLifecycleObserver {

    val scannedData = MutableLiveData<String>()

    // The first action that delivers a code; codes from other actions are ignored afterwards
    var scanAction: String = ""

    private val receiver by lazy { ScanReceiver() }

    init {
        // Self-registration is what makes onCreate and onDestroy run, so callers do not add this
        // observer themselves.
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.android.server.scannerservice.broadcast")
        intentFilter.addAction("urovo.rcv.message")
        intentFilter.addAction("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED")
        intentFilter.addAction("com.rscja.android.DATA_RESULT")
        intentFilter.addAction("scan.rcv.message")
        intentFilter.addAction("nlscan.action.SCANNER_RESULT")
        intentFilter.addAction("android.scanner.scan")
        intentFilter.addAction("android.senraise.scan")
        intentFilter.addAction("android.scanservice.action.UPLOAD_BARCODE_DATA")
        intentFilter.addAction("android.intent.action.SCANRESULT")
        context.registerReceiver(receiver, intentFilter)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { context.unregisterReceiver(receiver) }
    }

    private inner class ScanReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast with no extras is dropped, even for actions whose code is read through
            // the intent.
            val extras = intent.extras ?: return
            // Scans that arrive while the screen is only started or paused are discarded, not
            // queued.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                val action = StringUtils.nullToEmpty(intent.action)
                when (action) {
                    "nlscan.action.SCANNER_RESULT" -> {
                        // Every branch repeats this check: an empty latch accepts any action, and
                        // an action other than the latched one returns before publishing.
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        val text = intent.getStringExtra("SCAN_BARCODE1")
                        val state = intent.getStringExtra("SCAN_STATE")
                        // Only state "ok" with a code publishes; otherwise the state is shown as a
                        // toast, and the latch is still set below.
                        if (state == "ok" && text != null) {
                            (this@ScannerObserver.context as? BaseActivity)?.clearFocusAndHideKeyboard()
                            // Trimming every char up to space also strips control characters such
                            // as NUL, which plain trim() keeps.
                            scannedData.setValue(text.trim { it <= ' ' })
                        } else {
                            DialogUtils.showToast(this@ScannerObserver.context, state)
                        }
                    }

                    "android.intent.action.SCANRESULT" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        // A missing value extra drops the scan without latching the action.
                        val result = intent.getStringExtra("value") ?: return
                        scannedData.setValue(result.trim())
                    }

                    "com.android.server.scannerservice.broadcast" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        // A missing key yields an empty string, so an empty code is still
                        // published and latches the action.
                        scannedData.setValue(extras.getString("scannerdata", "").trim { it <= ' ' })
                    }

                    "android.scanner.scan" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        scannedData.setValue(extras.getString("result", "").trim())
                    }

                    "urovo.rcv.message" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        val byte = extras.getByteArray("barocode") ?: return
                        // Length is clamped to the array: length 20 with 12 bytes reads 12, and a
                        // missing or negative length reads 0 bytes and publishes an empty string.
                        val length = extras.getInt("length", 0).coerceIn(0, byte.size)
                        scannedData.setValue(String(byte, 0, length).trim { it <= ' ' })
                    }

                    "scan.rcv.message" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        val byte = extras.getByteArray("barocode") ?: return
                        val length = extras.getInt("length", 0).coerceIn(0, byte.size)
                        scannedData.setValue(String(byte, 0, length).trim { it <= ' ' })
                    }

                    "android.scanservice.action.UPLOAD_BARCODE_DATA" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        scannedData.setValue(extras.getString("barcode", "").trim())
                    }

                    "android.senraise.scan" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        scannedData.setValue(extras.getString("result", "").trim())
                    }

                    "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        scannedData.setValue(extras.getString("data", "").trim())
                    }

                    "com.rscja.android.DATA_RESULT" -> {
                        if (scanAction.isNotEmpty() && action != scanAction) return
                        scannedData.setValue(extras.getString("data", "").trim())
                    }

                    else -> return
                }
                // Reached only after a branch published or showed a toast, so the first handled
                // scan sets the latch and nothing here resets it.
                if (scanAction.isEmpty()) scanAction = action
            }
        }
    }
}
