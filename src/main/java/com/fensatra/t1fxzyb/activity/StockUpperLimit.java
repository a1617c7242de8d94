/*
 * Shows a paged list of stock-upper-limit alarm rows that can be filtered by warehouse, with the
 * screen title taken from the launching intent. onCreate builds the row adapter, sends the first
 * report request and starts a silent warehouse-list load. loadPage sends the current page and
 * warehouse id through ReportService, and onResult appends rows and advances page, or merges them
 * at the front after updateRefreshTime. The settings action opens a warehouse picker, loading the
 * list first if it is empty, and a choice clears the list and restarts paging.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import loader.DataCallback;

import com.fensatra.pro.R;

import app.api.LoaderFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.DialogUtils;
import app.util.StringUtils;

/** 库存上限报警 Activity */
public class StockUpperLimit extends MenuSearchActivity {

    /**
     * bindHolder reads column names at indices 0 to 8, so onSearchResultsStored must have stored
     * at least nine before rows bind.
     */
    private BaseListAdapter<Map<String, String>> adapter;
    /**
     * Next page number to request; onResult raises it by one after each non-final reply that is
     * not a front merge.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Name to id in insertion order with "全部" (id 0) first; stays empty until a non-final
     * warehouse reply, which onActionViewClick checks.
     */
    private Map<String, Integer> warehouses = new LinkedHashMap<>();
    /**
     * Last request parameter; its starting value 0 equals the id stored for "全部".
     */
    private int warehouseId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        searchPartVisible = false;
        showMoreButton = false;
        moreIconRes = R.drawable.ic_baseline_settings_24;
        // Title comes from the intent's "title" extra.
        titleText = getIntent().getStringExtra("title");
        adapter =
            new BaseListAdapter<Map<String, String>>(StockUpperLimit.this) {
                @Override
                public int getLayoutResId() {
                    return R.layout.product_detail;
                }

                @Override
                public void bindHolder(ViewHolder holder, int i) {
                    Map<String, String> data = getItem(i);
                    if (data == null) {
                        return;
                    }
                    var productName = (TextView) holder.getView(R.id.product_name);
                    var unit = (TextView) holder.getView(R.id.unit);
                    var goodsName = (TextView) holder.getView(R.id.name);
                    var goodsNo = (TextView) holder.getView(R.id.goodsno);
                    var spec = (TextView) holder.getView(R.id.spec);
                    var type = (TextView) holder.getView(R.id.type);
                    var number = (TextView) holder.getView(R.id.number);
                    var price = (TextView) holder.getView(R.id.price);
                    var totalMoney = (TextView) holder.getView(R.id.total_money);
                    number.setText(
                        StringUtils.concat(
                            this.getColumns()[5],
                            ":",
                            AppUtils.formatWithScale(
                                data.get(this.getColumns()[5]), StringUtils.decimalScale)));
                    // Staging builds hide the column-8 field without setting its text.
                    if (BuildFlags.isStaging()) {
                        goodsNo.setVisibility(View.GONE);
                    } else {
                        goodsNo.setText(
                            StringUtils.concat(
                                this.getColumns()[8], ":", data.get(this.getColumns()[8])));
                    }
                    goodsName.setText(
                        StringUtils.concat(
                            this.getColumns()[7], ":", data.get(this.getColumns()[7])));
                    holder.getView(R.id.goodsbasic).setVisibility(View.VISIBLE);
                    productName.setText(
                        StringUtils.concat(
                            this.getColumns()[1], ":", data.get(this.getColumns()[1])));
                    type.setText(
                        StringUtils.concat(
                            this.getColumns()[2], ":", data.get(this.getColumns()[2])));
                    spec.setText(
                        StringUtils.concat(
                            this.getColumns()[3], ":", data.get(this.getColumns()[3])));
                    unit.setText(
                        StringUtils.concat(
                            this.getColumns()[0], ":", data.get(this.getColumns()[0])));
                    price.setText(
                        StringUtils.concat(
                            this.getColumns()[4], ":", data.get(this.getColumns()[4])));
                    totalMoney.setText(
                        StringUtils.concat(
                            this.getColumns()[6],
                            ":",
                            AppUtils.formatWithScale(
                                data.get(this.getColumns()[6]), StringUtils.decimalScale)));
                }
            };
        // With silent true and no onDone, an empty or failed warehouse load here stays quiet and
        // opens nothing.
        loadPage();
        loadWarehouses(true, null);
    }

    @Override
    public void showMessage(String message) {
        // Only defers to the superclass.
        super.showMessage(message);
    }

    @Override
    public void onSearchResultsStored(String[] columns) {
        adapter.setColumns(columns);
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        var warehouses = this.warehouses;
        // When empty, the list is loaded with messages on and this method re-runs through onDone
        // once a non-final reply adds at least "全部"; a final reply or error shows a message
        // instead.
        if (warehouses.isEmpty()) {
            loadWarehouses(false, this::onActionViewClick);
        } else {
            var warehouseNames = new String[warehouses.size()];
            var i = 0;
            var index = 0;
            // Builds the name array in map order and finds the entry whose id equals warehouseId;
            // index stays 0 ("全部") if none matches, and if several ids match the last one wins.
            for (var item : warehouses.entrySet()) {
                if (item.getValue() == warehouseId) {
                    index = i;
                }
                warehouseNames[i++] = item.getKey();
            }
            DialogUtils.showSingleChoiceDialog(
                StockUpperLimit.this,
                "选择仓库",
                warehouseNames,
                index,
                false,
                this::onWarehouseSelected);
        }
    }

    private void loadWarehouses(final boolean silent, final Runnable onDone) {
        LoaderFactory.create(StockUpperLimit.this, 3)
            .load(
                new DataCallback() {
                    @Override
                    public void onResult(List<Map<String, String>> list, String[] columns, boolean isEnd) {
                        if (!isEnd) {
                            // Putting "全部" first pins it at index 0, and a later load re-puts it
                            // without moving it; a repeated name overwrites the earlier id in
                            // place.
                            warehouses.put("全部", 0);
                            for (Map<String, String> item : list) {
                                var name = item.get("名称");
                                var id = AppUtils.toInt(item.get("仓库ID"));
                                warehouses.put(name, id);
                            }
                            if (onDone != null) {
                                onDone.run();
                            }
                        } else if (!silent) {
                            DialogUtils.showMessage(StockUpperLimit.this, "没有供选择的仓库");
                        }
                        // Runs on every outcome, including onError, so loading always ends.
                        hideLoading();
                    }

                    @Override
                    public void onError(String msg, Exception e) {
                        if (!silent) {
                            DialogUtils.showMessage(StockUpperLimit.this, "没有供选择的仓库");
                        }
                        hideLoading();
                    }
                },
                62,
                "",
                0,
                0,
                1,
                BaseApplication.getUserID(),
                20,
                0,
                1);
    }

    private void onWarehouseSelected(String name, int which) {
        // Negative which values are ignored.
        if (which >= 0) {
            page = 1;
            // Clearing and resetting to page 1 keeps the new warehouse's rows from being appended
            // after the previous filter's rows.
            adapter.clear();
            warehouseId = warehouses.get(name);
            loadPage();
        }
    }

    private void loadPage() {
        List<Object> params = new ArrayList<>();
        // Parameters: 1, page size, page, an empty string, user id, warehouse id; only the leading
        // 1 differs from StockLowerLimit's request.
        params.add(1);
        params.add(pageSize);
        params.add(page);
        params.add("");
        params.add(BaseApplication.getUserID());
        params.add(warehouseId);
        // This activity receives the reply through its onResult.
        ReportService.fetch(StockUpperLimit.this, params);
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        // Requests the page onResult last advanced to; after a final reply page is unchanged, so
        // the same page is asked for again.
        loadPage();
    }

    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // Tells onResult to merge the coming reply at the front without advancing page.
        adapter.setInsertAtTop(true);
        var page = this.page;
        // page 1 is used only while loadPage copies it into its parameters, then the saved number
        // is restored so onRefreshData keeps paging forward.
        this.page = 1;
        loadPage();
        this.page = page;
    }

    @Override
    public void loadData() {
        contentList.setAdapter(adapter);
    }

    @Override
    public void onResult(List<Map<String, String>> data, String[] columns, boolean isEnd) {
        super.onResult(data, columns, isEnd);
        if (!isEnd) {
            // For example, a page-2 reply with the flag off is appended and page becomes 3, while
            // a page-1 reply from updateRefreshTime is merged at the front.
            if (!adapter.isInsertAtTop()) {
                page++;
                adapter.addAll(data);
            } else {
                adapter.mergeToFront(data);
            }
        }
        // Reset after every reply, including final ones, so only one reply per updateRefreshTime
        // is merged at the front.
        adapter.setInsertAtTop(false);
    }
}
