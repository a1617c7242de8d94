/*
 * Shows a paged arrears list for the numeric keyword from the intent, with a footer of amount and
 * arrears totals. onCreate reads title, keyword and queryType, configures a SalesOrderAdapter and
 * requests the first page with category 46. Each press handled by onButtonClick requests the next
 * page. Every successful page advances pageIndex, adds its rows and adds to the totals, which are
 * never reset.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.SalesOrderAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;

public class RankingMostArrears extends BaseListActivity2 {
    private BigDecimal totalAmount = BigDecimal.ZERO, totalArrears = BigDecimal.ZERO;
    private String keyword;
    private SalesOrderAdapter adapter;
    private int pageSize = 20;
    private int pageIndex = 1;

    private void loadArrearsRanking()
    {
        // If the parsed keyword is not above zero, no request is sent and the list stays
        // unchanged.
        int keyword = AppUtils.toInt(this.keyword);

        if (keyword > 0) {
            // 1:查询类别 ; 2:每页记录数 ; 3:页码 ; 4:Keyword ; 5:操作日期 ; 6:登入员工ID ; 7:查询类型
            List<Object> params = new ArrayList<>();
            params.add(46);
            params.add(this.pageSize);
            params.add(this.pageIndex);
            params.add(keyword);
            params.add(new Date());
            params.add(BaseApplication.getUserID());
            // queryType is an inherited field, set from the intent in onCreate before the first
            // request.
            params.add(this.queryType);

            reportService.queryList(this, params);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.showFilterButton = false;
        this.pullLoadEnabled = false;
        this.showExtraButtons = true;

        this.titleText = getIntent().getStringExtra("title");
        this.keyword = getIntent().getStringExtra("keyword");
        this.queryType = getIntent().getIntExtra("queryType", 0);

        this.adapter = new SalesOrderAdapter(this);
        this.adapter.setLayoutType(16);
        this.adapter.setQueryType(this.queryType);
        this.description = "取自系统往来单位应收应付统计+往来单位回款统计 ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表";

        loadArrearsRanking();
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
    }

    @Override
    public void onSearchResultsStored(String[] ret) {
        super.onSearchResultsStored(ret);
        this.adapter.setHeaderTitles(ret);
    }

    @Override
    protected void onButtonClick() {
        super.onButtonClick();
        // Sends the pageIndex advanced by the last successful load, so each press fetches the
        // following page.
        loadArrearsRanking();
    }

    @Override
    protected void onActionButtonClick() {
        this.adapter.bindListView(this.contentList, true);
        this.contentList.setAdapter(this.adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> orders, String[] kv, boolean requestFailed)
    {
        super.onDataLoaded(orders, kv, requestFailed);

        if (!requestFailed) {
            this.pageIndex++;
            for (Map<String, String> order : orders) {
                // Column 1 feeds the amount total and column 2 the arrears total; e.g. a page with
                // rows of 100/40 and 50/10 adds 150 and 50.
                this.totalAmount = this.totalAmount.add(AppUtils.toBigDecimal(order.get(kv[1])));
                this.totalArrears = this.totalArrears.add(AppUtils.toBigDecimal(order.get(kv[2])));
            }

            this.adapter.addAll(orders);
        }

        // The footer shows the cumulative totals even when the request failed.
        SparseArray<String> values = new SparseArray<>();
        values.put(0, AppUtils.formatMoney(this.totalAmount));
        values.put(1, AppUtils.formatMoney(this.totalArrears));

        this.adapter.updateFooter(values, 2);
    }
}
