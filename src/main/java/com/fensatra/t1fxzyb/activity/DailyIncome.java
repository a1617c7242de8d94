package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

/**
 * DailyReport's 应收 drill-down (extras "date", "custs"): the date's income list of TodayIncome,
 * which shows call 19 (income) for the given date.
 */
public class DailyIncome extends TodayIncome {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Callno", 19);
        super.onCreate(savedInstanceState);
    }
}
