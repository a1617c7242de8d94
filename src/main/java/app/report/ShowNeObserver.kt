/*
 * Delegate for the list's showNe flag. Each assignment, but not the initial value, hides the
 * popup's change toggle and the header, then relabels the toggle for the new value.
 */
package app.report

import android.view.View
import android.widget.TextView
import com.fensatra.pro.R
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ShowNeObserver(initialValue: Boolean, private val fragment: OrderListFragment) :
	ObservableProperty<Boolean>(initialValue) {
	override fun afterChange(property: KProperty<*>, oldValue: Boolean, newValue: Boolean) {
		val mTextView = fragment.popupHelper.contentView.findViewById<TextView>(R.id.change)
		mTextView.visibility = View.GONE
		fragment.binding.headerView.visibility = View.GONE
		mTextView.text = if (newValue) "显示所有订单" else "显示未执行完订单商品"
	}
}
