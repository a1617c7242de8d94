/*
 * Lists current stock page by page. onCreate builds the StockListAdapter and requests the first
 * page through reportService.query with this screen as the callback. onDataLoaded appends each
 * page and advances pageIndex, and each refresh asks for the next page with the same arguments.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.StockListAdapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Plain current-stock list (call 91, all warehouses, all goods) shown with StockListAdapter, which
 * masks amounts on this screen unless cost may be seen. No screen in the tree starts it.
 */
public class StockList extends BaseListActivity2 {
    private StockListAdapter adapter;
    private int pageSize = 20;
    /**
     * Next page to request, starting at 1. Only a page reported as not the last advances it.
     */
    private int pageIndex = 1;

    private void loadData() {
        List<Object> args = new ArrayList<>();
        // Call number first, then its parameters in positional order. The pageSize and pageIndex
        // values are read at the moment the list is built.
        args.add(91);
        args.add("");
        args.add("");
        args.add(BaseApplication.getUserID());
        args.add(pageSize);
        args.add(pageIndex);
        args.add("");
        args.add("");
        args.add("");
        args.add(0);
        args.add(1);
        reportService.query(this, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFilter = false;
        titleText = getIntent().getStringExtra("title");
        adapter = new StockListAdapter(this);
        loadData();
    }

    @Override
    public void onColumnsChanged(String[] columns) {
        super.onColumnsChanged(columns);
        adapter.setHeaderTitles(columns);
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Refresh reuses loadData, so it requests the page that pageIndex now points to rather
        // than page 1.
        loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean noMore) {
        super.onDataLoaded(rows, columns, noMore);
        // When noMore is reported, pageIndex stays put and the rows passed in are not appended.
        if (!noMore) {
            pageIndex++;
            adapter.addAll(rows);
        }
    }
}
