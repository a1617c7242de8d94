/*
 * Loads the daily report's partner rows and shows them in a list table whose column headers come
 * from the server. Every load goes through load(), which picks the server call from mode and sends
 * the chosen date, and for the sales call also the grouping type. Loads start in onViewCreated,
 * after onCreateView has built the adapter. After that, setMode, setDate and a change in the
 * grouping spinner each start a reload. Each load takes a new sequence number, and an answer is
 * used only if its number is still the latest, so a slow earlier answer cannot overwrite a newer
 * one.
 */
package report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import app.adapter.GoodsTableAdapter
import app.api.LoaderFactory
import app.report.BaseFragment2
import app.util.DialogUtils
import app.util.StringUtils
import com.fensatra.t1fxzyb.activity.BaseApplication
import loader.DataCallback

/**
 * The partner tabs of the daily report (DailyReport: 应收 mode 6, 应付 7, 销售 8, 采购 9): the day's
 * rows per partner for the chosen date, as a table with the columns the server names. The rows
 * ([getCustomers]) are what DailyReport hands on to the detail lists, so each load asks for the
 * call those lists use for the same report (TodayIncome 19 / 20, DailySalesList 30, TodaySalePur
 * 22). The sales tab also offers the grouping the sales list takes ([getType]: 0 goods, 2
 * customer, 3 sales bill).
 */
class CustomerReportFragment : BaseFragment2() {
    /**
     * Chooses the server call in load(). Only 6 to 9 load anything; any other value leaves the
     * table as it is.
     */
    private var mode = 0
    private var type = 0
    private var filterEnabled = false
    private var date: String = StringUtils.DATE_FORMAT.format(BaseApplication.getServerDate())
    private var customers: MutableList<Map<String, String>> = ArrayList()
    private var adapter: TableAdapter? = null
    private var typeSpinner: Spinner? = null
    /**
     * Raised by each load(). For example, if load 1 and then load 2 are started, the later answer
     * to load 1 sees 1 != 2 and is dropped.
     */
    private var loadSeq = 0

    fun setMode(mode: Int) {
        this.mode = mode
        // Before onCreateView the adapter is null and there is no table to fill, so only the mode
        // is stored and onViewCreated loads with it later.
        if (adapter != null) load()
    }

    /** Shows the grouping choice (sales tab only). */
    fun setFilterEnabled(enabled: Boolean) {
        filterEnabled = enabled
        // The spinner may not exist yet. In that case onCreateView applies filterEnabled when it
        // creates the spinner.
        typeSpinner?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun getCustomers(): List<Map<String, String>> = customers

    fun getType(): Int = type

    fun getDate(): String = date

    fun setDate(date: String) {
        this.date = date
        if (adapter != null) load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        val spinner = Spinner(context)
        spinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, TYPE_NAMES)
        // indexOf gives -1 for a type not in TYPES, so the first entry is selected instead.
        spinner.setSelection(TYPES.indexOf(type).coerceAtLeast(0))
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // A selection equal to the current type starts no reload. This stops the spinner's
                // own first selection from repeating the load of onViewCreated.
                if (type != TYPES[position]) {
                    type = TYPES[position]
                    load()
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
        spinner.visibility = if (filterEnabled) View.VISIBLE else View.GONE
        typeSpinner = spinner
        root.addView(spinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val list = ListView(context)
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val table = TableAdapter(this)
        table.bindListView(list, false)
        list.adapter = table
        adapter = table
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        load()
    }

    private fun load() {
        val seq = ++loadSeq
        val callback = object : DataCallback {
            override fun onSuccess(data: List<Map<String, String>>, fields: Array<String>, isEmpty: Boolean) {
                if (seq != loadSeq) return
                val table = adapter ?: return
                // Keeps a copy of the rows, because getCustomers hands these rows on to the detail
                // lists.
                customers = ArrayList(data)
                table.setHeaderTitles(fields)
                table.setItems(customers)
                table.notifyDataSetChanged()
            }

            override fun onError(message: String, cause: Exception?) {
                // Errors are shown even for a load that is no longer the latest.
                DialogUtils.showMessage(activity, message)
            }
        }
        val userId = BaseApplication.getUserID()
        val loader = LoaderFactory.create(this, 0)
        when (mode) {
            6 -> loader.load(callback, 19, PAGE_SIZE, 1, "", "", "", date, 0, userId)
            7 -> loader.load(callback, 20, PAGE_SIZE, 1, "", "", "", date, 0, userId)
            // Only the sales call sends the grouping type and has no 1 after PAGE_SIZE. The other
            // calls share one argument order, and purchases (mode 9) adds a trailing -1.
            8 -> loader.load(callback, 30, PAGE_SIZE, "", date, 0, type, userId)
            9 -> loader.load(callback, 22, PAGE_SIZE, 1, "", "", "", date, 0, userId, -1)
        }
    }

    /** The table: one cell per column the server names, in its order. */
    private class TableAdapter(fragment: CustomerReportFragment) : GoodsTableAdapter(fragment.requireContext()) {
        override fun bindRow(row: RowHolder, position: Int) {
            val data = getItem(position) ?: return
            val names = titles ?: return
            // Cells beyond the number of columns are hidden. Columns beyond the number of cells
            // are not shown.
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
        private val TYPE_NAMES = arrayOf("商品明细", "客户", "销售单")
        /**
         * Runs in parallel with TYPE_NAMES: spinner position 1 ("客户") gives type 2.
         */
        private val TYPES = intArrayOf(0, 2, 3)
    }
}
