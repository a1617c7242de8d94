package app.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import app.adapter.GoodsTableAdapter
import app.api.LoaderFactory
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import loader.DataCallback

/**
 * The list reports of the daily report (DailyReport: 收入 mode 3, 费用 mode 5) and of the report
 * screen (Report: 库存 mode 4): one table row per record of the chosen date, with the columns the
 * server names. The rows are what DailyReport hands on to the detail lists (IncomeList,
 * CostDailyList), so each load asks for the same call those lists ask for the same report
 * (39 收入日报, 36 费用日报); the stock report uses the current-stock list call of NowStockList (91),
 * filtered by the text [onFilterClick] asks for.
 */
class ReportListFragment : BaseFragment2() {
    private var mode = 0
    private var date: String = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate())
    private var filter = ""
    private var rows: MutableList<Map<String, String>> = ArrayList()
    private var adapter: TableAdapter? = null

    /** Sets the report kind (3 收入, 4 库存, 5 费用); returns this fragment for chaining. */
    fun setMode(mode: Int): ReportListFragment {
        this.mode = mode
        if (adapter != null) load()
        return this
    }

    fun getRows(): List<Map<String, String>> = rows

    fun getDate(): String = date

    /** Takes a new date and reloads when the list is shown. */
    fun setDate(date: String) {
        this.date = date
        if (adapter != null) load()
    }

    /** Asks for a search text (name or code) and reloads with it. */
    fun onFilterClick() {
        val context = context ?: return
        val input = EditText(context)
        input.setText(filter)
        input.hint = "输入名称或编码查询"
        AlertDialog.Builder(context)
            .setTitle("选择查询")
            .setView(input)
            .setPositiveButton("确定") { _, _ ->
                filter = input.text.toString()
                load()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = LinearLayout(inflater.context)
        root.orientation = LinearLayout.VERTICAL
        val list = ListView(inflater.context)
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val tableAdapter = TableAdapter(this)
        tableAdapter.bindListView(list, false)
        list.adapter = tableAdapter
        adapter = tableAdapter
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    private fun load() {
        val callback = object : DataCallback {
            override fun onSuccess(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean) {
                val table = adapter ?: return
                rows = ArrayList(data)
                table.setHeaderTitles(fields)
                table.setItems(rows)
                table.notifyDataSetChanged()
            }

            override fun onError(message: String, cause: Exception?) {
                DialogUtils.showMessage(activity, message)
            }
        }
        val userId = BaseApplication.getUserID()
        when (mode) {
            3 -> LoaderFactory.create(this, 0).load(callback, 39, PAGE_SIZE, 1, 0, date, 0, userId)
            5 -> LoaderFactory.create(this, 0).load(callback, 36, PAGE_SIZE, 1, 0, date, 0, userId)
            4 -> LoaderFactory.create(this, 0).load(callback, 91, filter, "", userId, PAGE_SIZE, 1, "101", "", "", 0, 1)
        }
    }

    /** The table: one cell per column the server names, in its order. */
    private class TableAdapter(fragment: ReportListFragment) : GoodsTableAdapter(fragment.requireContext()) {
        override fun bindRow(row: RowHolder, position: Int) {
            val data = getItem(position) ?: return
            val names = titles ?: return
            for (i in row.cells.indices) {
                if (i < names.size) {
                    row.cells[i].visibility = View.VISIBLE
                    row.cells[i].text = data[names[i]]
                } else {
                    row.cells[i].visibility = View.GONE
                }
            }
        }
    }

    companion object {
        private const val PAGE_SIZE = 1000
    }
}
