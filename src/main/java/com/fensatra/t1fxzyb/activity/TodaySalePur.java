/*
 * Shows a paged report of today's sales or purchases, picked by the Callno intent extra, with
 * running totals of amount and quantity in a footer. onCreate reads the intent and sends the first
 * queryList. Each page that comes back through onDataLoaded is appended, added into totalAmount
 * and totalQuantity, and moves pageIndex on. Confirming the filter dialog and onReset both go back
 * to page 1 with zeroed totals before querying again, while onRefresh queries again with the
 * current page and totals. The query parameters are shared fields that these paths set before
 * queryList reads them.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.ReportListAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.StringUtils;

/**
 * 今日销售，今日进货（callNo 21 为销售，其余为进货）
 */
public class TodaySalePur extends BaseListActivity2 {
    private ReportListAdapter listAdapter;
    /**
     * Rows asked for per page; pageIndex starts at 1 and moves on only after a page that is not
     * flagged last.
     */
    private int pageSize = 20;
    private int pageIndex = 1;
    private String ordersNo = "";
    private String accountNo = "";
    private String accountName = "";
    private String date;
    /**
     * The default 21 is replaced in onCreate by the Callno extra; it chooses the report, the
     * adapter mode and the document types in the filter spinner.
     */
    private int callNo = 21;
    private BigDecimal totalAmount;
    /**
     * The chained assignment also sets totalAmount, which has no initializer of its own, so both
     * totals start at zero; they are also zeroed together on reset and on filter confirm.
     */
    private BigDecimal totalQuantity = totalAmount = BigDecimal.ZERO;
    /**
     * -1 is the value set when the purchase spinner picks 全部; it goes out as the last query
     * parameter.
     */
    private int selectedType = -1;

    @Override
    protected void onReset() {
        // Rows, totals and filter fields are cleared before page 1 is queried, so the new results
        // are not added onto old sums.
        super.onReset();
        listAdapter.clear();
        totalQuantity = totalAmount = BigDecimal.ZERO;
        accountNo = "";
        pageIndex = 1;
        ordersNo = "";
        accountName = "";
        queryList();
    }

    @Override
    public void onColumnsChanged(String[] headerTitles) {
        super.onColumnsChanged(headerTitles);
        listAdapter.setHeaderTitles(headerTitles);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> dataList, String[] columns, boolean isLastPage) {
        super.onDataLoaded(dataList, columns, isLastPage);
        // Rows are appended and summed only for a page not flagged last, but the footer is rebuilt
        // either way. The amount is read from column 5 and the quantity from column 6, by position
        // in columns.
        if (!isLastPage) {
            ++pageIndex;
            for (Map<String, String> map : dataList) {
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(map.get(columns[5])));
                totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(map.get(columns[6])));
            }
            listAdapter.addAll(dataList);
        }
        // Footer cell 3 gets the amount at DEFAULT_SCALE and cell 4 the quantity; e.g. two rows
        // with amounts 10.5 and 4 give a totalAmount of 14.5.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(3, AppUtils.formatWithScale(totalAmount, StringUtils.DEFAULT_SCALE));
        footer.put(4, AppUtils.formatMoney(totalQuantity));
        listAdapter.updateFooter(footer, 5);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Queries again with the current pageIndex and totals, without clearing either.
        queryList();
    }

    private void queryList() {
        // The order is positional: report number, page size, page, account number, order number,
        // name, date, filterType, user id, then document type.
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(accountNo);
        params.add(ordersNo);
        params.add(accountName);
        params.add(date);
        params.add(filterType);
        params.add(BaseApplication.getUserID());
        params.add(selectedType);
        reportService.submit(TodaySalePur.this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pullRefreshEnabled = true;
        titleText = getIntent().getStringExtra("title");
        // Callno falls back to 21, and the date falls back to today formatted with DATE_FORMAT.
        callNo = getIntent().getIntExtra("Callno", 21);
        date = getIntent().getExtras().getString("date", StringUtils.DATE_FORMAT.format(new Date()));
        listAdapter = new ReportListAdapter(TodaySalePur.this);
        // The adapter gets callNo before the first query is sent.
        listAdapter.setCallNo(callNo);
        pageTitle = getString(R.string.today_sales);
        if (callNo == 22) {
            selectedType = -1;
        }
        queryList();
    }

    @Override
    protected void initListView() {
        listAdapter.bindListView(listView, true);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void showFilterDialog() {
        super.showFilterDialog();
        final View v = View.inflate(this, R.layout.listfilter, null);
        TextView[] textViews = new TextView[]{
                (TextView) v.findViewById(R.id.textView),
                (TextView) v.findViewById(R.id.textView1),
                (TextView) v.findViewById(R.id.textView2),
                (TextView) v.findViewById(R.id.textView3),
        };
        textViews[0].setText("客户名称");
        textViews[1].setText("经手人");
        textViews[2].setText("单据编号");
        textViews[3].setText("单据类型");
        final EditText accountnoView = v.findViewById(R.id.accountno);
        final EditText accountNameView = v.findViewById(R.id.accountname);
        final EditText ordersNoView = v.findViewById(R.id.ordersno);
        LinearLayout clerk = v.findViewById(R.id.clerk);
        LinearLayout ordertType = v.findViewById(R.id.ordertype);
        ordertType.setVisibility(View.VISIBLE);
        clerk.setVisibility(View.VISIBLE);
        Spinner spinner = v.findViewById(R.id.spinner);
        final ArrayAdapter<String> spinnerAdapter;
        // Sales get a list that includes 销售换货单 only when BuildFlags.isLocal() is true; any other
        // callNo gets the purchase document types.
        if (callNo == 21) {
            String[] list;
            if (BuildFlags.isLocal()) {
                list = new String[]{"全部", "销售单", "销售退货单", "销售换货单", "零售单"};
            } else {
                list = new String[]{"全部", "销售单", "销售退货单", "零售单"};
            }
            spinnerAdapter = new ArrayAdapter<>(TodaySalePur.this, R.layout.filterlistitem, R.id.textView, list);
        } else {
            spinnerAdapter = new ArrayAdapter<>(TodaySalePur.this, R.layout.filterlistitem, R.id.textView, new String[]{"全部", "进货单", "进货退货单", "进货换货单"});
        }
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // For purchases, 全部 maps straight to -1. Otherwise the label is looked up in
                // StringUtils.getTypeMap, and a label missing from that map leaves selectedType as
                // it was. The choice is only used by the next query.
                if (callNo != 21 && "全部".equals(spinnerAdapter.getItem(i))) {
                    selectedType = -1;
                } else {
                    Map<String, Integer> typeId = StringUtils.getTypeMap();
                    if (typeId.containsKey(spinnerAdapter.getItem(i))) {
                        selectedType = typeId.get(spinnerAdapter.getItem(i));
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        // Confirm clears the list, copies the three text fields into the query fields, zeroes the
        // totals and goes back to page 1, so results for the new filter are summed from zero.
        builder.setPositiveButton("确定", (dialog, which) -> {
            listAdapter.clear();
            listAdapter.notifyDataSetChanged();
            accountNo = accountnoView.getText().toString();
            accountName = accountNameView.getText().toString();
            ordersNo = ordersNoView.getText().toString();
            totalQuantity = totalAmount = BigDecimal.ZERO;
            pageIndex = 1;
            queryList();
        });
        // Cancel closes without querying, but a spinner change made in the dialog stays in
        // selectedType.
        builder.setNegativeButton("取消", null);
        builder.show();
    }
}
