/*
 * Lists nearby Bluetooth devices, pairs an unpaired one when it is tapped, and passes the address
 * of a paired one to the listener. A pull-to-refresh goes through the permission check and then
 * starts discovery; if Bluetooth is off, the user is asked to turn it on and discovery restarts
 * once they agree. Results arrive through the discover object's LiveData and replace the whole
 * list. The saved default address is read again after each selection, so the "(默认)" tag on its row
 * stays current. The discover object is created in onViewCreated, so discovery can only start
 * after the view exists.
 */
package app.report

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import app.adapter.RecyclerListAdapter
import app.listener.OnItemListener
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.pro.R
import flow.SchedulerType
import flow.FlowWarp
import model.BlueToothDiscover
import printer.BondHelper

class BluetoothDeviceListFragment : BaseListFragment<BluetoothDevice>() {
    /**
     * Created in onViewCreated; startDiscovery and onActivityResult read it and would throw if
     * they ran before then.
     */
    private lateinit var discover: BlueToothDiscover
    /**
     * Gets the address of a paired device that the user picks or that discover reports as bonded;
     * when null, those events only redraw the list.
     */
    var listener: OnItemListener? = null
    fun setPrinter(listener: OnItemListener) { this.listener = listener }
    private lateinit var launch: ActivityResultLauncher<Array<String>>
    /**
     * From API 31 the Bluetooth scan and connect runtime permissions are requested along with
     * location; older versions only ask for location.
     */
    private val permissions: Array<String> = if (Build.VERSION.SDK_INT >= 31) {
        arrayOf(
            "android.permission.BLUETOOTH_CONNECT",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION"
        )
    } else {
        arrayOf("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
    }

    // Address of the printer saved as default
    private var defaultPrinter: String = ""

    private fun requestPermissions() {
        // If any permission is missing the launcher asks for all of them, and its callback in
        // onAttach starts discovery only when every one is granted.
        if (!hasPermissions(*permissions)) {
            launch.launch(permissions)
        } else {
            startDiscovery()
        }
    }

    private fun startDiscovery() {
        val bluetoothAdapter = discover.bluetoothAdapter
        // With Bluetooth off or no adapter, the refresh spinner is stopped first, because no
        // discovery will run to stop it.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
            bluetoothAdapter.startDiscovery()
        } else {
            // Bluetooth is off: ask the user to turn it on
            refreshLayout.finishRefresh()
            // The answer is handled in onActivityResult, which checks only the result code.
            startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 6)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered in onAttach so the launcher exists before the fragment is created, as the
        // Activity Result API requires.
        launch = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
            if (map.all { it.value }) {
                startDiscovery()
            } else {
                // On a denial the dialog either asks again, which loops back to the permission
                // request, or shows a toast and closes the host activity.
                DialogUtils.showConfirmDialog(
                    requireContext(),
                    getString(R.string.permissWarning),
                    { _, _ -> requestPermissions() },
                    { _, _ ->
                        DialogUtils.showToast(activity, "无法获得权限,退出打印设置")
                        activity?.finish()
                    },
                    false
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns on pull-to-refresh; onRefresh is what starts the first permission check and
        // discovery.
        refreshEnabled = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        defaultPrinter = PrefsHelper.getPrivateSpValue(requireContext(), "default_print", "") as String
        discover = BlueToothDiscover(requireContext())
        // Added to the fragment's lifecycle rather than the view's, so discover follows the
        // fragment's own lifecycle events.
        lifecycle.addObserver(discover)
        // Each update replaces the whole list with a mutable copy of the found devices and ends
        // the refresh.
        discover.foundDevices.observe(viewLifecycleOwner) {
            adapter.replaceItems(it.toMutableList())
            refreshLayout.finishRefresh()
        }
        // A device reported as bonded is handled the same way as a tap on an already paired row:
        // notify the listener, re-read the default, redraw.
        discover.bondDevice.observe(viewLifecycleOwner) {
            listener?.onItemSelected(it.address)
            defaultPrinter = PrefsHelper.getPrivateSpValue(requireContext(), "default_print", "") as String
            adapter.notifyDataSetChanged()
        }
        // The spinner stops as soon as discovery begins; devices keep arriving through
        // foundDevices afterwards.
        discover.discovering.observe(viewLifecycleOwner) {
            if (it) {
                binding.refreshLayout.finishRefresh()
            }
        }
        adapter.setOnItemClickListener(object : RecyclerListAdapter.OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // A stale position that gives a null item is ignored.
                val device = adapter.getItem(position) ?: return
                // A device that is still bonding only gets a toast. A paired one is selected. Any
                // other state starts bonding on the IO scheduler, and that work is tied to the
                // fragment's lifecycle.
                when (device.bondState) {
                    BluetoothDevice.BOND_BONDING -> {
                        DialogUtils.showToast(context, "配对中，在在配对成功后再进行操作")
                    }
                    BluetoothDevice.BOND_BONDED -> {
                        listener?.onItemSelected(device.address)
                        defaultPrinter = PrefsHelper.getPrivateSpValue(requireContext(), "default_print", "") as String
                        adapter.notifyDataSetChanged()
                    }
                    else -> {
                        // Not paired yet: start bonding in the background
                        FlowWarp.just(device)
                            .map { BondHelper.getInstance().createBond(device) }
                            .subscribeOn(SchedulerType.IO)
                            .subscribe(lifecycle)
                    }
                }
            }
        })
    }

    override fun createAdapter(): RecyclerListAdapter<BluetoothDevice> {
        return object : RecyclerListAdapter<BluetoothDevice>() {
            override fun createItemHolder(parent: ViewGroup, viewType: Int): RecyclerListAdapter.ItemHolder<BluetoothDevice> {
                return object : RecyclerListAdapter.ItemHolder<BluetoothDevice>(
                    LayoutInflater.from(this@BluetoothDeviceListFragment.context)
                        .inflate(R.layout.bluetoothlistitem, parent, false)
                ) {
                    override fun bind(adapter: RecyclerListAdapter<BluetoothDevice>, position: Int, item: BluetoothDevice) {
                        val name: TextView = itemView.findViewById(R.id.name)
                        val address: TextView = itemView.findViewById(R.id.address)
                        val bondState: TextView = itemView.findViewById(R.id.BondState)
                        val deviceType: TextView = itemView.findViewById(R.id.devicetype)
                        // A device without a Bluetooth class passes -1, which gets the fallback
                        // label from getDeviceTypeName.
                        deviceType.text = StringUtils.concat(
                            "类型",
                            ':',
                            getDeviceTypeName(item.bluetoothClass?.majorDeviceClass ?: -1)
                        )
                        // The row whose address matches the saved default gets the "(默认)" suffix.
                        if (defaultPrinter == item.address) {
                            name.text = StringUtils.concat(item.name, "(默认)")
                        } else {
                            name.text = item.name
                        }
                        address.text = item.address
                        // Only bonding and bonded get their own labels; every other state shows
                        // the prompt to tap and pair.
                        when (item.bondState) {
                            BluetoothDevice.BOND_BONDING -> bondState.text = "配对中"
                            BluetoothDevice.BOND_BONDED -> bondState.text = "已配对"
                            else -> bondState.text = "点击进行配对"
                        }
                    }
                }
            }
        }
    }

    override fun createLayoutManager(): LinearLayoutManager {
        return LinearLayoutManager(context)
    }

    override fun onRefresh() {
        super.onRefresh()
        // Each refresh checks permissions again before it starts discovery.
        requestPermissions()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val bluetoothAdapter = discover.bluetoothAdapter
        // OK restarts discovery only when an adapter exists; a cancel shows a toast; any other
        // result code is ignored.
        if (resultCode == Activity.RESULT_OK && bluetoothAdapter != null) {
            startDiscovery()
        } else if (resultCode == Activity.RESULT_CANCELED) {
            DialogUtils.showToast(context, R.string.bluetoothopenmsg)
        }
    }

    // Maps a BluetoothClass major device class to a display name
    private fun getDeviceTypeName(majorDeviceClass: Int): String {
        // Any value not listed, including -1, falls through to the last label.
        return when (majorDeviceClass) {
            0 -> "其他杂项"
            256 -> "计算机"
            512 -> "手机"
            768 -> "网络设备"
            1024 -> "视音频设备"
            1280 -> "外围设备"
            1536 -> "图像处理"
            1792 -> "可穿戴设备"
            2048 -> "电子玩具"
            2304 -> "健康监测"
            7936 -> "未知设备类型"
            else -> "未识别设备"
        }
    }
}
