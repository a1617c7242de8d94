/*
 * Search form for inspection orders: declares the fields shown, fills the inspection-state
 * spinner, and on search checks a permission before opening InspectListFragment with the current
 * arguments. The search path is asynchronous: ConfigLoader fetches the permission map for
 * "ordergoods", and its callback, handleOrderSearch, chooses between an error dialog and
 * navigation.
 */
package app.report

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.ConfigLoader
import app.util.DialogUtils

//验货单据查询
class OrderSearchFragment : BaseBillFragment() {

    override fun getShowItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText + ShowType.NORMAL_TEXT),
            BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
            BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
            BillShownItem("inspectorState", "验货状态", "", ViewType.Spinner.toFlag()),
            BillShownItem("additional", "附加说明", "additional", ViewType.InputText + ShowType.NORMAL_TEXT),

            )
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Only inspectorState gets the string-array entries; other spinner fields fall back to the
        // base binding.
        if (showItem.key == "inspectorState") {
            spinner.adapter = ArrayAdapter(
                requireContext(),
                R.layout.spinneritem, R.id.textView,
                resources.getStringArray(R.array.inspection_stat)
            )
            val value = billModel().readValue(
                Int::class.java,
                null, showItem.key
            )
            // With no stored value the first entry, position 0, is selected.
            spinner.setSelection(value ?: 0)
        } else {
            super.bindSpinner(spinner, showItem)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                clearSearchFocus()
                val configLoader = ConfigLoader(this, "ordergoods")
                configLoader.loadWithCallback { map -> handleOrderSearch(map) }
            }
            else -> super.onClick(v)
        }
    }

    private fun handleOrderSearch(map: ConfigLoader.PermissionMap) {
        // The list opens only when the 业务草稿 permission is true; otherwise a forbidden message is
        // shown and no navigation happens.
        if (!map["业务草稿"]!!) {
            DialogUtils.showMessage(context, R.string.author_forbidden)
        } else {
            // Copies this fragment's arguments so the keys added below go into the new bundle, not
            // into this fragment's own.
            val args = Bundle(requireArguments())
            // The list screen gets ordertypename and its title from this screen's name argument,
            // plus billState 0 and inspector true; e.g. the name 验货单 gives the title 验货单列表.
            args.putString("ordertypename", arguments?.getString("name"))
            args.putInt("billState",0)
            args.putBoolean("inspector", true)
            args.putString("title", arguments?.getString("name") + "列表")
            val fragment = InspectListFragment()
            fragment.setArguments(args)
            val activity = activity
            (activity as BaseFragmentActivity).showFragment(fragment)
        }
    }


}
