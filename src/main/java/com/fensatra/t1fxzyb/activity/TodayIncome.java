/*
 * Shows a paged list that is either today's income or today's payments, as chosen by the "Callno"
 * extra, with a running total in the footer. Each load sends positional parameters to
 * ReportService.loadList. onDataLoaded appends fresh pages, moves to the next page and adds the
 * second column to the total. Searching and resetting clear the list and total and start again
 * from page 1.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.StockListAdapter;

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
import app.util.StringUtils;

public class TodayIncome extends BaseListActivity2 {

    private StockListAdapter listAdapter;
    /**
     * Taken from the extras, defaulting to today in the short date format when the key is missing.
     */
    private String date;
    /**
     * 19 selects the income title; any other value selects the payment title.
     */
    private int callNo = 19;
    private int pageSize = 20;
    private int pageIndex = 1;
    private String searchKeyword = "";
    private String orderName = "";
    private String accountNo = "";
    /**
     * Sum of column 1 across every non-cached page loaded since the last reset or search.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * A new keyword restarts paging and the total so the footer covers only the new results.
     */
    private void onSearchConfirm(EditText editText, DialogInterface dialog, int which) {
        pageIndex = 1;
        listAdapter.clear();
        totalAmount = BigDecimal.ZERO;
        searchKeyword = editText.getText().toString();
        loadData();
    }

    private void loadData() {
        // Parameters are positional, so their order must not change; listType comes from the base
        // class.
        List<Object> params = new ArrayList<>();
        params.add(callNo);
        params.add(pageSize);
        params.add(pageIndex);
        params.add(searchKeyword);
        params.add(orderName);
        params.add(accountNo);
        params.add(date);
        params.add(listType);
        params.add(BaseApplication.getUserID());
        ReportService.loadList(this, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.enableSearch = true;
        titleText = (getIntent().getStringExtra("title"));
        callNo = getIntent().getIntExtra("Callno", 19);
        date = getIntent().getExtras().getString("date", StringUtils.shortDateFormat.format(new Date()));
        listAdapter = new StockListAdapter(this);

        if (callNo == 19) {
            pageTitle = getString(R.string.today_incom);
        } else {
            pageTitle = (getString(R.string.today_pay));
        }
        totalAmount = BigDecimal.ZERO;
        loadData();
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();
        View trxDialog = View.inflate(this, R.layout.listfilter, null);
        TextView headerTextView = trxDialog.findViewById(R.id.textView);
        EditText searchInput = trxDialog.findViewById(R.id.accountno);
        headerTextView.setText("名称或编码");
        searchInput.setHint("输入客户名称查询");
        LinearLayout orderNameLayout = trxDialog.findViewById(R.id.ordername);
        // Hides the order-name row, leaving only the keyword field.
        orderNameLayout.setVisibility(View.GONE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(trxDialog);
        builder.setPositiveButton("确定", (dialog, which) -> onSearchConfirm(searchInput, dialog, which));
        builder.setTitle("选择查询");
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onPermissionsResult(String[] hiddenColumns) {
        super.onPermissionsResult(hiddenColumns);
        listAdapter.setHeaderTitles(hiddenColumns);
    }

    @Override
    protected void onReload() {
        super.onReload();
        loadData();

    }

    @Override
    protected void bindAdapter() {
        listAdapter.bindListView(listView, true);
        listView.setAdapter(listAdapter);
    }

    @Override
    protected void onReset() {
        super.onReset();
        listAdapter.clear();
        pageIndex = 1;
        searchKeyword = "";
        orderName = "";
        accountNo = "";
        totalAmount = BigDecimal.ZERO;
        loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] headers, boolean fromCache) {
        super.onDataLoaded(data, headers, fromCache);
        // Cached results neither advance the page nor add to the total, but the footer is still
        // redrawn.
        if (!fromCache) {
            pageIndex++;
            for (Map<String, String> item : data) {
                // Adds the value in the second header's column, so rows 100.50 and 20 give 120.50.
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(item.get(headers[1])));
            }
            listAdapter.addAll(data);
        }
        // The footer leaves column 0 blank and puts the formatted total in column 1 of a
        // two-column footer.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(0, "");
        footer.put(1, AppUtils.formatMoney(totalAmount));
        listAdapter.updateFooter(footer, 2);
    }
}
