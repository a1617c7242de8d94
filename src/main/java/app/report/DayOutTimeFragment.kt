/*
 * Loads a paged list for a user-chosen day count. The count can be changed through a numeric
 * dialog and is kept in user preferences. showFooterView restores the stored count, with "5" as
 * the default. A valid dialog entry clears the list, resets the page and reloads. onDestroyView
 * writes the count back.
 */
package app.report

import app.adapter.BaseListAdapter
import android.text.InputType
import android.view.View
import app.util.AppUtils
import app.util.DialogUtils
import app.util.PrefsHelper
import com.fensatra.pro.R
import com.fensatra.t1fxzyb.activity.BaseApplication

// 多少天未进
class DayOutTimeFragment : OrderListFragment4() {
	private var days = "5"
	override fun loadOrders() {
		// Parameters are 176, page size 20, the current page, the day count as text and the user
		// ID. When inserting at top, rows merge in front and the page does not advance.
		dataCapture.load(createDataListener({ mutableList, columns ->
			adapter.setColumns(columns)
			if (adapter.isInsertAtTop) {
				adapter.mergeToFront(mutableList)
			} else {
				adapter.addAll(mutableList.toList())
				page++
			}
		}), listOf(176, 20, page, days, BaseApplication.getUserID()))
	}

	override fun onDestroyView() {
		super.onDestroyView()
		PrefsHelper.putUserValue(requireContext(), "dayOutTime", days)
	}

    override fun openItem(index: Int) {
    }

    override fun onActionViewClick() {
		DialogUtils.showInputDialog(context, "请录入天数", days, InputType.TYPE_CLASS_NUMBER
				or InputType.TYPE_NUMBER_FLAG_SIGNED, true) { text, cancelled ->
			if (cancelled) {
				return@showInputDialog
			}
			val count = AppUtils.toInt(text)
			// Values outside 1..365, such as 0 or 400, show a message and keep the previous count.
			if (count !in 1..365) {
				DialogUtils.showMessage(context, "请录入大于0小于365的天数")
				return@showInputDialog
			}
			// The raw text is stored rather than count, and that text is both sent as the query
			// parameter and saved to preferences.
			days = text
			// Clearing and restarting at page 1 makes the new count's rows replace the old ones
			// instead of appending to them.
			adapter.clear()
			page = 1
			loadOrders()
		}
	}

    override fun createAdapter(): BaseListAdapter<Map<String, String>> {
        return ProductDetailAdapter(context)
    }

    override fun showFooterView() {
        showSecAction = false
        showActionView = true
        showVane = false
        actionResId = R.drawable.ic_baseline_settings_24
        searchBinding.actionView.visibility = View.GONE
        days = PrefsHelper.getUserPreferences(requireContext()).getString("dayOutTime", "5")!!
		adapter.setIdKey("Unit_ID")
    }
}
