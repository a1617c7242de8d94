/*
 * Prints a bill by having a server run the job, or falls back to Bluetooth printing when the bill
 * cannot be printed remotely. createWriter stores the bill, and print then runs checkPrintLimit on
 * the main thread. checkPrintLimit either emits the stored print style id or shows a dialog
 * through confirmPrint, and any result of zero or less ends the remote path. Otherwise print sends
 * query 9996 with the bill data, sends the first returned row to sendPrintRequest on the IO
 * dispatcher, and turns the reply text into a success flag and a message. billData is lateinit, so
 * createWriter must be called before print.
 */
package print

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import app.bill.BillOrder
import app.printer.Renderer2
import app.report.BluetoothDeviceListFragment
import app.report.ChildFragmentSheet
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import coroutine.await
import app.api.ApiClient
import app.api.CaptureFactory
import app.api.FormRequestBody
import entry.SqlDataResponse
import flow.FlowWarp
import flow.SingleEmitter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import loader.DataLoader
import app.listener.OnItemListener
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

class RemotePrinter internal constructor(val context: BaseActivity) : Printer,
    app.printer.Printer {
    /**
     * Network loader built in init from the constructor's activity; close detaches its callback.
     */
    private val capture: DataLoader
    private var job: Job? = null
    /**
     * Set only by createWriter; print and checkPrintLimit read it and throw
     * UninitializedPropertyAccessException if createWriter was not called first.
     */
    private lateinit var billData: BillOrder
    override fun close() {
        capture.setCallback(null)
        job?.cancel("cancel")
    }

    /**
     * Fills the print_format string resource with the printer address, server, sale number,
     * timestamp, book name, user, Ztcode and server date, uses the result as a URL and runs the
     * call synchronously; because it blocks, print calls it under Dispatchers.IO. Returns the body
     * text, or an empty string when there is no body.
     */
    private fun sendPrintRequest(context: Context, item: SqlDataResponse): String {
        val printerAddress = PrefsHelper.getUserValue(context, "printerAddress", "")
        val server = PrefsHelper.getDefaultValue(context, "serverAddress", "")
        // The sale number is the first row's value under the response's first keyword; an empty
        // response makes this index throw.
        val saleNo = item.toMapList()[0][item.keywords[0]] as String?
        val postData = String.format(
            Locale.CHINA,
            context.getString(R.string.print_format),
            printerAddress,
            server,
            "1",
            saleNo,
            System.currentTimeMillis().toString(),
            BaseApplication.getBookName(),
            PrefsHelper.getDefaultValue(context, "username", ""),
            PrefsHelper.getDefaultValue(context, "Ztcode", ""),
            StringUtils.dateTimeFormat.format(BaseApplication.getServerDate()),
            "3",
        )
        val request = Request.Builder()
            .url(postData)
            .build()
        val call: Call = ApiClient.HTTP_CLIENT.newCall(request)
        val response: Response = call.execute()
        val body = response.body
        return body?.string() ?: ""
    }

    private fun confirmPrint(
        message: String,
        context: Context,
        billData: BillOrder,
        showSetting: Boolean
    ): FlowWarp<Int> {
        // Emits one value per dialog: the negative button emits -1, and the positive button either
        // opens the Bluetooth device picker (showSetting) or fetches a style id from the server.
        // print treats any value of 0 or less as a stop.
        return FlowWarp.create { emitter: SingleEmitter<Int> ->
            DialogUtils.showConfirmDialog(context, message, { _: DialogInterface?, button: Int ->
                if (showSetting) {
                    val deviceList = BluetoothDeviceListFragment()
                    val sheet: ChildFragmentSheet =
                        ChildFragmentSheet(deviceList) { onCancelClick(emitter) }
                    deviceList.listener = object : OnItemListener {
                        override fun onItemSelected(device: String) {
                            // The Bluetooth print uses the activity given to the constructor, and
                            // the toast uses the dialog's context.
                            BillPrinterBuilder(this@RemotePrinter.context, device)
                                .print(this@RemotePrinter.context, billData.bundle)
                                .subscribe(this@RemotePrinter.context.lifecycle, { printResult ->
                                    DialogUtils.showToast(context, printResult.second)
                                    // 0 means the bill was already handled over Bluetooth, so
                                    // print returns its cancelled message and sends no remote
                                    // request.
                                    emitter.onNext(0)
                                    emitter.onComplete()
                                }, {
                                    emitter.onError(it)
                                    emitter.onComplete()
                                })
                        }
                    }
                    sheet.show(this@RemotePrinter.context.supportFragmentManager, "printSetting")
                } else {
                    val capture = CaptureFactory.getInstance(
                        this.context,
                        CaptureFactory.FORCE_NET
                    )
                    // Query 127 takes the order type and user id; the first row's List_ID becomes
                    // the style id that print sends to query 9996.
                    val request = capture.query(
                        id = 127,
                        body = FormRequestBody(billData.orderTypeId, BaseApplication.getUserID())
                    )
                    request.subscribe(this.context.lifecycle, { response: SqlDataResponse ->
                        if (!response.isEmpty()) {
                            val info = response.toMapList()[0]
                            val id = AppUtils.toInt(info["List_ID"])
                            emitter.onNext(id)
                            emitter.onComplete()
                        } else {
                            // No style row is an error, so print's await fails instead of
                            // returning a result.
                            emitter.onError(IllegalAccessError("打印样式为空!"))
                            emitter.onComplete()
                        }
                    }) {
                        emitter.onError(it)
                        emitter.onComplete()
                    }
                }
            }, { _: DialogInterface?, button: Int ->
                emitter.onNext(-1)
                emitter.onComplete()
            }, false)
        }
    }

    /**
     * Same -1 signal as the dialog's negative button.
     */
    private fun onCancelClick(emitter: SingleEmitter<Int>) {
        emitter.onNext(-1)
        emitter.onComplete()
    }

    /**
     * Returns itself, so the object that stored the bill is also the one that prints it.
     */
    override suspend fun createWriter(bundle: Bundle): app.printer.Printer {
        billData = BillOrder(bundle)
        return this
    }

    override suspend fun print(context: Context): Pair<Boolean, String> {
        // The check may show dialogs and fragments, so it runs on Main; await suspends until the
        // emitter completes.
        val result = withContext(Dispatchers.Main) {
            checkPrintLimit(context, billData).await()
        }
        if (result <= 0) {
            return Pair(false, "远程打印已取消!")
        }
        val outcome: Pair<Boolean, String>
        val capture = CaptureFactory.getInstance(
            this.context,
            CaptureFactory.FORCE_NET
        )
        val payCount = billData.payCount
        // Argument order for query 9996 is order type id, pay count, style id from the check, then
        // user id.
        val args = arrayOf<Any>(billData.orderTypeId, payCount, result, BaseApplication.getUserID())
        val request = capture.query(
            id = 9996,
            body = FormRequestBody(*args)
        )
            .map { response: SqlDataResponse ->
                sendPrintRequest(
                    context,
                    response
                )
            }
            .flowOn(Dispatchers.IO)
            .retry(3)
        val resp = request.await()
        // The reply is matched by substring, and the success case is checked first. On success the
        // bundle's print count goes up by one, for example from 2 to 3, and checkPrintLimit
        // compares that count with the configured limit.
        if (resp.contains("isSuccess:1")) {
            billData.bundle.putInt("打印次数", billData.getInt("打印次数", 0) + 1)
            outcome = Pair(true, "打印任务已提交成功")
        } else if (resp.contains("isSuccess:-1")) {
            outcome = Pair(false, "打印组件正在使用中，请稍后再试!")
        } else {
            outcome = Pair(false, "打印失败,信息" + resp)
        }
        return outcome
    }

    // Emits the print style id, or asks the user first when remote printing is not possible.
    private fun checkPrintLimit(context: Context, billData: BillOrder): FlowWarp<Int> {
        // The key is per order type, so orderTypeId 5 reads "remotePrint5"; the default 0 counts
        // as no style set.
        val key = "remotePrint${billData.orderTypeId}"
        val id = PrefsHelper.getUserValue(context, key, 0)
        var msg = ""
        var showSetting = false
        // A missing limit becomes 0.0, which the check below treats as unlimited.
        val v = ConfigLoader.getValueCache()["单据打印次数限制（为0表示不限制）" + billData.orderTypeId] as Double? ?: 0.0
        // The first matching branch wins. Unpaid bills, order type 1002 and a reached limit (for
        // example a limit of 3 with 3 prints already) offer Bluetooth, while an unset style asks
        // whether to fetch one from the server.
        if (billData.payCount <= 0) {
            msg = "新建单据或本地单据仅支持蓝牙打印,请使用蓝牙打印"
            showSetting = true
        } else if (billData.orderTypeId == 1002) {
            msg = "盘点采集单尚不支持远程打印,将使用蓝牙打印";
            showSetting = true;
        } else if (v > 0 && billData.getInt("打印次数", 0) >= v) {
            msg = "打印次数达到上限,是否使用蓝牙打印";
            showSetting = true
        } else if (id <= 0) {
            msg = "尚未设置打印样式,是否使用默认样式打印?"
        }
        // When no message was set, the stored style id is emitted directly and no dialog is shown.
        return if (msg.length > 0) confirmPrint(msg, context, billData, showSetting) else FlowWarp.just<Int>(
            id
        )
    }

    /**
     * Any access throws, so callers must not ask this printer for a renderer.
     */
    override val renderer: Renderer2
        get() = throw UnsupportedOperationException("UnsupportedOperation")

    init {
        capture = CaptureFactory.getInstance(
            context,
            CaptureFactory.FORCE_NET
        )

    }
}
