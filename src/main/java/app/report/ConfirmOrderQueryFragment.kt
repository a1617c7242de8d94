/*
 * Filter form for the branch order-confirmation query, with date, requesting branch, bill number,
 * staff and department rows. The search button opens SalesDetailFragment with a copy of this
 * fragment's arguments plus a title. Picking the branch row opens the branch chooser instead of
 * the base handling.
 */
package app.report

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import com.fensatra.t1fxzyb.activity.BranchGroupChoice
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class ConfirmOrderQueryFragment : BaseBillFragment() {

	override fun onClick(view: View?) {
		when(view?.id ?: 0) {
			R.id.search -> {
				// Copying leaves the incoming arguments unchanged while the detail fragment gets
				// its own title.
				val bundle = Bundle(requireArguments()).apply{
					putString("title", "机构要货确认单查询")
				}
				(activity as BaseFragmentActivity).showFragment(SalesDetailFragment().apply{
					arguments = bundle
				})
			}
			else -> super.onClick(view)
		}
	}

	override fun onItemClick(title: View, item: BillShownItem) {
		// Stored for every key, including keys passed on to the base class.
		currentItem = item
		when(item.key) {
			"branchid" -> {
				val intent = Intent(context, BranchGroupChoice::class.java).apply {
					putExtra("callno", 142)
					putExtra("queryBranch", 910)
					putExtra("title", "机构选择列表")
				}
				startActivityForCode(intent, 0)
			}
			else->super.onItemClick(title, item)
		}
	}

	override fun getShowItems(): List<BillShownItem> = listOf(
		BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
		BillShownItem("branchid", "要货机构", "branch", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.ORGANIZED)),
		BillShownItem("orderno", "单据编号", "orderno", ViewType.InputText.plus(ShowType.NORMAL_TEXT)),
		BillShownItem("staffid", "分管业务员", "staff", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.STAFF)),
		BillShownItem("departid", "分管部门", "depart", ViewType.Text.plus(ShowType.NORMAL_TEXT).plus(ClickType.DEPART)))

}
