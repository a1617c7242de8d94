/*
 * Declares the filter rows of a sales report and acts on them. getShowItems lists nine rows, or
 * seven in staging builds, and bindSpinner fills the two spinner rows and restores their saved
 * positions from delegateItem. onItemClick sends the branch row to a multi-choice picker and every
 * other row to the superclass. The search button loads the "ordergoods" configuration and opens
 * GoodsSalesRankingFragment, with a copy of this fragment's arguments, only when that
 * configuration grants the 商品销售排行榜 entry.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.fragment.app.Fragment
import app.bill.ParcelableBundle
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType
import app.util.BuildFlags
import app.util.ConfigLoader
import app.util.DialogUtils

class SalesFilterFragment : BillFilterFragment4() {

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.search -> {
                // The check runs inside the callback, so nothing opens until the configuration has
                // loaded. Only a value exactly equal to true passes, so a missing, null or false
                // entry shows the refusal message.
                ConfigLoader(this, "ordergoods").loadWithCallback { item ->
                    if (item["商品销售排行榜"] == true) {
                        // The copy gets its own mapping, so the two keys added below reach only
                        // the report fragment and leave this fragment's arguments unchanged;
                        // requireArguments throws if no arguments were set.
                        val bundle = Bundle(requireArguments())
                        bundle.putString("ordertypename", bundle.getString("name", ""))
                        bundle.putString("title", "商品销售排行榜列表")
                        val fragment: Fragment = GoodsSalesRankingFragment()
                        fragment.arguments = bundle
                        (activity as BaseFragmentActivity).showFragment(fragment)
                    } else {
                        DialogUtils.showMessage(context, "您尚未被授权执行该功能！")
                    }
                }
            }

            else -> super.onClick(view)
        }
    }

    override fun onItemClick(view: View, showItem: BillShownItem) {
        currentItem = showItem
        when (showItem.key) {
            "branchid" -> startActivityForCode(
                Intent(context, BranchGroupChoice::class.java).apply {
                    // multiChoice lets several branches be picked; the launch below uses request
                    // code 0.
                    putExtra("callno", 142)
                    putExtra("multiChoice", true)
                    putExtra("title", "机构选择列表")
                },
                0
            )

            else -> super.onItemClick(view, showItem)
        }
    }

    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        // Every key declared as ViewType.Spinner in getShowItems needs a case here, because an
        // unknown key throws NotImplementedError carrying the row title.
        spinner.adapter = when (showItem.key) {
            "dateType" -> ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                arrayListOf("单据日期", "审核日期")
            )

            "targetType" -> ArrayAdapter(
                requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.goods_sale_status)
            )

            else -> throw NotImplementedError(showItem.title)
        }
        // The stored value is a spinner position. delegateItem must be a ParcelableBundle or the
        // cast throws, and a missing value selects position 0, the first entry.
        val selection = (delegateItem as ParcelableBundle).readValue(Int::class.java, null, showItem.key)
        spinner.setSelection(selection ?: 0)
    }

    override fun getShowItems(): List<BillShownItem> {
        // A mutable list is needed so the staging branch below can remove rows in place.
        return mutableListOf(
                BillShownItem(
                    "日期",
                    "日期",
                    "日期",
                    ViewType.Custom.toFlag()
                ),
                BillShownItem(
                    "staffid",
                    "经手人",
                    "staff",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)
                ),
                BillShownItem(
                    "branchid",
                    "机构",
                    "branch",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)
                ),
                BillShownItem(
                    "partnerid",
                    "往来单位",
                    "partner",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)
                ),
                BillShownItem(
                    "stockid",
                    "仓库",
                    "stock",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STOCK)
                ),
                BillShownItem(
                    "filterBills",
                    "单据类型",
                    "filterBillsNames",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.CUSTOM)
                ),
                BillShownItem(
                    "departid",
                    "部门",
                    "depart",
                    ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)
                ),
                BillShownItem(
                    "targetType",
                    "统计类型",
                    "",
                    ViewType.Spinner.toFlag()
                ),
                BillShownItem(
                    "dateType",
                    "日期类型",
                    "",
                    ViewType.Spinner.toFlag()
                )
            ).also { items ->
                if (BuildFlags.isStaging) {
                    // Rows are removed from the higher index down. Taking index 5 first leaves
                    // staffid at 1. Removing index 1 first would shift departid into index 5, and
                    // departid would be dropped instead of filterBills.
                    items.removeAt(5) // filterBills
                    items.removeAt(1) // staffid
                }
            }
    }
}
