package app.report

import android.os.Bundle
import android.view.View
import app.util.PermissionLoader
import app.util.Utils
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity

class StaffPurchaseStatFragment2 : BaseBillFragment() {

	/**
	 * Four bill types, all selected by default, in the order of billTypes below.
	 */
	private var billTypeChoices = BooleanArray(4) { true }

	override fun onClick(view: View?) {
		when(view?.id ?: 0) {
			R.id.additions -> {
				val billTypes = arrayOf("进货单", "进货退货单", "进货换货单", "受托结算单")
				val onItemCheck = { checked: BooleanArray, cancel: Boolean ->
					if (!cancel) {
						// Keeps the dialog's array itself; it is already separate because a copy
						// was passed in.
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
				// A copy is passed so cancelling leaves billTypeChoices unchanged.
				Utils.showChoiceDialog(context, billTypes, billTypeChoices.copyOf(), onItemCheck, false)
			}
			R.id.search -> {
				clearSearchFocus()
				PermissionLoader(this, "ordergoods").loadWithCallback { item ->
					val isChecked = item["订单查询"] as Boolean
					// The statistics open only when the order query permission is granted.
					if (!isChecked) {
						Utils.showPrompt(context, "您尚未被授权执行该功能！")
					} else {
						val bundle = Bundle(requireArguments()).apply {
							putString("ordertypename", getString("name", ""))
							// The receiver reads bill type flags by position, matching billTypes.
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

}
