/*
 * Shows a paged, searchable list of branches loaded through SQL query 142 and returns the user's
 * pick to the calling activity. Intent extras choose single or multiple selection and supply query
 * parameters. loadPage builds a positional parameter list from the paging and search state, then
 * appends the rows (advancing pageNo) or merges them at the front of the adapter. In multi-choice
 * mode each row map carries a "choice" string flag toggled on tap, and the check button gathers
 * flagged rows. In single-choice mode a tap finishes at once.
 */
package com.fensatra.t1fxzyb.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.adapter.BaseListAdapter
import app.api.FormRequestBody
import app.util.AppUtils
import app.util.DialogUtils
import app.util.ParcelableList
import app.util.StringUtils
import com.fensatra.pro.R
import entry.SqlDataResponse
import flow.Consumer

class BranchGroupChoice : BaseListActivity() {
    private var queryBranch = 0
    private var multiChoice = false


    private fun loadPage()
    {
        // Parameters are positional, so inserting or reordering an entry shifts every later value
        // the query receives.
        val list = ArrayList<Any>()
        list.add(pageSize)
        list.add(pageNo)
        list.add(queryBranch)
        list.add(sortMode)
        list.add(searchText.text.toString())
        list.add(status)
        list.add(intent.getIntExtra("includestop",1))//是否一起加载已停用的机构
        list.add(intent.getIntExtra("ordertypeid",150))
        list.add(0)
        list.add(0)
        list.add(intent.getIntExtra("report",1))
        list.add(BaseApplication.getUserID())
        val request= capture.fetchSqlData(code = 142, params = FormRequestBody(list))
        request.subscribe(lifecycle, Consumer<SqlDataResponse> {
            // Top insertion merges rows without moving pageNo. Appending advances it, so after the
            // first load pageNo goes from 1 to 2.
            if(adapter.isInsertAtTop){
                adapter.mergeToFront(it.toMapList())

            } else {
                adapter.addAll(it.toMapList())
                pageNo++
            }
        }, Consumer<Throwable>{
            DialogUtils.showError(this,it)
        })
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        multiChoice=intent.getBooleanExtra("multiChoice",false)
        queryBranch = intent.getIntExtra("queryBranch", 91)
        // The check button only appears in multi-choice mode, because single-choice returns
        // directly from onContentItemSelected.
        showMoreButton =multiChoice
        moreIconRes= R.drawable.ic_baseline_check_32_white
    }

    private fun finishWithSelection(selectList: List<Map<String, String>>){
        // An empty selection keeps the activity open with a prompt instead of returning an empty
        // result.
        if(selectList.isEmpty()) {
            DialogUtils.showMessage(this, "请选择机构")
            return
        }
        val intent = Intent()
        intent.putExtra("select", ParcelableList(selectList))
        // Callers read the rows from the "select" extra, and the result code is 142.
        setResult(142, intent)
        finish()
    }
    override fun onActionViewClick() {
        super.onActionViewClick()
        val selectList = ArrayList<Map<String, String>>()
        for (v in adapter.items) {
            // The flag is kept in the row map as a "true"/"false" string, so it is converted
            // before testing.
            if(AppUtils.toBoolean(v["choice"])){
                selectList.add(v)
            }
        }
        finishWithSelection(selectList)

    }

    private inner class ChoiceListAdapter: BaseListAdapter<MutableMap<String, String>>(this@BranchGroupChoice){
        override fun getLayoutResId(): Int {
            return R.layout.edchoice
        }

        override fun bindHolder(holder: ViewHolder, position: Int) {
            val item = getItem(position)?:return
            val name = holder.findViewById<TextView>(R.id.name)
            val number = holder.findViewById<TextView>(R.id.number)
            val btnIndicator = holder.findViewById<ImageView>(R.id.indicator)

            number.text = StringUtils.joinPair("编码", ':', item["编码"])
            name.text = StringUtils.joinPair("名称", ':', item["名称"])

            btnIndicator.visibility = if(!multiChoice) View.GONE else View.VISIBLE
            btnIndicator.setImageDrawable(when(AppUtils.toBoolean(item["choice"])){
                true->getDrawableCompat(R.drawable.goods_cb_checked)
                else->getDrawableCompat(R.drawable.goods_cb_default)
            })
            // Tapping the indicator runs the same toggle as tapping the row. The holder is then
            // rebound so the icon changes immediately.
            btnIndicator.setOnClickListener {
                this@BranchGroupChoice.onContentItemSelected(position)
                bindHolder(holder,position)
            }
        }

    }

    private val adapter by lazy{ ChoiceListAdapter() }

    override fun resetSearch(selectPosition: Int) {
        super.resetSearch(selectPosition)

        // No reload happens when the menu has no item at selectPosition.
        menuAdapter.getItem(selectPosition)?: return

        searchText.text = Editable.Factory.getInstance().newEditable("")
        pageNo = 1
        offset = 0
        status = 1

        adapter.clear()
        loadPage()
    }

    override fun validateSearchText() {
        super.validateSearchText()
        // The search key lists the branches matching the typed text from page 1.
        pageNo = 1
        adapter.clear()
        loadPage()
    }

    override fun updateRefreshTime() {
        // The current pageNo is saved before the refresh load and written back afterwards.
        val prev = pageNo
        loadPage()
        pageNo = prev
        super.updateRefreshTime()
    }
    override fun loadData() {
        menuAdapter.setItemPadding(142)
        contentList.setPadding(0, 0, 0, 0)
        contentList.adapter = adapter

        loadPage()
    }

    override fun onContentItemSelected(position: Int) {
        super.onContentItemSelected(position)
        val select = adapter.getItem(position)?:return
        if (multiChoice) {
            // The string flag is flipped and stored back, and the whole list is redrawn to show
            // the new icon.
            select["choice"] = (!AppUtils.toBoolean(select["choice"])).toString()
            adapter.notifyDataSetChanged()
        } else{
            val selectList = listOf(select)
            finishWithSelection(selectList)
        }
    }

    private var offset = 0
    private var sortMode = 0
    /**
     * The page size is sent as the first query parameter, so each page requests 20 rows.
     */
    private val pageSize = 20
    private var pageNo = 1
    private var status = 1 //1  没停用, 0 显示停用

}
