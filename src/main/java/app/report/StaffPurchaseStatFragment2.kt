/*
 * Filter form for staff purchase statistics. The additions button lets the user choose which of
 * four purchase bill types to include, all chosen at first. Search checks a permission flag loaded
 * from the "ordergoods" config. If the flag is set, it opens StaffPurchaseStatFragment with the
 * copied arguments, the chosen bill types as a boolean array in dialog order, the bill type name
 * and a title.
 */
package app.report

import android.os.Bundle
import android.view.View
import app.util.ConfigLoader
import app.util.DialogUtils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

class StaffPurchaseStatFragment2 : BaseBillFragment() {

	private var billTypeChoices = BooleanArray(4) { true }

	override fun onClick(view: View?) {
		when(view?.id ?: 0) {
			R.id.additions -> {
				val billTypes = arrayOf("进货单", "进货退货单", "进货换货单", "受托结算单")
				val onItemCheck = { checked: BooleanArray, cancel: Boolean ->
					if (!cancel) {
						// The confirmed array replaces the stored one, so the next dialog opens
						// with these choices.
						billTypeChoices = checked
						buildString {
							for (position in checked.indices) {
								if (checked[position]) {
									append(billTypes[position])
									append(',')
								}
							}
							if (isNotEmpty()) {
								deleteCharAt(length-1)
							}
						}
					}
					Unit
				}
				// Passing a copy means cancelling leaves billTypeChoices as it was.
				DialogUtils.showChoiceDialog(context, billTypes, billTypeChoices.copyOf(), onItemCheck, false)
			}
			R.id.search -> {
				clearSearchFocus()
				ConfigLoader(this, "ordergoods").loadWithCallback { item ->
					val isChecked = item["订单查询"] as Boolean
					if (!isChecked) {
						DialogUtils.showMessage(context, "您尚未被授权执行该功能！")
					} else {
						val bundle = Bundle(requireArguments()).apply {
							putString("ordertypename", getString("name", ""))
							putBooleanArray("billTypes", billTypeChoices)
							putString("title", "职员进货统计")
						}
						(activity as BaseFragmentActivity).showFragment(StaffPurchaseStatFragment().apply {
							arguments = bundle
						})
					}
				}
			}
			else -> super.onClick(view)
		}
	}

	/** The filter rows StaffPurchaseStatFragment reads: date range, staff, goods, partner, stock and department. */
	override fun getShowItems(): List<BillShownItem> = listOf(
		BillShownItem("日期", "日期", "日期", ViewType.Custom.toFlag()),
		BillShownItem("staffid", "经手人", "staff", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF),
		BillShownItem("goodsid", "商品名称", "goodsname", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.GOODS),
		BillShownItem("partnerid", "往来单位", "partner", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER),
		BillShownItem("stockid", "仓库", "stock", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STOCK),
		BillShownItem("departid", "部门", "depart", ViewType.Text + ShowType.NORMAL_TEXT + ClickType.DEPART)
	)
}
