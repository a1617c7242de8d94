/*
 * Lists the ranking rows that match the date limit and type name passed in the intent, with a
 * footer of running totals. onCreate reads callno (default 42), title, typename and datelimit,
 * sets up a RankingAdapter and asks reportService for the ranking. onDataLoaded filters the
 * returned rows, adds the matches to the adapter and rebuilds the footer. Which columns hold the
 * match keys and the two sums depends on callNo, and the footer layout depends on callNo and
 * typeName.
 */
package com.fensatra.t1fxzyb.activity;

import adapter.RankingAdapter;

import android.os.Bundle;
import android.util.SparseArray;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

public class RankingMore extends BaseListActivity2 {
    private int callNo;
    /**
     * Sums over every matched row across all onDataLoaded calls; nothing resets them.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO, totalArrears = BigDecimal.ZERO;
    private String typeName, dateLimit;
    private RankingAdapter adapter;

    private void loadRanking()
    {
        // 1:查询类别 ; 2:排行记录数 ; 3:操作日期 ; 4:登入员工ID
        reportService.queryRanking(this, this.callNo, 5, new Date(), BaseApplication.getUserID());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.pullLoadEnabled = false;
        this.showMoreButton = false;
        this.showFilterButton = false;

        this.titleText = getIntent().getStringExtra("title");
        this.callNo = getIntent().getIntExtra("callno", 42);
        this.typeName = getIntent().getStringExtra("typename");
        this.dateLimit = getIntent().getStringExtra("datelimit");

        this.adapter = new RankingAdapter(this);
        this.adapter.setLayoutType(4);
        this.adapter.setCallNo(this.callNo);
        this.adapter.setTypeName(this.typeName);

        loadRanking();
    }

    @Override
    public void showMessage(String message)
    {
        // Passes the message to the base class and also shows it in a dialog.
        super.showMessage(message);
        DialogUtils.showMessage(this, message);
    }

    @Override
    public void onSearchResultsStored(String[] ret) {
        super.onSearchResultsStored(ret);
        this.adapter.setHeaderTitles(ret);
    }

    @Override
    protected void onActionButtonClick() {
        // The adapter is attached to the list only here, not in onCreate.
        this.adapter.bindListView(this.contentList, true);
        this.contentList.setAdapter(this.adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> orders, String[] kv, boolean requestFailed)
    {
        super.onDataLoaded(orders, kv, requestFailed);

        if (!requestFailed) {
            for (Map<String, String> order : orders) {
                // Category 44 keeps its match keys in columns 4 and 5 and its sums in columns 3
                // and 2; other categories match on columns 0 and 1. Example: for callNo 43, a
                // matching row with kv[3] = "100" and kv[4] = "30" adds 100 to totalAmount and 30
                // to totalArrears.
                if (this.callNo == 44) {
                    if (order.get(kv[4]).equals(this.dateLimit) && order.get(kv[5]).equals(this.typeName)) {
                        this.totalAmount = this.totalAmount.add(AppUtils.toBigDecimal(order.get(kv[3])));
                        this.totalArrears = this.totalArrears.add(AppUtils.toBigDecimal(order.get(kv[2])));
                        this.adapter.add(order);
                    }
                } else {
                    if (order.get(kv[0]).equals(this.dateLimit) && order.get(kv[1]).equals(this.typeName)) {
                        if (this.callNo == 43) {
                            this.totalAmount = this.totalAmount.add(AppUtils.toBigDecimal(order.get(kv[3])));
                            this.totalArrears = this.totalArrears.add(AppUtils.toBigDecimal(order.get(kv[4])));
                        } else {
                            this.totalAmount = this.totalAmount.add(AppUtils.toBigDecimal(order.get(kv[5])));
                            this.totalArrears = this.totalArrears.add(AppUtils.toBigDecimal(order.get(kv[4])));
                        }
                        this.adapter.add(order);
                    }
                }
            }
        }

        // The footer is rebuilt even after a failed request, from the totals gathered so far.
        SparseArray<String> values = new SparseArray<>();

        // Category 42 gets four footer cells, arrears at the decimal scale and amount as money.
        // Other categories get two cells when the type name mentions 回款 or 欠款, and three cells
        // otherwise.
        if (this.callNo == 42) {
            values.put(0, "");
            values.put(1, "");
            values.put(2, AppUtils.formatWithScale(this.totalArrears, StringUtils.DECIMAL_SCALE));
            values.put(3, AppUtils.formatMoney(this.totalAmount));

            this.adapter.updateFooter(values, 4);
        } else {
            if (this.typeName.contains("回款")) {
                values.put(0, "");
                values.put(1, AppUtils.formatMoney(this.totalAmount));

                this.adapter.updateFooter(values, 2);
            } else if (this.typeName.contains("欠款")) {
                values.put(0, "");
                values.put(1, AppUtils.formatMoney(this.totalAmount));

                this.adapter.updateFooter(values, 2);
            } else {
                values.put(0, "");
                values.put(1, AppUtils.formatWithScale(this.totalArrears, StringUtils.DECIMAL_SCALE));
                values.put(2, AppUtils.formatMoney(this.totalAmount));

                this.adapter.updateFooter(values, 3);
            }
        }
    }
}
