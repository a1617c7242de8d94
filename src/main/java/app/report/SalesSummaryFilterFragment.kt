/*
 * Filter form for the branch terminal sales summary, with date, branch, goods and query type rows.
 * Its search button opens BranchSalesSummaryFragment with a copy of the arguments and a title.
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

class SalesSummaryFilterFragment: BaseBillFragment() {

	private var filterText = ""

	override fun onClick(view: View?) {
		// A null view has no id, so it falls through to the base handler.
		when(view?.id) {
			R.id.search-> {
				val bundle = Bundle(requireArguments()).apply {
					putString("title", "机构终端销售汇总表")
				}
				(activity as BaseFragmentActivity).showFragment(BranchSalesSummaryFragment().apply{
					arguments = bundle
				})
			}
			else->super.onClick(view)
		}
	}

	override fun getShowItems(): List<BillShownItem> {
		return listOf(
			BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
			BillShownItem("branchid", "机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)),
			BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.GOODS)),
			BillShownItem("queryType", "查询类型", "", ViewType.Spinner.toFlag()))
	}

	override fun bindSpinner(spinner: Spinner, item: BillShownItem) {
		// Every spinner row gets the query type list; queryType is the only spinner row here, and
		// an unsaved value selects entry 0.
		spinner.adapter = ArrayAdapter(requireContext(), R.layout.spinneritem, R.id.textView, resources.getStringArray(R.array.query_type))
		val select = delegateItem.readValue(Int::class.java, null, item.key) ?: 0
		spinner.setSelection(select)
	}
}
