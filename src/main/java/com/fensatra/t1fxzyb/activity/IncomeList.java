/*
 * Pages through the daily income report. Each request sends the page size, page index, type, date
 * and status filter. Loaded rows are appended to a ReportAdapter while their fourth column is
 * summed into a running total shown as the summary. Pull-to-refresh resets the total, sets the
 * page back to 1 and clears the rows before reloading, and pull-to-load requests again.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.ReportAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import com.fensatra.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

public class IncomeList extends BaseListActivity2 {
    private ReportAdapter adapter;

    private int pageSize = 20;
    private int pageIndex = 1;
    private int type = 0;

    private String date;

    private BigDecimal total = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pullRefreshEnabled = pullLoadEnabled = true;

        titleText = "收入日报统计";
        showFilterButton=false;
        // Expects the intent to carry extras; the date falls back to today formatted with
        // DATE_FORMAT.
        date = getIntent().getExtras().getString("date", StringUtils.DATE_FORMAT.format(new Date()));

        adapter = new ReportAdapter(this);
        adapter.setMode(3);
        reportTitle = getString(R.string.income_daily);
        loadReport();
    }

    @Override
    public void onSearchResultsStored(String[] headers) {
        super.onSearchResultsStored(headers);
        adapter.setHeaders(headers);
    }

    @Override
    protected void onLoadMore() {
        super.onLoadMore();
        loadReport();
    }

    @Override
    protected void setupList() {
        adapter.attachTo(contentList, true);
        contentList.setAdapter(adapter);
    }

    private void loadReport() {
        final List<Object> request = new ArrayList<>();
        request.add(39);
        request.add(pageSize);
        request.add(pageIndex);
        request.add(type);
        request.add(date);
        request.add(statusFilter);
        request.add(BaseApplication.getUserID());

        listLoader.load(this, request);
    }

    @Override
    protected void onReset() {
        super.onReset();
        total = BigDecimal.ZERO;
        pageIndex = 1;
        adapter.clear();
        loadReport();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] headers, boolean hasMoreData) {
        super.onDataLoaded(rows, headers, hasMoreData);
        if (!hasMoreData) {
            pageIndex++;
            for (Map<String, String> row : rows) {
                // Sums headers[3]; rows of 10.50 and 4.50 add 15.00 to the total.
                total = total.add(AppUtils.toBigDecimal(row.get(headers[3])));
                adapter.add(row);
            }
        }

        // Rebuilt after every result, even when no rows were added, so the summary always shows
        // the current total at index 1.
        final SparseArray<String> summaries = new SparseArray<>();
        summaries.put(1, AppUtils.formatMoney(total));
        adapter.setSummary(summaries, 2);
    }
}
