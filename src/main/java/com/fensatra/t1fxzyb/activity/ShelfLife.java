package com.fensatra.t1fxzyb.activity;

import android.content.Intent;

import java.util.Map;

/**
 * Warning tile 保质期报警 (shelf-life warning); a row tap opens GoodDetail, mapped by AppUtils.getActivityClasses(). Call 7 sits among the warning
 * calls 1/2 (stock limits), 5/6 (order warnings) and 9 (negative stock).
 */
public class ShelfLife extends WarningList {

    @Override
    protected int callNo() {
        return 7;
    }

    /** GoodDetail reads the key names under "type" and each value under its own name. */
    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        Map<String, String> row = adapter.getItem(position);
        if (row == null || adapter.getColumns() == null) return;
        Intent intent = new Intent(this, GoodDetail.class);
        intent.putExtra("type", adapter.getColumns());
        for (String column : adapter.getColumns())
            intent.putExtra(column, row.get(column));
        startActivity(intent);
    }
}
