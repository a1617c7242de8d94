/*
 * Defines a bill filter screen whose rows come from getShowItems, with two spinner rows filled by
 * bindSpinner and two taps handled in onClick. Spinner selections are restored from delegateItem,
 * read as a ParcelableBundle by row key, so the keys in getShowItems must match the cases in
 * bindSpinner. Pressing search copies this fragment's arguments, adds a title and opens
 * ShipmentRankFragment in the host BaseFragmentActivity. Tapping tray_name launches
 * EDchoiceActivility, and any other view or row key falls through to BaseBillFragment.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.bill.ParcelableBundle
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.EDchoiceActivility
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class BillFilterFragment7 : BaseBillFragment() {
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.search -> {
                // Copying leaves this fragment's own arguments unchanged, so the next screen gets
                // every existing key plus the title; requireArguments throws if no arguments were
                // set.
                val bundle = Bundle(requireArguments())
                bundle.putString("title", "机构发货排行榜")
                (activity as BaseFragmentActivity).showFragment(
                    ShipmentRankFragment().apply {
                        arguments = bundle
                    })
            }
            R.id.tray_name -> {
                val intent = Intent(activity, EDchoiceActivility::class.java)
                intent.putExtra("callno", 113)
                intent.putExtra("title", "货位选择列表")
                intent.putExtra("isStop", 0)
                intent.putExtra("goodsid", 0)
                startActivityForCode(intent, 0)
            }
            else -> {
                super.onClick(v)
            }
        }
    }
    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        when (showItem.key) {
            "dateType" -> {
                spinner.adapter = ArrayAdapter<String>(
                    requireContext(), R.layout.spinneritem, R.id.textView,
                    resources.getStringArray(R.array.bill_date_type)
                )
                val res = (delegateItem as ParcelableBundle).readValue(
                    Int::class.java, null, showItem.key)
                // A missing stored value gives null, so the spinner falls back to index 0; a
                // stored 2 selects the third string of the array.
                spinner.setSelection(res ?: 0)
            }
            "targetType" -> {
                spinner.adapter = ArrayAdapter<String>(
                    requireContext(), R.layout.spinneritem, R.id.textView,
                    resources.getStringArray(R.array.jg_audit_staus)
                )
                val res = (delegateItem as ParcelableBundle).readValue(
                    Int::class.java, null, showItem.key)
                spinner.setSelection(res ?: 0)
            }
            else -> {
                super.bindSpinner(spinner, showItem)
            }
        }
    }
    /**
     * The spinner rows carry the keys targetType and dateType that bindSpinner matches and leave
     * the third field empty, while the text rows combine view, show and click flags with plus.
     */
    override fun getShowItems(): List<BillShownItem> = listOf(
        BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
        BillShownItem("branchid", "往来机构", "branch", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.ORGANIZED),
        BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.GOODS),
        BillShownItem("staffid", "经手人", "staff", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.STAFF),
        BillShownItem("departid", "部门", "depart", ViewType.Text plus ShowType.NORMAL_TEXT plus ClickType.DEPART),
        BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
        BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()),
    )

}
