/*
 * Shows a paged member list from reportService query category 47, using the queryType from the
 * intent. onCreate configures a SalesOrderAdapter and requests page 1. Each successful
 * onDataLoaded appends rows and advances pageIndex, which the next loadMembers call sends.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.SalesOrderAdapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class RankingNewMember extends BaseListActivity2 {
    private SalesOrderAdapter adapter;
    private int pageSize = 20;
    private int pageIndex = 1;

    private void loadMembers()
    {
        // 1:查询类别 ; 2:排行记录数 ; 3:页码 ; 4:操作日期 ; 5:登入员工ID ; 6:查询类型
        List<Object> params = new ArrayList<>();
        params.add(47);
        params.add(this.pageSize);
        params.add(this.pageIndex);
        params.add(new Date());
        params.add(BaseApplication.getUserID());
        // queryType is inherited and set from the intent before loadMembers is first called.
        params.add(this.queryType);

        reportService.queryList(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.showMoreButton = true;
        this.showFilterButton = false;
        this.pullLoadEnabled = false;

        this.titleText = getIntent().getStringExtra("title");
        this.queryType = getIntent().getIntExtra("queryType", 0);

        this.adapter = new SalesOrderAdapter(this);
        this.adapter.setLayoutType(17);
        this.description = "会员查询";

        loadMembers();
    }

    @Override
    public void onSearchResultsStored(String[] ret) {
        super.onSearchResultsStored(ret);
        this.adapter.setHeaderTitles(ret);
    }

    @Override
    protected void onActionButtonClick() {
        // The adapter is attached to the list only here, not in onCreate.
        this.adapter.bindListView(this.contentList, false);
        this.contentList.setAdapter(this.adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> orders, String[] kv, boolean requestFailed)
    {
        super.onDataLoaded(orders, kv, requestFailed);

        // A failed load leaves both pageIndex and the rows unchanged.
        if (!requestFailed) {
            this.pageIndex++;
            this.adapter.addAll(orders);
        }
    }
}
