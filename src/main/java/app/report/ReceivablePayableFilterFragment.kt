/*
 * Filter form for receivables and payables, with date, contact, branch and partner rows plus
 * spinners for statistic type and date type. Search stops without a branch when branch support is
 * on. Otherwise it opens PayableStatisticFragment with the copied arguments, a title and the bill
 * type name. The branch row opens the branch chooser with its own query code, and bindSpinner
 * fills each spinner from a string array chosen by the row key.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class ReceivablePayableFilterFragment: BaseBillFragment() {

	override fun getShowItems(): List<BillShownItem> {
		return mutableListOf(
			BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
			BillShownItem("staffid", "对口联系人", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
			BillShownItem("branchid", "营业机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)),
			BillShownItem("partnerid", "往来单位", "partner", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.PARTNER)),
			BillShownItem("targetType", "统计类型", "", ViewType.Spinner.toFlag()),
			BillShownItem("dateType", "日期类型", "", ViewType.Spinner.toFlag()))
	}

	override fun onClick(view: View?) {
		when(view?.id ?: 0) {
			R.id.search-> {
				// A branch id of 0 means none has been chosen; without branch support the check is
				// skipped.
				if (delegateItem.getInt("branchid") == 0 && BaseApplication.isBranchSupport()) {
					DialogUtils.showMessage(activity, "请选择营业机构!")
					return
				}
				clearSearchFocus()
				val bundle = Bundle(requireArguments()).apply {
					// Reads "name" from the copied bundle, so the value is empty if the arguments
					// had none.
					putString("ordertypename", getString("name", ""))
					putString("title", "单位应收应付")
				}
				(activity as BaseFragmentActivity).showFragment(PayableStatisticFragment().apply{
					arguments = bundle
				})
			}
			else->super.onClick(view)
		}
	}

	override fun onItemClick(title: View, item: BillShownItem) {
		when(item.key) {
			"branchid"-> {
				val intent = Intent(context, BranchGroupChoice::class.java).apply {
					putExtra("callno", 142)
					putExtra("queryBranch", 91)
					putExtra("report", 0)
					putExtra("title", "机构选择列表")
				}
				startActivityForCode(intent, 0)
			}
			else->super.onItemClick(title, item)
		}
	}

	override fun bindSpinner(spinner: Spinner, item: BillShownItem) {
		spinner.adapter = when(item.key) {
			"dateType"->	ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.bill_date_type))
			"targetType"->ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.statistics_types))
			else -> throw NotImplementedError()
		}
		// Falls back to the first entry when no value is stored for the key.
		val select = delegateItem.readValue(Int::class.java, null, item.key) ?: 0
		spinner.setSelection(select)
	}

}
