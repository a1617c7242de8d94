/*
 * Shows one goods' stock spread over warehouses. onCreate reads the goods, unit type, warehouse
 * and tray from the intent extras and requests page 1 of Call 115. Loaded pages are appended to a
 * WarehouseAdapter, and each page that is not the last advances pageIndex. Refresh requests the
 * next page, while reset clears the list and starts again from page 1.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.WarehouseAdapter;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stock of one goods per warehouse, opened from a NowStockList row (extras "goodsid", "dwType"
 * unit type, "stockID", "trayID"). Call 115, whose offline bind reads positions
 * p0, p1, p2, p2, p3, p3, p6: goods, unit type, warehouse, tray, then paging and the user.
 */
public class StockListDetal extends BaseListActivity2 {
    private WarehouseAdapter adapter;
    private String goodsId;
    private int unitType, stockId, trayId;
    private int pageSize = 20;
    /**
     * Next page to request. It is advanced by onDataLoaded and set back to 1 only by onReset.
     */
    private int pageIndex = 1;

    private void loadData() {
        List<Object> args = new ArrayList<>();
        // Argument order: call 115, goods, unit type, warehouse, tray, page size, page, user id.
        // For example, the first request for goods "A1" with no warehouse filter is 115, "A1", 0,
        // 0, 0, 20, 1, uid.
        args.add(115);
        args.add(goodsId);
        args.add(unitType);
        args.add(stockId);
        args.add(trayId);
        args.add(pageSize);
        args.add(pageIndex);
        args.add(BaseApplication.getUserID());
        reportService.query(this, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showFilter = false;
        titleText = "库存分布";
        adapter = new WarehouseAdapter(this);
        goodsId = getIntent().getStringExtra("goodsid");
        // A missing int extra reads as 0, the same default used for the warehouse and tray.
        unitType = getIntent().getIntExtra("dwType", 0);
        stockId = getIntent().getIntExtra("stockID", 0);
        trayId = getIntent().getIntExtra("trayID", 0);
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
        // Unlike onReset, this keeps the rows already shown and asks for the page pageIndex points
        // to.
        loadData();
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The adapter is cleared before pageIndex is reset, so the reloaded page 1 is not appended
        // after the old rows.
        adapter.clear();
        pageIndex = 1;
        loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean noMore) {
        super.onDataLoaded(rows, columns, noMore);
        if (!noMore) {
            pageIndex++;
            adapter.addAll(rows);
        }
    }
}
