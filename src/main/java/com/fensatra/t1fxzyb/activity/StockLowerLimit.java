/*
 * Shows a paged list of stock-lower-limit alarm rows that can be filtered by warehouse. onCreate
 * builds the row adapter, sends the first report request and starts a silent warehouse-list load.
 * loadPage sends the current page and warehouse id through ReportService, and onResult appends the
 * returned rows and advances page. onRefreshData asks for the next page, while updateRefreshTime
 * asks for page 1 again and merges that reply at the front. The settings action opens a warehouse
 * picker, loading the list first if it is empty, and a choice resets paging and reloads.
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

/** 库存下限报警 Activity */
public class StockLowerLimit extends MenuSearchActivity {

    /**
     * Row adapter whose column names come from onSearchResultsStored; bindHolder reads indices 0
     * to 8, so at least nine names must be stored before any row binds.
     */
    private BaseListAdapter<Map<String, String>> adapter;
    /**
     * Next page number to request; starts at 1 and only onResult advances it, e.g. the first reply
     * for page 1 leaves it at 2.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Warehouse name to id in insertion order, so "全部" with id 0 comes first; stays empty until
     * loadWarehouses gets a non-final result, which onActionViewClick checks.
     */
    private Map<String, Integer> warehouses = new LinkedHashMap<>();
    /**
     * Sent as the last request parameter; 0 is also the id stored for "全部", so the starting filter
     * matches that entry in the picker.
     */
    private int warehouseId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        searchPartVisible = false;
        showMoreButton = false;
        moreIconRes = R.drawable.ic_baseline_settings_24;
        adapter =
            new BaseListAdapter<Map<String, String>>(StockLowerLimit.this) {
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
                    // On staging builds the column-8 field is hidden and never filled in; other
                    // builds show column 8.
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
        titleText = "库存下限报警";
        // silent is true and onDone is null here, so an empty or failed warehouse load shows no
        // message and opens no picker.
        loadPage();
        loadWarehouses(true, null);
    }

    @Override
    public void onSearchResultsStored(String[] columns) {
        adapter.setColumns(columns);
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        var warehouses = this.warehouses;
        // An empty map means the list has not loaded yet; it is loaded with messages on, and on a
        // non-final result this method runs again through onDone, now finding at least "全部". A
        // final result or an error shows a message and opens no picker.
        if (warehouses.isEmpty()) {
            loadWarehouses(false, this::onActionViewClick);
        } else {
            // Preselects the entry matching the current filter, falling back to index 0, which is
            // "全部" because it was inserted first.
            int checked = Math.max(0, new ArrayList<>(warehouses.values()).indexOf(warehouseId));
            DialogUtils.showSingleChoiceDialog(
                StockLowerLimit.this,
                "选择仓库",
                warehouses.keySet().toArray(new String[0]),
                checked,
                false,
                this::onWarehouseSelected);
        }
    }

    private void loadWarehouses(final boolean silent, final Runnable onDone) {
        LoaderFactory.create(StockLowerLimit.this, 3)
            .load(
                new DataCallback() {
                    @Override
                    public void onResult(List<Map<String, String>> list, String[] columns, boolean isEnd) {
                        if (!isEnd) {
                            // "全部" is put before the rows so it keeps index 0; a repeat load puts
                            // it again without moving it, and a duplicate warehouse name
                            // overwrites the earlier id in its old slot.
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
                            DialogUtils.showMessage(StockLowerLimit.this, "没有供选择的仓库");
                        }
                        // Called in both branches and in onError, so the loading state ends
                        // whatever the outcome.
                        hideLoading();
                    }

                    @Override
                    public void onError(String message, Exception e) {
                        if (!silent) {
                            DialogUtils.showMessage(StockLowerLimit.this, "没有供选择的仓库");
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
        // A negative which is ignored, leaving the filter, page and list unchanged.
        if (which >= 0) {
            page = 1;
            // The list is emptied and paging restarted so the new warehouse's rows begin at page 1
            // instead of being appended to the old filter's rows.
            adapter.clear();
            // name comes from the key array given to the dialog, so the lookup finds an entry.
            warehouseId = warehouses.get(name);
            loadPage();
        }
    }

    private void loadPage() {
        List<Object> params = new ArrayList<>();
        // Parameters in order: 2, page size, page, an empty string, user id, warehouse id;
        // StockUpperLimit sends 1 in the first slot and is otherwise the same.
        params.add(2);
        params.add(pageSize);
        params.add(page);
        params.add("");
        params.add(BaseApplication.getUserID());
        params.add(warehouseId);
        // Passes this activity, whose onResult receives the rows.
        ReportService.fetch(StockLowerLimit.this, params);
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        // page has already been advanced by onResult, so this asks for the following page; after a
        // final reply page is unchanged and the same page is asked for again.
        loadPage();
    }

    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // onResult reads this flag when the reply arrives, merging it at the front and leaving
        // page alone.
        adapter.setInsertAtTop(true);
        var page = this.page;
        // page is set to 1 only while loadPage copies it into the parameters; restoring the saved
        // number keeps later onRefreshData calls paging where they left off.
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
            // Example: a reply for page 2 with the flag off is appended and page becomes 3; a
            // page-1 reply from updateRefreshTime is merged at the front and page stays.
            if (!adapter.isInsertAtTop()) {
                page++;
                adapter.addAll(data);
            } else {
                adapter.mergeToFront(data);
            }
        }
        // Cleared after every reply, final ones included, so only the first reply after
        // updateRefreshTime is merged at the front.
        adapter.setInsertAtTop(false);
    }
}
