/*
 * Filter screen for the order tracking report: it shows date, staff, partner and bill state rows,
 * and the search button opens BillStatisticFragment with the current arguments. The bill state
 * choices are kept as a bit mask in selectedMask. onCreate restores that mask from user
 * preferences, and onDestroyView stores it again under the same key. onItemClick turns the mask
 * into dialog checkboxes and, on confirm, back into a mask and a comma-joined name list written to
 * the delegate item.
 */
package app.report

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import app.bill.ParcelableBundle
import app.util.ConfigLoader
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseFragmentActivity
import entry.BillShownItem
import entry.ClickType
import entry.ShowType
import entry.ViewType

/**
 * 订单全程跟踪表
 */
class OrderTrackingFragment : BillFilterFragment4() {
	/**
	 * Bit i set means bill state choice i is selected; the default 0x7f selects the first seven.
	 */
	private var selectedMask = 0x7fL
	override fun getShowItems(): List<BillShownItem> {
		return listOf(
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
				ViewType.Text + ShowType.NORMAL_TEXT + ClickType.STAFF
			),
			BillShownItem(
				"partnerid",
				"往来单位",
				"partner",
				ViewType.Text + ShowType.NORMAL_TEXT + ClickType.PARTNER
			),
			BillShownItem(
				"status",
				"单据状态",
				"billState",
				ViewType.Text + ShowType.NORMAL_TEXT + ClickType.CUSTOM
			)
		)
	}

	override fun onClick(v: View?) {
		if (v?.id == R.id.search) {
			this.clearSearchFocus()
			// The report fragment is created only after the ordergoods config has loaded.
			val config = ConfigLoader(this, "ordergoods")
			config.loadWithCallback {
				// Copies the arguments so the added keys do not change this fragment's own Bundle.
				val arguments = Bundle(this.requireArguments())
				arguments.putString("ordertypename", arguments.getString("name", ""))
				arguments.putString("title", "销售订单全程跟踪表")
				val billStatisticFragment: Fragment = BillStatisticFragment()
				billStatisticFragment.arguments = arguments
				(activity as BaseFragmentActivity).showFragment(billStatisticFragment)
			}
		} else super.onClick(v)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		var status =
			PrefsHelper.getUserValue(requireContext(), "${this::class.java.simpleName}status", 0L)
		// A stored value of zero or less falls back to the default mask.
		if (status <= 0) {
			status = selectedMask
		}
		selectedMask = status
	}

	override fun onDestroyView() {
		super.onDestroyView()
		PrefsHelper.putUserValue(
			requireContext(),
			"${this::class.java.simpleName}status",
			selectedMask
		)
	}

	override fun onItemClick(v: View, billShownItem: BillShownItem) {
		this.currentItem = billShownItem
		if (billShownItem.clickType() == ClickType.CUSTOM) {
			val choices = resources.getStringArray(R.array.cs_dd_track_status)
			val length = choices.size
			var mask = selectedMask
			// A mask of zero or less starts with every box checked. Otherwise boxes start
			// unchecked, and the loop sets box i from bit i, stopping once no set bits remain;
			// mask 0x5 with four choices gives true, false, true, false.
			val status = BooleanArray(length) { selectedMask <= 0x0 }
			for (index in 0..<length) {
				if (mask <= 0) break
				status[index] = (mask and 0x1L == 0x1L)
				mask = mask.ushr(1)
			}
			DialogUtils.showMultiChoiceDialog(
				context, choices, status,
				{ selected: BooleanArray, cancel: Boolean ->
					if (!cancel) {
						for (index in selected.indices) {
							status[index] = selected[index]
						}
						val names = StringBuilder()
						var index = 0
						// Rebuilds the mask from the confirmed boxes; this local shadows the
						// field, hence the qualified names below. Checking choices 0 and 2 gives
						// mask 5 and their two names joined by a comma.
						var selectedMask = 0L
						for (i in status) {
							if (i) {
								names.append(choices[index])
								names.append(',')
								selectedMask = selectedMask or (0x1L shl index)
							}
							index++
						}
						this@OrderTrackingFragment.selectedMask = selectedMask
						if (names.isNotEmpty()) {
							names.deleteCharAt(names.lastIndex)
						}
						// The item key receives the mask and the show key the readable names.
						this@OrderTrackingFragment.delegateItem.writeValue(
							null,
							billShownItem.key,
							this@OrderTrackingFragment.selectedMask
						)
						this@OrderTrackingFragment.delegateItem.writeValue(
							null,
							billShownItem.showKey,
							names.toString()
						)
					}
				},
				false,
				1
			)
		} else {
			super.onItemClick(v, billShownItem)
		}
	}
}
