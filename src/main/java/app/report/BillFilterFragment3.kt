/*
 * Defines the filter form for a sales bill detail report. getShowItems supplies the filter rows,
 * trimmed by build flags, and onItemClick handles the bill-type and branch rows itself while
 * passing the others to the parent. The bill-type picker writes its picks through onTypesChosen
 * into billParams under the row's key and showKey. The search button copies the fragment
 * arguments, adds a title and an order type name, and opens StatisticFragment with them.
 */
package app.report

import android.content.Intent
import android.view.View
import app.util.BuildFlags
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import android.os.Bundle

class BillFilterFragment3 : BillFilterFragment4() {
    override fun getShowItems(): List<BillShownItem>
        {
            val list = mutableListOf(
                    BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
                    BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
                    BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
                    BillShownItem("branchid", "营业机构", "branch", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
                    BillShownItem("filterBills", "单据类型", "filterBillsNames", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.CUSTOM),
                    BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
                    BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART),
                    BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
                    BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
                    BillShownItem("trayId", "货位", "trayName", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.TRAY)
            )
            // Removals go from the highest index down so earlier positions stay valid. Staging
            // drops trayId, then staffid at 5, then goodsid at 2, leaving seven rows. The enabled
            // flag drops trayId and goodsid, leaving eight.
            if (BuildFlags.isStaging) {
                list.removeAt(list.lastIndex)
                list.removeAt(5)
                list.removeAt(2)
            } else if (BuildFlags.enabled) {
                list.removeAt(list.lastIndex)
                list.removeAt(2)
            }
            return list
        }

    private fun onTypesChosen(billFilterFragment3: BillFilterFragment3, showItem: BillShownItem, types: Array<String>, checked: BooleanArray, cancelled: Boolean) {
        if (!cancelled) {
            // first collects the chosen display names and second the codes looked up in
            // StringUtils.getTypeMap(). Both are comma-joined in the same order as types.
            val pair = StringBuffer() to StringBuffer()
            // checked is indexed like types, which is why onItemClick passes the very array it
            // showed in the dialog.
            for ((index, state) in checked.withIndex()) {
                if (state) {
                    val name = types[index]
                    pair.first.append(name).append(',')
                    pair.second.append(StringUtils.getTypeMap()[name]).append(',')
                }
            }
            // Trailing commas are trimmed only when something was picked; for example, picking 销售单
            // and 零售单 gives the names "销售单,零售单". With nothing picked, billParams keeps its earlier
            // values.
            if (pair.first.isNotEmpty()) {
                pair.first.deleteCharAt(pair.first.lastIndex)
                pair.second.deleteCharAt(pair.second.lastIndex)

                // The codes go under key (filterBills) and the names under showKey
                // (filterBillsNames).
                billFilterFragment3.billParams.writeValue(null, showItem.key, pair.second.toString())
                billFilterFragment3.billParams.writeValue(null, showItem.showKey, pair.first.toString())
            }
        }
    }

    override fun onClick(v: View?) {
        if (v != null && v.id == R.id.search) {
            dismissFilterDialog()
            // The arguments are copied so the added title and ordertypename don't change this
            // fragment's own Bundle; ordertypename falls back to an empty string when name is
            // absent.
            val args = Bundle(requireArguments())
            args.putString("ordertypename", args.getString("name", ""))
            args.putString("title", "销售明细列表")
            val fragment = StatisticFragment()
            saveDefaults()
            fragment.arguments = args
            saveDefaults()
            (requireActivity() as BaseFragmentActivity).showFragment(fragment)
        } else {
            super.onClick(v)
        }
    }

    override fun onItemClick(v: View, showItem: BillShownItem) {
        // This is recorded before branching, so every path, the parent's included, sees the tapped
        // row.
        currentItem = showItem
        when (showItem.key) {
            "filterBills" -> {
                // The choice list follows the same build flags as getShowItems: staging offers two
                // types, the enabled flag four, and other builds five.
                val types = when {
                    BuildFlags.isStaging -> {
                        arrayOf("销售单", "销售退货单")
                    }
                    BuildFlags.enabled -> {
                        arrayOf("销售单", "销售退货单", "委托结算单", "零售单")
                    }
                    else -> {
                        arrayOf("销售单", "销售退货单", "销售换货单", "委托结算单", "零售单")
                    }
                }
                DialogUtils.showMultiChoice(context, types,
                        { checked, cancelled -> onTypesChosen(this@BillFilterFragment3, showItem, types, checked, cancelled) },
                        true
                )
            }
            "branchid" -> {
                // Opens branch picking in multi-choice mode with call number 142 and request code
                // 0.
                val intent = Intent(context, BranchGroupChoice::class.java)
                intent.putExtra("callno", 142)
                intent.putExtra("multiChoice", true)
                intent.putExtra("title", "机构选择列表")
                startActivityForCode(intent, 0)
            }
            else -> super.onItemClick(v, showItem)
        }
    }
}
