/*
 * Lists one staff member's sales bills in a date range, page by page, with a text search. onCreate
 * reads the staff id, dates and title, and loadData builds the adapter and requests page 1. Each
 * request sends the same fixed set of query parameters with the current page and search text.
 * onDataLoaded appends each non-empty page and moves pageIndex on. Both a new search and a reset
 * start again from page 1 with an emptied adapter, and both need loadData to have created the
 * adapter first.
 */
package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.BaseListAdapter;
import app.util.AppUtils;
import app.util.StringUtils;

/**
 * The deals of one staff member in a date range (from the staff sales ranking): the sales bills
 * (category 21 = sales, as TodaySalePur's call 21) whose handler is the staff member, 20 a page, from
 * the business bill list call 89 (page size, page, start date, end date, bill type 1, bill no,
 * staff id, partner, warehouse, audit status, bill state, notes, additional, search, uid), the
 * search field filtering by text. Extras: keyword (职员ID), startDate, endDate, title.
 */
public class MostDeal extends BaseListActivity {

    private static final int CALL_BILLS = 89;
    private static final int PAGE_SIZE = 20;
    /**
     * Passed in the bill-type slot of call 89.
     */
    private static final int SALES_BILL = 1;

    private BaseListAdapter<Map<String, String>> adapter;
    private int staffId;
    private String startDate;
    private String endDate;
    /**
     * Empty until the user submits a search; the trimmed text is then kept for every later page.
     */
    private String search = "";
    private int pageIndex = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The staff id comes in as text in "keyword" and is converted with AppUtils.toInt.
        staffId = AppUtils.toInt(intent.getStringExtra("keyword"));
        // Missing dates become empty strings rather than null in the query.
        startDate = StringUtils.nullToEmpty(intent.getStringExtra("startDate"));
        endDate = StringUtils.nullToEmpty(intent.getStringExtra("endDate"));
        String title = intent.getStringExtra("title");
        titleText = title == null ? "成单明细" : title;
        showMoreButton = false;
        pullRefreshEnabled = true;
        pullLoadEnabled = true;
        setSearchHint("输入单据编号/往来单位查询");
    }

    @Override
    protected void loadData() {
        adapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindHolder(BaseListAdapter<Map<String, String>>.ViewHolder holder, int position) {
                Map<String, String> row = getItem(position);
                if (row == null)
                    return;
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                TextView notes = holder.findView(R.id.notes);
                holder.findView(R.id.indicator).setVisibility(View.GONE);
                // The number line joins bill number and bill date with two spaces; either one may
                // be empty.
                number.setText(StringUtils.nullToEmpty(row.get("单据编号")) + "  " + StringUtils.nullToEmpty(row.get("单据日期")));
                name.setText(StringUtils.nullToEmpty(row.get("往来单位名称")));
                notes.setVisibility(View.VISIBLE);
                // The amount is converted with AppUtils.toBigDecimal before formatting.
                notes.setText("金额:" + AppUtils.formatMoney(AppUtils.toBigDecimal(row.get("金额"))));
            }
        };
        // 单据ID is set as the adapter's id key.
        adapter.setIdKey("单据ID");
        contentList.setAdapter(adapter);
        requestPage();
    }

    private void requestPage() {
        // There are sixteen positional values: call, page size, page, start, end, bill type, bill
        // no, staff id, partner, warehouse, audit status, bill state, notes, additional, search,
        // user id. Reordering any of them changes what the call filters on.
        List<Object> params = new ArrayList<>();
        params.add(CALL_BILLS);
        params.add(PAGE_SIZE);
        params.add(pageIndex);
        params.add(startDate);
        params.add(endDate);
        params.add(SALES_BILL);
        params.add("");
        params.add(staffId);
        params.add(0);
        params.add(0);
        params.add(0);
        params.add(0);
        params.add("");
        params.add("");
        params.add(search);
        params.add(BaseApplication.getUserID());
        presenter.load(this, params);
    }

    @Override
    protected void validateSearchText() {
        super.validateSearchText();
        // A new search restarts at page 1 on an empty list, so results of the old text are not
        // mixed in.
        search = searchText.getText().toString().trim();
        pageIndex = 1;
        adapter.clear();
        requestPage();
    }

    /** The next page. */
    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        requestPage();
    }

    /** The first page again. */
    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // The page is reset before the request, so page 1 replaces the rows cleared just above.
        pageIndex = 1;
        adapter.clear();
        requestPage();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean isEmpty) {
        super.onDataLoaded(data, columns, isEmpty);
        adapter.setColumns(columns);
        // An empty page leaves pageIndex as it is, so the next pull repeats that page.
        if (!isEmpty) {
            adapter.addAll(data);
            pageIndex++;
        }
    }
}
