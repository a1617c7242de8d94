/*
 * Lists the rows for one detail ID and lets the user check rows and enter quantities through
 * ProductDetailAdapter. The adapter writes that state into each row map as "clk" and "num".
 * onCreate reads the intent extras and calls requestDetails, and onDataLoaded appends the returned
 * rows to the adapter. When the action button is pressed, the checked rows are validated against
 * maxNum. They are then handed back through StringUtils.selectedBundle with result code 183.
 */
package com.fensatra.t1fxzyb.activity

import app.adapter.BaseListAdapter
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import binding.ListHolder
import com.fensatra.pro.R
import java.math.BigDecimal
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.StringUtils

class ImportHistoryPcResult : MenuSearchActivity() {
    /**
     * The adapter edits these row maps in place, so its items always hold the current selection
     * state.
     */
    val adapter: BaseListAdapter<MutableMap<String, String>> by lazy {
        return@lazy ProductDetailAdapter(this)
    }

    private var detailId: Int = 0
    /**
     * Both values default to 0 when the extra is missing, and with maxNum 0 any positive total is
     * rejected.
     */
    private var maxNum: Int = 0
    /**
     * The list container binding is exposed to the adapter through listHolderOf, which uses it for
     * scrolling.
     */
    private val listHolder by lazy {
        return@lazy ListHolder.bind(binding.root.findViewById<View>(R.id.listContainer))
    }

    private fun requestDetails() {
        presenter.query(
            this,
            REQUEST_CODE,
            detailId,
            BaseApplication.getUserID()
        )
    }

    public override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        drawerEnabled = false
        titleClickable = true
        searchPartVisible = false
        pullRefreshEnabled = false
        pullLoadEnabled = false
        showMoreButton = true
        moreIconRes = R.drawable.ic_baseline_check_32_white
        val intent: Intent = getIntent()
        detailId = intent.getIntExtra("调单明细ID", 0)
        maxNum = intent.getIntExtra("maxNum", 0)
        titleText = intent.getStringExtra("title")
        requestDetails()
        contentList.setOnScrollListener(object : AbsListView.OnScrollListener {
            public override fun onScrollStateChanged(absListView: AbsListView?, scrollState: Int) {
                // State 1 is AbsListView.SCROLL_STATE_TOUCH_SCROLL, so focus and the keyboard are
                // dropped as soon as a drag starts.
                if (scrollState == 1) {
                    clearFocusAndHideKeyboard()
                }
            }

            public override fun onScroll(absListView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })
    }

    public override fun onActionViewClick() {
        super.onActionViewClick()
        // Clearing focus first makes a focused quantity field's focus-loss handler store its text
        // in the row before the rows are read.
        clearFocusAndHideKeyboard()
        val selectedRows = ArrayList<HashMap<String, String>>()
        var totalNum = BigDecimal(0)

        for (item in adapter.items) {
            // Each checked row is copied, its "num" is renamed to 数量, and it is tagged with the
            // detail ID and type "2". For example, checked quantities 3 and 2 give a total of 5,
            // which is rejected when maxNum is 4.
            if (AppUtils.toBoolean(item["clk"])) {
                val row = HashMap<String, String>(item)
                totalNum = totalNum.add(AppUtils.toBigDecimal(row["num"]))
                row["数量"] = row["num"]?:""
                row["调单明细ID"] = (detailId ?: 0).toString()
                row["调单类型"] = "2"
                row.remove("num")
                selectedRows.add(row)
            }
        }
        if (totalNum.compareTo(AppUtils.toBigDecimal(maxNum)) > 0) {
            DialogUtils.show(this, "勾选商品批次的本次数量合计大于可执行数量！")
            return
        }
        // When no row is checked the total stays zero, so this check also catches an empty
        // selection.
        if (totalNum.compareTo(AppUtils.toBigDecimal(0)) == 0) {
            DialogUtils.show(this, "未填写商品批次的数量！")
            return
        }
        // A total above zero is not enough, because every checked row must carry a quantity of its
        // own.
        for (map in selectedRows) {
            if (AppUtils.toBigDecimal(map["数量"]).compareTo(BigDecimal(0)) == 0) {
                DialogUtils.show(this, "所勾选批次未填写数量！")
                return
            }
        }
        val intent = Intent()
        val bundle = Bundle()
        // The rows travel through the static selectedBundle, while the result intent carries only
        // the ok flag.
        if (selectedRows.isNotEmpty()) {
            bundle.putParcelable("selected", ParcelableList(selectedRows))
            StringUtils.selectedBundle = bundle
            intent.putExtra("ok", true)
        }
        // 183 matches REQUEST_CODE.
        setResult(183, intent)
        finish()
    }

    protected override fun onRefreshData() {
        super.onRefreshData()
        requestDetails()
    }

    protected override fun loadData() {
        contentList.setAdapter(adapter)
    }

    public override fun onDataLoaded(
        list: List<MutableMap<String, String>>?,
        strArr: Array<String>?,
        z: Boolean
    ) {
        super.onDataLoaded(list, strArr, z)
        // Rows are appended only when the flag is false.
        if (!z) {
            adapter.addAll(list)
        }
    }

    companion object {
        @JvmField
        internal val REQUEST_CODE: Int = 183
        @JvmStatic
        fun listHolderOf(importHistoryPcResult: ImportHistoryPcResult): ListHolder {
            return importHistoryPcResult.listHolder
        }
    }
}
