/*
 * Lets the user enter a remote print component address and a server address, checks both over
 * HTTP, and saves them together with a chosen print style for each order type. onViewCreated calls
 * setupViews, which builds the order-type tabs, fills the address fields from preferences and
 * wires the confirm button, the dropdown and both radio groups. Confirm validates the ports, then
 * checkPrinterConnection runs both checks on the IO dispatcher and passes a list of booleans to
 * onCheckResults. When both pass, the addresses are saved and a "printer/server" entry is added to
 * a history list under "remotePrintList", which the dropdown popup shows, refills from and deletes
 * from.
 */
package app.report

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import app.adapter.BaseListAdapter
import app.api.ApiClient
import loader.DataCallback
import app.callback.OnItemListener
import app.databinding.FragmentRemotePrintBinding
import app.databinding.RemoteStyleBinding
import app.util.AppUtils
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.PrefsHelper
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import com.fensatra.t1fxzyb.activity.BaseApplication
import flow.FlowWarp
import okhttp3.Request
import java.util.Locale
import java.util.regex.Pattern
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers

class PrinterSettingsFragment : BaseScanFragment() {

    /**
     * Set in onCreateView; extension binds the included style layout found inside binding's root,
     * so both exist before setupViews reads them.
     */
    private lateinit var binding: FragmentRemotePrintBinding
    private lateinit var extension: RemoteStyleBinding
    /**
     * Receives the printer "host:port" only after both checks pass and the address is saved.
     */
    var listener: OnItemListener? = null
    /**
     * Assigned at the end of setupViews; popupWindow's initializer reads it, so the popup can only
     * be built after setupViews has run.
     */
    private lateinit var addAdapter: BaseListAdapter<String>
    /**
     * Built on first access: loads the saved history into addAdapter with new items inserted at
     * the top, and sizes the list to the dropdown's measured width at that moment, which is kept
     * because the lazy value is created once.
     */
    private val popupWindow: PopupWindow by lazy {
        addAdapter.setItems(ArrayList(PrefsHelper.getPrivateSpValue(requireContext(), "remotePrintList", emptySet<String>())))

        addAdapter.setInsertAtTop(true)

        val listView = ListView(context).apply {
            adapter = addAdapter
            setBackgroundResource(R.drawable.bg_system_color)
        }

        val width = binding.droplist.measuredWidth
        val popupWindow = PopupWindow(listView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        // Overrides the focusable value passed to the constructor just above.
        popupWindow.isFocusable = false
        popupWindow.isOutsideTouchable = true
        popupWindow
    }

    /**
     * Rows show history entries of the form "printerHost:port/serverHost:port"; it holds the four
     * input fields and the fragment so a row tap can refill the fields and close the popup.
     */
    private class AddressAdapter(
        private val addText: TextView,
        private val portText: TextView,
        private val serverAdd: EditText,
        private val serverPort: EditText,
        private val fragment: PrinterSettingsFragment,
        context: Context?
    ) : BaseListAdapter<String>(context) {
        override fun getLayoutResId(): Int = R.layout.serversadditem

        override fun bindHolder(holder: ViewHolder, position: Int) {
            val itemAdd = holder.getView(R.id.address) as TextView
            val delAdd = holder.getView(R.id.delbtn) as ImageView
            val layout = holder.getView(R.id.layout) as LinearLayout

            itemAdd.text = getItem(position)
            layout.setOnClickListener {
                val item = getItem(position) // app1:7001/app2:7001

                // Example: "hostA:8080/hostB:7001" splits into "hostA:8080" and "hostB:7001", and
                // each of those splits on ":" into the host and port for the printer and server
                // fields.
                val ips = item?.split("/")?.toTypedArray() ?: arrayOf()
                if (ips.isNotEmpty()) {
                    val printerHostPort = ips[0].split(":")
                    // A field pair is only overwritten when its segment has both a host and a
                    // port.
                    if (printerHostPort.size > 1) {
                        addText.text = printerHostPort[0]
                        portText.text = printerHostPort[1]
                    }

                    val serverHostPort = ips[1].split(":")
                    if (serverHostPort.size > 1) {
                        serverAdd.setText(serverHostPort[0])
                        serverPort.setText(serverHostPort[1])
                    }
                }
                fragment.popupWindow.dismiss()
            }

            delAdd.setOnClickListener {
                // Rewrites the whole remaining list to preferences so the stored history matches
                // the adapter; the popup closes once no rows are left.
                removeItem(position)
                PrefsHelper.putUserValue(context, "remotePrintList", getItems().toTypedArray())
                if (count == 0) {
                    fragment.popupWindow.dismiss()
                }
            }
        }
    }


    /**
     * 校验远程打印网络和打印组件的可连通性
     */
    private fun checkPrinterConnection(printAdd: String, printPort: Int, serverAdd: String, serverPort: Int) {
        // Index 0 checks the server and index 1 the print component; onCheckResults relies on this
        // order to name the failing address. The t parameter carries the current time in
        // milliseconds, so each printer check URL differs.
        val apis = arrayOf(
            String.format(Locale.CHINA, "http://%s:%d/ReportDocking/PrintCheck", serverAdd, serverPort),
            String.format(Locale.CHINA, "http://%s:%d/test.api?call=1&t=%d", printAdd, printPort, System.currentTimeMillis()),
        )
        (activity as? BaseActivity)?.showLoading()

        // The URLs are checked one at a time by sendConnectionCheck off the main thread, and the
        // results are collected in order into one list for onCheckResults; any exception thrown,
        // such as a network failure, goes to onCheckError instead.
        FlowWarp.sourceOf(listOf(*apis))
            .map { sendConnectionCheck(it) }
            .toList()
            .flowOn(Dispatchers.IO)
            .subscribe(lifecycle, {
                onCheckResults(printAdd, printPort, serverAdd, serverPort, it)
            }, {
                onCheckError(it)
            })
    }

    /**
     * Blocking call, run on the IO dispatcher by checkPrinterConnection. It takes the first
     * "{...}" span on one line of the body, greedy up to the last "}", and parses it as JSON.
     * Example: a body of cb({"success":1}) yields {"success":1} and returns true; an empty body or
     * one without braces returns false.
     */
    private fun sendConnectionCheck(api: String): Boolean {
        val response = ApiClient.client.newCall(Request.Builder().url(api).build()).execute()
        val result = response.body?.string() ?: ""
        val matcher = Pattern.compile("\\{.+\\}").matcher(result)
        if (matcher.find()) {
            val content = matcher.group()
            val obj = JSONObject(content)
            // && binds tighter than ||, so either field equal to 1 passes.
            return obj.has("success") && obj.getInt("success") == 1 || obj.has("Call") && obj.getInt("Call") == 1
        }
        return false
    }

    private fun onCheckResults(
        printAdd: String, printPort: Int, serverAdd: String, serverPort: Int,
        results: List<Boolean>
    ) {
        (activity as? BaseActivity)?.hideLoading()
        // Stops at the first false result and names it by index; an empty list leaves isSuccess
        // true.
        var isSuccess = true
        for (index in results.indices) {
            isSuccess = results[index]
            if (!isSuccess) {
                DialogUtils.showToast(
                    context, String.format(
                        Locale.CHINA, "检测%s连接失败，请检查录入后重试", if (index == 0) "分销地址" else "打印组件地址"
                    )
                )
                break
            }
        }
        if (isSuccess) {
            // Example: "hostA" and 8080 give "hostA:8080", so the history entry becomes
            // "hostA:8080/hostB:7001", the same format AddressAdapter splits.
            val printerAdd = String.format(Locale.CHINA, "%s:%d", printAdd, printPort)
            val serverAddr = String.format(Locale.CHINA, "%s:%d", serverAdd, serverPort)
            PrefsHelper.putUserValue(requireContext(), "printerAddress", printerAdd)
            PrefsHelper.putDefaultValue(requireContext(), "serverAddress", serverAddr)
            addAdapter.add(String.format(Locale.CHINA, "%s/%s", printerAdd, serverAddr))
            PrefsHelper.putUserValue(requireContext(), "remotePrintList", addAdapter.getItems().toTypedArray())
            DialogUtils.showToast(requireContext(), "默认打印机已设置为远程打印")
            listener?.onItemSelected(printerAdd)
        }
    }

    /**
     * The exception's details are not shown; only a fixed message appears and the loading
     * indicator is hidden.
     */
    private fun onCheckError(e: Throwable) {
        DialogUtils.showToast(context, "网络连接失败，请检查录入地址")
        (activity as? BaseActivity)?.hideLoading()
    }


    // ------------------------------------ UI Operations ------------------------------------

    /**
     * 整个fragment页面的UI初始化
     */
    private fun setupViews() {
        val tabsLayout = extension.tabsLayout
        val radiosLayout = extension.radiosLayout

        val orderNames = resources.getStringArray(R.array.all_orders)
        val orderCodes = listOf(*orderNames)
        // LinkedHashSet keeps the array order and drops duplicates; "pdcjd" is always removed and
        // the other removals depend on the build flags.
        val orders = LinkedHashSet(orderCodes).apply {
            remove("pdcjd")
            if (BuildFlags.isStaging) {
                removeAll(listOf("ddjh", "ddxs", "ckyhd", "xsddzxqk", "xsdyh", "flyhd"))
            }
            if (!BuildFlags.isLocal) {
                removeAll(listOf("ywxshh", "ckrkd", "ckckd", "xsddqcgzb", "lx"))
            } else if (BuildFlags.isDebug) {
                removeAll(listOf("ckrkd", "ckckd"))
            }
        }

        // 动态生成订单类型标签
        for (str in orders) {
            // Each code is mapped to its display name and back to a numeric code, which becomes
            // the tab's view id.
            val name = AppUtils.codeToName()[str]
            addRadioButton(name, StringUtils.toInt(AppUtils.nameToCode()[name]), tabsLayout)
        }

        // 点击下拉框弹出服务器地址列表
        binding.droplist.setOnClickListener { showPopupWindow() }

        val addText = binding.address
        val portText = binding.portnum
        // Looked up through requireView, so setupViews must run after the view exists, as it does
        // from onViewCreated.
        val serverText = requireView().findViewById<EditText>(R.id.server_address)
        serverText.setHint(R.string.input_server_add)
        val serverPortText = requireView().findViewById<EditText>(R.id.server_port)

        addText.setHint(R.string.input_print_add)
        // Defaults are set before the saved values are read, so saved values replace them.
        portText.setText(R.string.default_port)
        serverPortText.setText("7001")

        // 设置本地存储的打印组件地址
        var value = PrefsHelper.getPrivateSpValue(requireContext(), "printerAddress", "")
        // A saved "host:port" is applied only when it contains a colon.
        if (value.isNotEmpty()) {
            val pair = value.split(":")
            if (pair.size > 1) {
                addText.text = pair[0]
                portText.text = pair[1]
            }
        }
        value = PrefsHelper.getPrivateSpValue(requireContext(), "serverAddress", "")
        if (value.isNotEmpty()) {
            val pair = value.split(":")
            if (pair.size > 1) {
                serverText.setText(pair[0])
                serverPortText.setText(pair[1])
            }
        } else {
            // With no saved server, the host part of "neturladd" is used and the port keeps its
            // 7001 default; "hostB:8000" gives "hostB".
            val neturladd = PrefsHelper.getGlobalSpValue(requireContext(), "neturladd", "")
            serverText.setText(neturladd.split(":").first())
        }

        // 保存用户修改的打印组件地址, 并及时更新小弹窗内容
        val confirm = binding.confirm
        confirm.setOnClickListener {
            val printAdd = addText.text.toString()
            // The trim predicate strips spaces and control characters; the checks below accept
            // ports 1 through 65534.
            val printPort = StringUtils.toInt(portText.text.toString().trim { it <= ' ' })
            val serverAdd = serverText.text.toString()
            val serverPort = StringUtils.toInt(serverPortText.text.toString().trim { it <= ' ' })
            if (printAdd.isEmpty()) {
                DialogUtils.showToast(context, "请先设置打印组件连接地址")
            } else if (printPort < 1 || printPort >= 65535) {
                DialogUtils.showToast(context, "打印组件端口必须大于0并小于65535")
            } else if (serverAdd.isEmpty()) {
                DialogUtils.showToast(context, "请先设置分销网址连接地址")
            } else if (serverPort < 1 || serverPort >= 65535) {
                DialogUtils.showToast(context, "分销网址端口必须大于0并小于65535")
            } else {
                checkPrinterConnection(printAdd, printPort, serverAdd, serverPort)
            }
        }

        // 保存当前订单类型所选的打印样式
        radiosLayout.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId > 0) {
                val radio = tabsLayout.findViewById<RadioButton>(tabsLayout.checkedRadioButtonId)
                val code = StringUtils.toInt(AppUtils.nameToCode()[radio.text.toString()])
                PrefsHelper.putUserValue(requireContext(), "remotePrint$code", checkedId)
            }
        }

        // 切换订单类型时加载对应的打印样式
        tabsLayout.setOnCheckedChangeListener { group, checkedId ->
            val radioButton = group.findViewById<RadioButton>(checkedId)
            if (checkedId >= 0 && radioButton != null) {
                val code = StringUtils.toInt((AppUtils.nameToCode())[radioButton.text.toString()])
                // 0 means no style has been saved for this order type.
                val useId = PrefsHelper.getPrivateSpValue(requireContext(), "remotePrint$code", 0)
                radiosLayout.removeAllViews()
                radiosLayout.clearCheck()
                // The buttons are cleared before the request and again when results arrive, so the
                // group holds only buttons from the latest result.
                dataCapture.fetchList(object : DataCallback {
                    override fun onResult(resultList: List<Map<String, String?>>, keyword: Array<String>, isEmpty: Boolean) {
                        if (!isEmpty) {
                            radiosLayout.removeAllViews()
                            radiosLayout.clearCheck()
                            var selectId = useId
                            var hasIdCheck = false
                            for (map in resultList) {
                                val listId = StringUtils.toInt(map["List_ID"])
                                val rb = addRadioButton(map["ShowName"], listId, radiosLayout) as AppCompatRadioButton
                                val lp = rb.layoutParams
                                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so each style
                                // button fills the width.
                                lp.width = -1
                                lp.height = -2
                                if (selectId == listId) {
                                    hasIdCheck = true
                                }
                                rb.layoutParams = lp
                            }
                            // Falls back to the first style when none is saved or the saved one is
                            // gone; saved 5 with list ids 3 and 4 checks 3, and radiosLayout's
                            // listener then saves 3.
                            if (selectId <= 0 || !hasIdCheck) {
                                selectId = StringUtils.toInt(resultList[0]["List_ID"])
                            }
                            radiosLayout.check(selectId)
                        } else {
                            DialogUtils.showToast(context, "尚未设置打印样式，请在平台进行设置")
                        }
                    }

                    override fun onError(message: String, e: Exception) {
                        DialogUtils.showToast(context, message)
                    }
                }, 127, code, BaseApplication.getUserID())
            }
        }

        // Created last; popupWindow's initializer uses it on first show.
        addAdapter = AddressAdapter(addText, portText, serverText, serverPortText, this, context)
    }

    private fun addRadioButton(shownName: String?, items: Int, radioGroup: RadioGroup): RadioButton {
        val rb =
            LayoutInflater.from(context).inflate(R.layout.item_radio_button, radioGroup, false) as RadioButton
        // The button's view id is the given number, so RadioGroup.check and checkedRadioButtonId
        // work directly with order codes and style list ids.
        rb.id = items
        rb.text = shownName
        radioGroup.addView(rb)
        return rb
    }

    private fun showPopupWindow() {
        // The first call creates the popup through the lazy initializer.
        popupWindow.showAsDropDown(binding.droplist)
    }


    // ------------------------------------ Life Cycles ------------------------------------

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRemotePrintBinding.inflate(inflater, container, false)
        // The style section is an included layout looked up by id and bound separately from the
        // main binding.
        extension = RemoteStyleBinding.bind(binding.root.findViewById(R.id.remoteStyle))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViews()
    }

}
