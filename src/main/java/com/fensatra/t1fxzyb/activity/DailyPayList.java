package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;

/**
 * DailyReport's 应付 drill-down (extras "date", "custs"): TodayIncome's pay list for the given
 * date. TodayIncome shows the pay title for any "Callno" other than 19; 20 is the pay call next to
 * income's 19.
 */
public class DailyPayList extends TodayIncome {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("Callno", 20);
        super.onCreate(savedInstanceState);
    }
}
