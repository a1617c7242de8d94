package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

/**
 * DailyReport's 采购 drill-down (extras "date", "sids"): TodaySalePur's purchase list (call 22)
 * for the given date.
 */
public class PurchaseDaily extends TodaySalePur {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Callno", 22);
        // Its own title, not TodaySalePur's default 今日销售.
        if (!getIntent().hasExtra("title")) getIntent().putExtra("title", "采购日报统计");
        super.onCreate(savedInstanceState);
    }
}
