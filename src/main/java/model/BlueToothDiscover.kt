/*
 * Tracks Bluetooth devices for a lifecycle owner. One broadcast receiver is registered in onCreate
 * and removed in onDestroy, and it turns adapter and device broadcasts into LiveData updates.
 * foundDevices starts as the adapter's bonded devices, when that is permitted, and grows as
 * discovery reports new ones. bondDevice receives a device once its bond completes, and every
 * adapter state change restarts discovery.
 */
package model

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import app.util.DialogUtils
import app.util.StringUtils

class BlueToothDiscover(private val context: Context) : DefaultLifecycleObserver {
    /**
     * Each change publishes a fresh copied set rather than mutating the old one, and set semantics
     * keep a repeatedly reported device only once.
     */
    val foundDevices = MutableLiveData<Set<BluetoothDevice>>()
    val bondDevice = MutableLiveData<BluetoothDevice>()
    val discovering = MutableLiveData<Boolean>()
    /**
     * Stops a second onCreate from registering the receiver again.
     */
    private var registered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {

            when (intent?.action) {
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> discovering.setValue(true)
                // Any adapter state broadcast starts a new discovery, and a null adapter skips it.
                BluetoothAdapter.ACTION_STATE_CHANGED -> bluetoothAdapter?.startDiscovery()
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> discovering.setValue(false)
                BluetoothDevice.ACTION_FOUND -> {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?:return
                    // Copies the current set, or starts empty, and adds the device: {A} plus B
                    // publishes {A, B}.
                    val before = foundDevices.value?.toMutableSet() ?: mutableSetOf()
                    before.add(device)
                    foundDevices.setValue(before)
                }
               BluetoothDevice.ACTION_BOND_STATE_CHANGED->{ intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)?.let {

                   // Only the end states act: BONDED shows a toast with the device name and
                   // publishes the device, NONE shows a failure toast, and BONDING is ignored.
                   if(it.bondState==BluetoothDevice.BOND_BONDED){
                       DialogUtils.showToast(this@BlueToothDiscover.context,StringUtils.join(it.name,"配对成功！"))
                       bondDevice.setValue(it)
                   }else if(it.bondState==BluetoothDevice.BOND_NONE){
                       DialogUtils.showToast(this@BlueToothDiscover.context,StringUtils.join(it.name,"配对失败！"))
                   }
               }}
            }
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        if (!registered) {
            val intent = IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST)
            intent.addAction(BluetoothDevice.ACTION_FOUND)
            intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            intent.addAction(BluetoothDevice.ACTION_CLASS_CHANGED)
            intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
            intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)
            intent.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
            intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
            context.registerReceiver(receiver, intent)
            registered = true
        }
        // Below Android 12 reading bonded devices needs no runtime permission; from Android 12
        // BLUETOOTH_CONNECT must be granted, or foundDevices is not seeded here.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.S|| context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)== PERMISSION_GRANTED) {
            bluetoothAdapter?.bondedDevices?.toList()?.let {
                foundDevices.setValue(it.toSet())
            }

        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        if (registered) {
            context.unregisterReceiver(receiver)
        }
    }

    /**
     * Looked up on every read; null when there is no Bluetooth service or adapter, so callers use
     * safe calls.
     */
    val bluetoothAdapter
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
}
