/*
 * Shows a table of per-goods sales totals for one branch over a date range. Three flags from the
 * search dialog narrow the results. The column titles set in onCreate also serve as keys into each
 * row map and the totals map. readArguments reads the goods name and query type, loadOrders sends
 * report query 152, and onDataLoaded appends the rows, updates the footer and advances the page.
 * bindItem and updateTotal both walk visibleColumns, placing the first two visible columns in the
 * fixed title area and the rest in the scrolling area.
 */
package app.report

import app.adapter.BaseListAdapter
import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import app.api.ReportQuery
import app.util.FormatStyle
import app.util.DialogUtils as Utils
import app.util.toFormatMask
import com.fensatra.t1fxzyb.activity.BaseApplication
import entry.SqlDataResponse
import java.math.BigDecimal

class BranchSalesSummaryFragment : StatisticFilterBase() {

	private var goodsName = ""
	/**
	 * One flag per search-dialog choice, in header order; all start unchecked, so the first
	 * request sends only "0".
	 */
	private var disableChoices = booleanArrayOf(false, false, false)
	private var queryType = 0

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		titles = arrayOf("商品编码", "商品名称", "销售数量", "销售金额", "销售均价", "单位", "规格", "型号")
		// Every column starts visible; updateTotal and bindItem count positions over this array,
		// so it must stay the same length as titles.
		visibleColumns = BooleanArray(titles.size) { true }
	}

	override fun loadOrders() {
		// 1-based positions of the first three checked choices, always followed by 0
		val choices = disableChoices.sliceArray(0..2)
		val states = StringBuilder(choices.indices.filter{ choices[it] }.joinToString(",") { (it+1).toString() })
		// For example, flags true, false, true give "1,3,0"; no flags give "0".
		states.append(if (states.isNotEmpty()) ",0" else "0")
		val dataCapture = apiService.query(
			id = 152,
			body = ReportQuery(
				pageSize,
				page,
				startDate,
				endDate,
				goodsName,
				branchId,
				1,
				goodsId,
				states,
				queryType,
				1,
				BaseApplication.getUserID()
			)
		).map(responseHandler)
		// On error, onLoadError stops the refresh indicators itself before showing the error.
		dataCapture.subscribe(lifecycle, ::onDataLoaded, ::onLoadError, ::onLoadFinished)
	}
	private fun onDataLoaded(response: SqlDataResponse) {
		val list = response.toMapList()
		// Appends every row of the response except the last one.
		adapter.addAll(list.subList(0, list.lastIndex))
		updateTotal(totals)
		++page
	}
	private fun onLoadFinished() {
		binding.refresh.finishRefresh()
		binding.refresh.finishLoadMore()
	}
	private fun onLoadError(error: Throwable) {
		onLoadFinished()
		Utils.showError(context, error)
	}

	override fun readArguments(bundle: Bundle) {
		super.readArguments(bundle)
		goodsName = bundle.getString("goodsname", "")
		queryType = bundle.getInt("queryType", 0)
	}

	override fun showFooterView() {
		super.showFooterView()
		setEnableRefresh(true)
		// Pull-to-refresh stays on while loading more is turned off.
		setEnableLoadMore(false)
	}

	override fun updateTotal(total: Map<String, BigDecimal>) {
		// Footer slots exist only for visible columns past the first two. With all eight visible,
		// size is 6: the quantity column lands in slot 0 and the amount column in slot 1. With
		// column 0 hidden, the quantity column falls into the title area and gets no slot.
		val size = visibleColumns.count{ it } - 2
		val footer = SparseArray<String>(size)
		var visiblePos = 0
		visibleColumns.forEachIndexed { index, visible ->
			if (!visible) return@forEachIndexed
			if (visiblePos >= 2) {
				footer.put(visiblePos-2, when(index){
					2->total[titles[index]].toFormatMask(FormatStyle.NUMERIC)
					// The amount total shows as "***" when the user may not view amounts.
					3->if (isCanViewAmount)total[titles[index]].toFormatMask(FormatStyle.CASH) else "***"
					else->""
				})
			}
			++visiblePos
		}
		(adapter as BasicStatisticAdapter).updateFooter(footer, size)
	}

	override fun isSummaryColumn(column: Int): Boolean {
		// True only for column 0.
		return column+2 == 2
	}

	override fun onSearchOpened() {
		val headers = arrayOf("停用", "停购", "停销")
		val onItemCheck = { checked: BooleanArray, cancel: Boolean ->
			if (!cancel) {
				for (pos in checked.indices) {
					disableChoices[pos] = checked[pos]
				}
				refresh()
			}
			Unit
		}
		// The dialog gets a copy, so cancelling leaves the current choices untouched; only a
		// confirmed choice is written back and reloads the list.
		Utils.showChoiceDialog(context, headers, disableChoices.copyOf(), onItemCheck, true)
	}

	override fun <T : BaseListAdapter<Map<String, String>>.ViewHolder> bindItem(holder: T, position: Int, isCanViewAmount: Boolean) {
		val item = adapter.getItem(position) ?: return
		val viewHolder = holder as BasicStatisticAdapter.RowHolder
		var dstTextViewPos = 0
		var dstTextView: TextView
		val textTitle = (viewHolder.scrollLayout.getChildAt(0) as TextView)
		// Every visible cell is set to one fifth of the adapter's item padding.
		val maxWidth = (adapter as BasicStatisticAdapter).itemPadding / 5
		for (index in 0..titles.lastIndex) {
			if (visibleColumns[index]) {
				// The first two visible columns go into titleColumn and the rest into scrollLayout
				// at offset -2, under their headings. Missing cells are created from the first scroll cell.
				dstTextView = (if (dstTextViewPos < 2) {
					viewHolder.titleColumn.getChildAt(dstTextViewPos) as? TextView
				} else {
					viewHolder.scrollLayout.getChildAt(dstTextViewPos-2) as? TextView
				}) ?: adapter.addLimitTextView(viewHolder.scrollLayout, textTitle)
				dstTextView.visibility = View.VISIBLE
				dstTextView.text = when(index) {
					// Column 3 is formatted as cash and column 4 as a price; both show "***"
					// without amount permission.
					3, 4->{
						if (isCanViewAmount) {
							if (index == 3) {
								item[titles[index]].toFormatMask(FormatStyle.CASH)
							} else {
								item[titles[index]].toFormatMask(FormatStyle.PRICE)
							}
						} else {
							"***"
						}
					}
					else->item[titles[index]]
				}
				++dstTextViewPos
				if (dstTextView.width != maxWidth) {
					dstTextView.width = maxWidth
				}
			}
		}
		// Hides scrollLayout cells left over from a row bound with more visible columns. With six
		// visible columns, cells from index 4 on are hidden.
		for (position in dstTextViewPos-2..titles.lastIndex) {
			viewHolder.scrollLayout.getChildAt(position)?.visibility = View.GONE
		}
	}

}
