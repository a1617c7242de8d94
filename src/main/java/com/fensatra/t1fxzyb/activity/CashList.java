/*
 * Pages through a cash list report, appending each page's rows to a RecordAdapter and keeping
 * running totals over five amount columns, which are shown as a summary. loadData sends the
 * paging, filter, date, order type and user values to ReportService.load. onDataLoaded takes the
 * result, advances the page and adds the amounts. Filter confirmation and reset clear rows, return
 * to page 1 and zero the totals before loading, so the totals always match the rows shown.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.RecordAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

public class CashList extends BaseListActivity2 {

    private String date;
    /**
     * pageIndex starts at 1 and advances only when a non-empty page arrives, so after an empty
     * page a refresh asks for the same page again.
     */
    private int pageSize, pageIndex;
    private BigDecimal totalAmount, totalCash, totalCard, totalCheque, totalOther;
    /**
     * Default call number, replaced in onCreate by the "Callno" intent extra.
     */
    private int callNo = 16;
    private RecordAdapter listAdapter;

    public CashList() {
        pageSize = 20;
        pageIndex = 1;
        totalAmount = totalCash = totalCard = totalCheque = totalOther = BigDecimal.ZERO;
    }

    private void onFilterConfirmed(EditText searchInput, DialogInterface di, int i) {
        // Clearing and resetting before loadData makes the filtered first page replace the old
        // rows instead of appending to them.
        listAdapter.clearRecords();
        pageIndex = 1;
        totalAmount = totalCash = totalCard = totalCheque = totalOther = BigDecimal.ZERO;
        filterText = searchInput.getText().toString();
        loadData();
    }

    private void loadData() {
        // ReportService.load receives the values by position, so keep this order.
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(filterText);
        params.add(date);
        params.add(orderTypeId);
        params.add(BaseApplication.getUserID());
        ReportService.load(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        callNo = getIntent().getIntExtra("Callno",16);
        // With no "date" extra, today's date formatted by StringUtils.DATE_FORMAT is used.
        date = getIntent().getExtras().getString("date", StringUtils.DATE_FORMAT.format(new Date()));
        pagingEnabled = true;
        titleText = getString(R.string.cash_list_title);
        listAdapter = new RecordAdapter(this);
        listAdapter.setColumns(1);
        helpText = getString(R.string.cashhelp);
        loadData();
    }

    @Override
    protected void showFilterDialog() {
        super.showFilterDialog();
        View filterView = View.inflate(this, R.layout.listfilter, null);
        TextView searchTitle = filterView.findViewById(R.id.textView);
        EditText searchInput = filterView.findViewById(R.id.accountno);
        searchTitle.setText("账户名或编码");
        searchInput.setHint("输入编码或名称查询");
        LinearLayout ordernameTextview = filterView.findViewById(R.id.ordername);
        // Only the account search box is used here; the order-name row is hidden.
        ordernameTextview.setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setView(filterView)
                .setTitle("选择查询")
                .setPositiveButton("确定", (dialog, i) -> onFilterConfirmed(searchInput, dialog, i))
                .setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onEmpty(String errorMsg) {
        super.onEmpty(errorMsg);
        // The message appears only when no rows are loaded yet, so an empty later page ends paging
        // silently.
        if (listAdapter.getCount() <= 0) {
            DialogUtils.showMessage(this, errorMsg);
        }
    }

    @Override
    public void onHeadersReady(String[] headers) {
        super.onHeadersReady(headers);
        listAdapter.setHeaders(headers);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        // Loads the next page using the current pageIndex, filter and totals; the list is not
        // restarted.
        loadData();
    }

    @Override
    protected void bindAdapter() {
        listAdapter.bindTo(recyclerView, true);
        recyclerView.setAdapter(listAdapter);
    }

    @Override
    protected void onReset() {
        super.onReset();
        listAdapter.clearRecords();
        filterText = "";
        pageIndex = 1;
        totalAmount = totalCash = totalCard = totalCheque = totalOther = BigDecimal.ZERO;
        loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> result, String[] headers, boolean empty) {
        super.onDataLoaded(result, headers, empty);
        // Header positions 2 through 6 feed the five totals in field order, so headers needs at
        // least seven entries; e.g. cash values "10" and "5.5" on two rows make totalCash 15.5.
        if (!empty) {
            pageIndex++;
            for (Map<String, String> map : result) {
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(map.get(headers[2])));
                totalCash = totalCash.add(AppUtils.toBigDecimal(map.get(headers[3])));
                totalCard = totalCard.add(AppUtils.toBigDecimal(map.get(headers[4])));
                totalCheque = totalCheque.add(AppUtils.toBigDecimal(map.get(headers[5])));
                totalOther = totalOther.add(AppUtils.toBigDecimal(map.get(headers[6])));
                listAdapter.addRecord(map);
            }
        }
        // The summary is rebuilt even for an empty page, so it always shows the totals over all
        // pages loaded so far, in keys 0 to 4.
        SparseArray<String> list = new SparseArray<>();
        list.put(0, AppUtils.formatMoney(totalAmount));
        list.put(1, AppUtils.formatMoney(totalCash));
        list.put(2, AppUtils.formatMoney(totalCard));
        list.put(3, AppUtils.formatMoney(totalCheque));
        list.put(4, AppUtils.formatMoney(totalOther));
        listAdapter.setSummary(list, 5);
    }
}
