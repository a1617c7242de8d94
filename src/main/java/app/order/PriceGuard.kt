/*
 * Gates posting a bill whose prices fall below a threshold. It merges several permission sources
 * into one shared map, shows the offending lines in a table dialog, and then runs a
 * control-password check that ends in one result code sent to the registered listener. Callers
 * register the listener, fill the permissions through loadPermissions, and then call
 * checkBillPrices with the JSON rows. Both the dialog's confirm button and the no-popup path lead
 * into checkPrice, which can repeat a password prompt. The entered password is kept in a field
 * that checkBillPrices clears first.
 */
package app.order

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.adapter.GoodsTableAdapter
import app.bill.BillOrder
import app.util.AppUtils
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseActivity
import app.api.LoaderFactory
import flow.FlowWarp
import loader.DataLoader
import org.json.JSONArray
import org.json.JSONException
import unnamed.getStringOrDefault
import unnamed.toJsonObjects

class PriceGuard(
    private val activity: BaseActivity,
    private val orderType: Int
) {
    // Result codes: -1 refused, 0 cancelled, 1 allowed to post
    private var resultCallback: ((Int, Boolean) -> Unit)? = null
    val permissions: ConfigLoader.PermissionMap = ConfigLoader.PermissionMap()
    /**
     * The last password typed into the prompt, compared with the stored one each time checkPrice
     * runs. checkBillPrices clears it so an entry from an earlier bill cannot pass a new one.
     */
    private var password: String = ""
    private var dataSource: DataLoader =
        LoaderFactory.getInstance(activity, 0)

    // Lets the bill through, refuses it, or asks for the configured control password
    private fun checkPrice(isCost: Boolean, allowRepeat: Boolean) {
        val vc = ConfigLoader.getValueCache()
        val passwordKey = if (isCost) "低于最低售价过账控制密码$orderType" else "低于成本过账控制密码$orderType"
        // The stored password is a number. Both null and 0.0 count as no password; otherwise the
        // fractional part is dropped, so 1234.0 becomes "1234".
        val storedPassword = vc[passwordKey] as Double?
        val priceInfo = if (storedPassword == null || storedPassword == 0.0) {
            ""
        } else {
            storedPassword.toLong().toString()
        }
        // text is "0" only when allowRepeat (the bill's isVisible) is true and the permission
        // switch is off. It only affects the two isCost branches below.
        val text: String = if (allowRepeat) {
            if (!(permissions["允许低于最低售价过账"] as Boolean)) "0" else "1"
        } else "1"
        // For the isCost check, text "0" with no stored password leaves nothing to enter, so the
        // bill is refused with -1.
        if (isCost && priceInfo.isEmpty() && text == "0") {
            resultCallback?.invoke(-1, isCost)
            return
        }
        // With text "1" the isCost check passes at once. So an isCost check reaches the password
        // test only with text "0" and a stored password.
        if (isCost && text != "0") {
            resultCallback?.invoke(1, isCost)
            return
        }
        // The other check has no refusal path. With no stored password, priceInfo is "" and
        // password was reset to "", so it passes without a prompt.
        if (priceInfo == password) {
            resultCallback?.invoke(1, isCost)
            return
        }
        val showText = if (isCost) "请输入低于最低售价过账密码" else "请输入成本价过账密码"
        // Confirming stores the entry and reruns the check. A wrong entry shows an error and
        // reopens the prompt until the user enters a match or cancels (code 0). For example, with
        // 1234.0 stored and 1234 typed, the rerun finds "1234" equal to password and reports 1.
        DialogUtils.showInputDialog(activity, showText, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, false) { str, cube ->
            if (!cube) {
                password = str
                if (priceInfo != str) {
                    DialogUtils.showMessage(activity, "密码错误，请检查后重试！")
                }
                checkPrice(isCost, allowRepeat)
            } else {
                resultCallback?.invoke(0, isCost)
            }
        }
    }

    fun loadPermissions(): FlowWarp<ConfigLoader.PermissionMap> {
        val flist: MutableList<FlowWarp<ConfigLoader.PermissionMap>> = ArrayList()
        flist.add(ConfigLoader(activity,"ordergoods").permissions)
        val conf =ConfigLoader(activity,"order_type_conf")
        conf.withTypeId(orderType)
        flist.add(conf.permissions)
        flist.add(ConfigLoader(activity,"price_tracked").permissions)
        val systemConf = ConfigLoader(activity,"systemconfig")
        systemConf.withTypeId(orderType)
        flist.add(systemConf.permissions)
        // Each source's map is merged into the shared permissions instance with putAll, so a key
        // from a later-folded source overwrites an earlier value. The returned flow yields that
        // same instance, which checkPrice and checkBillPrices read.
        return FlowWarp.concat(flist.map { it.unwrap() }).fold(permissions) { merged, source ->
            merged.putAll(source)
            merged
        }
    }

    fun setOnResultListener(callback: ((Int, Boolean) -> Unit)?) {
        resultCallback = callback
    }

    @SuppressLint("InflateParams")
    fun showListDialog(
        keys: Map<String, FieldType>,
        goods: List<Map<String, String>>, title: String,
        onok: DialogInterface.OnClickListener?,
        oncl: DialogInterface.OnClickListener?
    ) {
        val adapter = PermissionListAdapter(keys, activity)
        val view = LayoutInflater.from(activity).inflate(R.layout.bluetoothlist, null, false)
        view.setPadding(0, 0, 0, 0)
        val listview = view.findViewById<ListView>(R.id.listView)
        val textView = view.findViewById<TextView>(R.id.textView)
        textView.text = title
        adapter.setColumnCount(4)
        adapter.setCellGravity(1)
        adapter.bindListView(listview,false)
        // Header titles follow the keys map's iteration order. checkBillPrices builds that map
        // with associate, which keeps the showKeys order, and keys rows by the same labels so
        // bindRow can find each cell by its header.
        adapter.headerTitles = keys.keys.toTypedArray()
        adapter.addAll(goods)
        listview.adapter = adapter
        // The dialog is not cancelable, so back presses and outside touches cannot close it; only
        // a button press ends it.
        val builder = AlertDialog.Builder(activity)
            .setView(view)
            .setCancelable(false)
        // Without onok, the dialog offers only the cancel button.
        onok?.let {
            builder.setPositiveButton(R.string.confirm, it)
        }
        builder.setNegativeButton(R.string.cancel, oncl)
        val dialog: Dialog = builder.create()
        dialog.show()
    }

    private class PermissionListAdapter (private val keys: Map<String, FieldType>,
        activity: BaseActivity) : GoodsTableAdapter(activity) {

        override fun bindRow(holder: GoodsTableAdapter.RowHolder, position: Int) {
            val mItem = getItem(position) as Map<String, String>? ?: return
            for (i in holder.cells.indices){
                if (i<headerTitles.size) {
                    // Each column's FieldType is looked up by its header label. Price values show
                    // only when showAmount is set, CostPrice needs both showAmount and showCost2,
                    // and masked values read "***". Text or untyped labels show the raw string.
                    holder.cells[i].text = when (keys[headerTitles[i]]) {
                        FieldType.Number -> AppUtils.formatWithScale(
                            mItem[headerTitles[i]],
                            StringUtils.NUMBER_SCALE
                        )
                        FieldType.Money -> AppUtils.formatMoney(mItem[headerTitles[i]])

                        FieldType.Price -> if (showAmount) {
                            AppUtils.formatWithScale(
                                mItem[headerTitles[i]],
                                StringUtils.PRICE_SCALE
                            )
                        } else {
                            "***"
                        }

                        FieldType.CostPrice -> if (showAmount && showCost2) {
                            AppUtils.formatWithScale(
                                mItem[headerTitles[i]],
                                StringUtils.PRICE_SCALE
                            )
                        } else {
                            "***"
                        }
                        FieldType.CostMoney -> if (showCost2) {
                            AppUtils.formatWithScale(
                                mItem[headerTitles[i]],
                                StringUtils.PRICE_SCALE
                            )
                        } else {
                            "***"
                        }
                        else -> mItem[headerTitles[i]]
                    }
                }
                else{
                    // Cells beyond the header count are hidden rather than left blank.
                    holder.cells[i].visibility = View.GONE
                }
            }
        }

    }

    /**
     * dialog and which are unused. Confirming the table dialog reruns the threshold check, passing
     * the bill's isVisible flag as allowRepeat.
     */
    private fun onConfirmBill(isCostPrice: Boolean, pz: BillOrder, dialog: DialogInterface, which: Int) {
        checkPrice(isCostPrice, pz.isVisible)
    }

    /**
     * Cancelling the table dialog reports 0 for the check that opened it.
     */
    private fun onCancelBill(isCostPrice: Boolean, dialog: DialogInterface, which: Int) {
        resultCallback?.invoke(0, isCostPrice)
    }

    @Throws(JSONException::class)
    fun checkBillPrices(pz: BillOrder, isCostPrice: Boolean, result: String) {
        password = ""
        // The key chosen by isCostPrice decides whether the table of offending lines is shown.
        // When that switch is off, the flow goes straight to checkPrice.
        val showPopup = permissions[
                if (isCostPrice) "录入单据时低于最低售价提示"
                else "录入单据时低于成本过账显示提示信息"
        ] as Boolean
        if (!showPopup) {
            checkPrice(isCostPrice, pz.isVisible)
            return
        }
        // For the non-isCostPrice check, this permission lets the bill post at once, skipping both
        // the table and any password.
        if (!isCostPrice && permissions["低于成本价允许过账"] as Boolean) {
            resultCallback?.invoke(1, false)
            return
        }
        // Each Triple holds a JSON field, a column label and a display type. The isCostPrice table
        // adds the CostPrice column; the other adds Ss_Name.
        val showKeys: Array<Triple<String, String, FieldType>> = if (isCostPrice) {
            arrayOf(
                Triple("Prod_Name", "商品名称", FieldType.Text),
                Triple("DW_Name", "单位名称", FieldType.Text),
                Triple("Stor_Name", "仓库名称", FieldType.Text),
                Triple("DisPrice", "折后单价", FieldType.Price),
                Triple("CostPrice", "最低售价", FieldType.Price),
                Triple("Remark", "备注", FieldType.Text),
            )
        } else {
            arrayOf(
                Triple("Prod_Name", "商品名称", FieldType.Text),
                Triple("DW_Name", "单位名称", FieldType.Text),
                Triple("Stor_Name", "仓库名称", FieldType.Text),
                Triple("Ss_Name", "货位名称", FieldType.Text),
                Triple("DisPrice", "折后单价", FieldType.Price),
                Triple("Remark", "备注", FieldType.Text),
            )
        }
        val title = if (isCostPrice) "是否低于最低价售价继续过账" else "是否低于成本价继续过账"
        val okListener = DialogInterface.OnClickListener { dialog, which ->
            onConfirmBill(isCostPrice, pz, dialog, which)
        }
        // result must parse as a JSON array or JSONException is thrown. Each object becomes a row
        // keyed by column label, with missing fields set to empty strings.
        val list = JSONArray(result).toJsonObjects().map {
            val row = HashMap<String, String>()
            for (i in showKeys.indices) {
                row[showKeys[i].second] = it.getStringOrDefault(showKeys[i].first, "")
            }
            row
        }
        val cancelListener = DialogInterface.OnClickListener { dialog, which ->
            onCancelBill(isCostPrice, dialog, which)
        }
        val keys = showKeys.associate { it.second to it.third }
        showListDialog(keys, list, title, okListener, cancelListener)
    }

}
