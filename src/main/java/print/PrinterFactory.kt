/*
 * Builds a Printer from saved user preferences: createPrinter reads the stored address and
 * connection type and passes them to createPrinterForAddress, which returns null whenever the
 * settings or Bluetooth state rule a printer out.
 */
package print

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import app.util.PrefsHelper
import com.fensatra.t1fxzyb.activity.BaseActivity

class PrinterFactory {
    companion object {

        @JvmStatic
        fun createPrinter(activity: BaseActivity, printerRequestCode: Int, modelKey: String): Printer? {
            // With nothing saved, the address is empty and the type is 0, so the Bluetooth branch
            // runs and returns null.
            val defaultPrinter = PrefsHelper.getUserValue(
                activity,
                "default_print",
                ""
            )
            val printType = PrefsHelper.getUserValue(activity, "printType", 0)
            return createPrinterForAddress(activity, printType, defaultPrinter, printerRequestCode, modelKey)
        }

        /** createPrinter under the name the bill presenters call. */
        @JvmStatic
        fun create(activity: BaseActivity, printerRequestCode: Int, modelKey: String): Printer? =
            createPrinter(activity, printerRequestCode, modelKey)

        @JvmStatic
        fun createPrinterForAddress(activity: BaseActivity, defaultType: Int, address: String, printerRequestCode: Int, modelKey: String): Printer? {
            // 0 == bluetooth, 1 == cloud, 2 == network
            return when (defaultType) {
                // Only a valid Bluetooth hardware address passes, so an empty or cloud-style
                // address yields null here.
                0 -> if (BluetoothAdapter.checkBluetoothAddress(address)) {
                    val bluetoothManager = activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
                    if (bluetoothManager.adapter != null && bluetoothManager.adapter.isEnabled) {
                        // modelKey is matched against each task's className; any other key falls
                        // back to BillPrinterBuilder.
                        when (modelKey) {
                            BluetoothPrintTask.className -> BluetoothPrintTask(activity, address)
                            BarcodeListPrintTask.className -> BarcodeListPrintTask(address)
                            else -> BillPrinterBuilder(activity, address)
                        }


                    } else {
                        // With no adapter or a disabled one, the user is asked to enable
                        // Bluetooth; the caller gets null and learns the result through
                        // printerRequestCode.
                        val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                        activity.launchForResult(enableBtIntent, printerRequestCode)
                        null
                    }
                } else null
                1 -> if (address.isNotEmpty()) CloudPrintTask(activity, address) else null
                2 -> {
                    // This branch ignores the address argument and checks a separately saved
                    // printerAddress; RemotePrinter takes only the activity.
                    val printerAddress = PrefsHelper.getUserValue(
                        activity,
                        "printerAddress",
                        ""
                    )
                    if (printerAddress.isNotEmpty()) RemotePrinter(activity) else null
                }
                else -> null
            }
        }
    }
}
