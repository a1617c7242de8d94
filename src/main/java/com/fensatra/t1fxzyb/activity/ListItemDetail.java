/*
 * Shows the detailed rows behind one daily-sales line and keeps a running sales total in the
 * footer. onCreate reads the extras into fields and calls loadData, which sends call 30 with those
 * fields in a fixed order. Each onDataLoaded appends rows, adds their third column to totalSales
 * and redraws the footer. onRefresh empties the adapter and zeroes the total before loading again,
 * so the sum always matches the rows shown.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.ItemDetailAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

/**
 * Sales detail of one row of DailySalesList (opened by OrderDetailAdapter with the extras "type",
 * "title", "date", "Gettype", "queryType" and "keyword" = the row's code). It runs DailySalesList's
 * call 30 narrowed to that keyword and shows the rows in an ItemDetailAdapter, with the summed
 * sales in footer cell 3.
 */
public class ListItemDetail extends BaseListActivity2 {
    private ItemDetailAdapter adapter;
    private String date;
    private String keyword = "";
    private int getType = 0;
    /**
     * Sent as the page size, but no page number is sent with it.
     */
    private int pageSize = 10;
    private BigDecimal totalSales = BigDecimal.ZERO;

    /**
     * The arguments are positional: call number, page size, keyword, date, queryType, getType,
     * user id.
     */
    private void loadData() {
        List<Object> args = new ArrayList<>();
        args.add(30);
        args.add(pageSize);
        args.add(keyword);
        args.add(date);
        args.add(queryType);
        args.add(getType);
        args.add(BaseApplication.getUserID());
        reportService.query(this, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFilter = false;
        titleText = getIntent().getStringExtra("title");
        title = titleText;
        adapter = new ItemDetailAdapter(this);
        // The extra "type" picks which column the adapter highlights, defaulting to 0.
        adapter.setHighlightColumn(getIntent().getIntExtra("type", 0));
        // Without a "date" extra, today's date formatted by StringUtils.DATE_FORMAT is used.
        date = getIntent().getExtras().getString("date", StringUtils.DATE_FORMAT.format(new Date()));
        getType = getIntent().getIntExtra("Gettype", 0);
        queryType = getIntent().getIntExtra("queryType", 0);
        String key = getIntent().getStringExtra("keyword");
        keyword = key == null ? "" : key;
        loadData();
    }

    @Override
    public void onColumnsChanged(String[] columns) {
        super.onColumnsChanged(columns);
        adapter.setHeaderTitles(columns);
    }

    @Override
    protected void bindAdapter() {
        // The list view is bound to the adapter before it is set as the adapter, with the second
        // argument true.
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        adapter.clear();
        // The total is zeroed with the rows, otherwise the footer would keep the old sum after a
        // refresh.
        totalSales = BigDecimal.ZERO;
        loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean firstPage) {
        super.onDataLoaded(rows, columns, firstPage);
        // Rows are added only when the flag is false. For example, rows with 12.50 and 7.50 in the
        // third column raise the total by 20.
        if (!firstPage) {
            for (Map<String, String> row : rows) {
                totalSales = totalSales.add(AppUtils.toBigDecimal(row.get(columns[2])));
                adapter.add(row);
            }
        }
        SparseArray<String> footer = new SparseArray<>();
        // The footer has 4 cells: cell 0 is blank and cell 3 holds the formatted total. It is
        // redrawn even when no rows were added.
        footer.put(0, "");
        footer.put(3, AppUtils.formatMoney(totalSales));
        adapter.updateFooter(footer, 4);
    }
}
