/*
 * Lets the user pick a unit for one goods item. onCreate reads goods, partner, store, batch and
 * cost details from the intent, builds an adapter that shows columns 2 to 5 of each row, and sends
 * a query. onSearchResultsStored passes the column names to the adapter so bindHolder can read
 * rows by position. Rows arriving in onDataLoaded are appended, and loadData attaches the adapter
 * to contentList. Tapping a row returns all of its strings as extras with result code 65 and
 * closes the screen.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.order.AppExtensionsKt;
import app.util.StringUtils;

/**
 * 单位选择
 */
public class UnitChoose extends BaseListActivity {
    private int goodsId;
    private int partnerId;
    private int storeId;
    private String batchNo;
    private String outTime;
    private double costPrice;
    private int orderTypeId;
    private BaseListAdapter<Map<String, String>> unitAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPartVisible = false;
        showFilterButton = false;
        pullLoadEnabled = false;
        pullRefreshEnabled = false;
        showMoreButton = false;
        titleText = "商品单位选择";
        Bundle args = getIntent().getExtras();
        // Without extras the method stops before the adapter is built, and no query is sent.
        if (args == null) {
            return;
        }
        goodsId = args.getInt("goodsid");
        partnerId = args.getInt("partnerid", 0);
        storeId = args.getInt("storeid", 0);
        orderTypeId = args.getInt("ordertypeid", 0);
        // A null batch number or out time becomes an empty string, so the query does not carry
        // null for either.
        batchNo = args.getString("batchno") == null ? "" : args.getString("batchno");
        outTime = args.getString("outtime") == null ? "" : args.getString("outtime");
        costPrice = args.getDouble("costprice", 0.0d);
        unitAdapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.unitchoose;
            }

            @Override
            public void bindHolder(ViewHolder holder, int pos) {
                Map<String, String> unit = getItem(pos);
                if (unit == null) {
                    return;
                }
                TextView unittype = (TextView) holder.getView(R.id.unittype);
                TextView unitno = (TextView) holder.getView(R.id.unitno);
                TextView unitname = (TextView) holder.getView(R.id.unitname);
                TextView conversion = (TextView) holder.getView(R.id.conversion);
                TextView storenumber = (TextView) holder.getView(R.id.storenumber);
                TextView available = (TextView) holder.getView(R.id.available);
                // Each line is label:value, using the column name at that index as both the label
                // and the map key; e.g. a column named Unit with value Box shows Unit:Box.
                unittype.setText(StringUtils.concat(getColumns()[2], ":", unit.get(getColumns()[2])));
                unitno.setText(StringUtils.concat(getColumns()[3], ":", unit.get(getColumns()[3])));
                unitname.setText(StringUtils.concat(getColumns()[4], ":", unit.get(getColumns()[4])));
                conversion.setText(StringUtils.concat(getColumns()[5], ":", unit.get(getColumns()[5])));
                // The stock and available views in the shared layout stay hidden here.
                storenumber.setVisibility(View.GONE);
                available.setVisibility(View.GONE);
            }
        };
        loadUnits();
    }

    private void loadUnits() {
        List<Object> params = new ArrayList<>();
        // The list is positional, and the leading 65 is the same number later passed to setResult.
        // outorin falls back to 1 and ss_ID to 0 when the intent lacks them.
        params.add(65);
        params.add(goodsId);
        params.add(partnerId);
        params.add(storeId);
        params.add(1);
        params.add(1);
        params.add(BaseApplication.getUserID());
        params.add(orderTypeId);
        params.add(getIntent().getIntExtra("outorin", 1));
        params.add(batchNo);
        params.add(outTime);
        params.add(costPrice);
        params.add(getIntent().getIntExtra("ss_ID",0));
        reportService.submit(UnitChoose.this, params);
    }

    @Override
    public void onSearchResultsStored(String[] columns) {
        super.onSearchResultsStored(columns);
        unitAdapter.setColumns(columns);
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        Map<String, String> unit = unitAdapter.getItem(position);
        if (unit == null) {
            return;
        }
        Intent data = new Intent();
        Bundle bd = new Bundle();
        // Every column of the chosen row is copied as a string extra, so the caller reads the same
        // column names as keys.
        AppExtensionsKt.putAllStrings(bd, unit);
        data.putExtras(bd);
        setResult(65, data);
        finish();
    }

    @Override
    public void loadData() {
        // Only attaches the adapter; the rows come from the query started in onCreate.
        contentList.setAdapter(unitAdapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> dataList, String[] columns, boolean isLastPage) {
        super.onDataLoaded(dataList, columns, isLastPage);
        // Rows are appended only for a page not flagged last.
        if (!isLastPage) {
            unitAdapter.addAll(dataList);
        }
    }
}
