/*
 * Adds a column chooser to the statistic reports. On confirm it writes the choices into
 * visibleColumns in place, rebuilds the header from the visible titles and rebinds all rows.
 * Footer totals are rebuilt even on cancel.
 */
package app.report

import app.adapter.GoodsTableAdapter as BasicStatisticAdapter
import app.util.DialogUtils

open class StatisticFilterBase : BaseBillFragment2() {

    override fun onActionViewClick() {
        DialogUtils.showMultiChoice(context, titles, visibleColumns.copyOf(), { choices, cancelled ->
            if (!cancelled) {
                for (i in visibleColumns.indices) {
                    visibleColumns[i] = choices[i]
                }
                (adapter as BasicStatisticAdapter).setHeaderTitles(
                    titles.filterIndexed { index, _ -> visibleColumns[index] }.toTypedArray()
                )
                adapter.notifyDataSetChanged()
            }
            updateTotal(totals)
        }, false, 2)
    }
}
