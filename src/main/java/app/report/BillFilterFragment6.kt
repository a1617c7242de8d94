/*
 * Adds an institution receivable/payable query filter to the shared bill-filter screen.
 * getShowItems declares the five filter rows, and bindSpinner supplies choices for the two spinner
 * rows. onActivityResult stores the institution code picked in a child screen. onClick on the
 * search button passes the collected arguments, plus a title, to an OrganizeSummaryPage shown by
 * the host activity.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.fragment.app.Fragment

import app.util.ParcelableList

import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**机构应收应付查询*/
class BillFilterFragment6 : BaseBillFragment() {
    override fun onClick(v: View?) {
        if (v?.id == R.id.search) {
            // The arguments are copied, so adding the title does not change this fragment's own
            // arguments. The result page gets every filter value already held there.
            val bundle = Bundle(requireArguments())
            bundle.putString("title", "机构应收应付查询")
            val page: Fragment = OrganizeSummaryPage()
            page.arguments = bundle
            (activity as BaseFragmentActivity).showFragment(page)
        } else super.onClick(v)
    }
    override fun bindSpinner(spinner: Spinner, showItem: BillShownItem) {
        spinner.adapter = when (showItem.key) {
            "dateType" -> ArrayAdapter(requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.bill_date_type))

            "targetType" -> ArrayAdapter(requireContext(),
                R.layout.spinneritem,
                R.id.textView,
                resources.getStringArray(R.array.jg_audit_staus))
            else -> {
                // Only "dateType" and "targetType" are declared as spinner rows in getShowItems,
                // so any other key throwing here marks a row added without matching choices.
                throw NotImplementedError()
            }
        }

        // Restores the saved index for this key, falling back to the first entry when nothing was
        // stored.
        spinner.setSelection(delegateItem.readValue(Int::class.java, null, showItem.key) ?: 0)
    }

    override fun getShowItems(): List<BillShownItem> {
        return listOf(
            BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
            BillShownItem("branchid", "机构名称", "branch",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.ORGANIZED),
            BillShownItem("staffid", "对口联系人", "staff",
                ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
            BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
            BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag())
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
//        子项返回
        super.onActivityResult(requestCode, resultCode, data)
        val bundle = data?.extras
        if (bundle != null) {
            when (resultCode) {
                // Only result code 142 is handled. The first row of the returned "select" list
                // supplies its "编码" value as organize_code, or an empty string if the key is
                // missing. An empty list or missing "select" leaves the value unchanged.
                142 -> bundle.getParcelable<ParcelableList<Map<String, String>>>("select")?.items?.firstOrNull()?.let {
                    delegateItem.writeValue(null, "organize_code", it["编码"] ?: "")
                }
            }
        }
    }
}
