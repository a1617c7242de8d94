/*
 * Shows a paged daily cost report for one date in a ReportAdapter. Pages are fetched through
 * ReportService, and each arrival is appended while a running total of the fourth column is shown
 * as a summary. Column names arrive through onSearchResultsStored and must be set before the
 * filter dialog opens. A filter keeps the full row list in allRows and shows only matching rows;
 * the next loaded page restores the full list before appending, and a reset clears everything and
 * reloads page 1.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.ReportAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.pro.R;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 费用日报
 */
public class CostDailyList extends BaseListActivity2 {
    /**
     * page starts at 1 and advances only after a non-empty page, so after an empty response the
     * next load asks for the same page number.
     */
    private int pageSize = 20, page = 1;
    /**
     * Sum of the fourth search column (index 3) over all rows loaded since the last reset.
     */
    private BigDecimal total = BigDecimal.ZERO;
    private ReportAdapter adapter;
    private String date;
    private String[] columns;
    /**
     * Holds the unfiltered rows while a filter is shown; null means the adapter already shows
     * every row.
     */
    private List<Map<String, String>> allRows;
    private String[] filterValues;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        autoLoad = true;
        hasFilter = true;

        // The launching intent must carry extras; without a date entry, today's date in
        // DATE_FORMAT is used.
        date = getIntent().getExtras().getString("date", StringUtils.DATE_FORMAT.format(new Date()));

        titleText = "费用日报统计";
        showFilterButton = false;
        adapter = new ReportAdapter(this);
        adapter.setRowCount(5);
        adapter.setColumnCount(3);
        subtitle = getString(R.string.cost_daily);

        // 费用日报
        loadData();
    }

    private void loadData() {
        // Arguments are positional for ReportService.fetch: page size and page number select the
        // slice, followed by the report date, the type and the user ID.
        List<Object> args = new ArrayList<>();
        args.add(36);
        args.add(pageSize);
        args.add(page);
        args.add(0);
        args.add(date);
        args.add(type);
        args.add(BaseApplication.getUserID());

        ReportService.fetch(this, args);
    }

    @Override
    protected void onFilterClick() {
        super.onFilterClick();

        View v = View.inflate(this, R.layout.listfilter, null);
        TextView accno = v.findViewById(R.id.textView);
        TextView accname = v.findViewById(R.id.textView2);

        EditText editAccNo = v.findViewById(R.id.accountno);
        // The full row list is taken on the first open after a load or reset. Later filters then
        // work from it rather than from an already filtered view.
        if (allRows == null) {
            allRows = adapter.getItems();
        }

        // Both choice arrays hold the "all" entry first, then the column 1 or column 2 value of
        // each row, so their length is the row count plus one.
        String[] numbers = new String[allRows.size() + 1];
        numbers[0] = "全部";
        for (int i = 1; i < numbers.length; i++) {
            numbers[i] = allRows.get(i - 1).get(columns[1]);
        }
        // Fresh filter values on each open, so entries from an earlier dialog do not carry over.
        filterValues = new String[2];

        EditText editAccName = v.findViewById(R.id.accountname);

        accno.setText(columns[1]);
        accname.setText(columns[2]);

        String[] names = new String[allRows.size() + 1];

        names[0] = "全部";
        for (int i = 1; i < names.length; i++) {
            names[i] = allRows.get(i - 1).get(columns[2]);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        builder.setTitle("选择查询");

        builder.setPositiveButton("确定", (dialog, which) -> onFilterConfirm(editAccNo, editAccName, dialog, which));

        builder.setNegativeButton("取消", null);

        builder.show();
    }
    private void onFilterConfirm(EditText editAccNo, EditText editAccName, DialogInterface dialog, int which) {
        // A row matches when every non-empty field equals some value in that row, in any column.
        // With account number "1001" and an empty name, every row with a cell exactly "1001" is
        // kept; with both fields empty, all rows are kept.
        filterValues[0] = editAccNo.getText().toString();
        filterValues[1] = editAccName.getText().toString();

        List<Map<String, String>> filtered = new ArrayList<>();
        for (Map<String, String> row : allRows) {
            boolean match = true;
            for (String v : filterValues) {
                if (!TextUtils.isEmpty(v)) {
                    match &= row.containsValue(v);
                }
            }
            if (match) {
                filtered.add(row);
            }
        }
        // Only the displayed items change; allRows keeps the full list for the next filter.
        adapter.setItems(filtered);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showMessage(String message) {
        super.showMessage(message);
        // The message also appears as a dialog, but only when the list has no rows.
        if (adapter.getCount() <= 0) {
            DialogUtils.showMessage(this, message);
        }
    }

    @Override
    public void onSearchResultsStored(String[] searchFields) {
        super.onSearchResultsStored(searchFields);
        columns = searchFields;
        adapter.setColumns(columns);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();
        loadData();
    }

    @Override
    protected void setupListView() {
        adapter.attachTo(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onReset() {
        // Zeroes the total, rewinds to page 1 and drops any filter snapshot before reloading.
        super.onReset();
        total = BigDecimal.ZERO;
        page = 1;
        allRows = null;
        adapter.clear();
        loadData();
    }

    // 报表上方统计数据
    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] searchFields, boolean isEmpty) {
        super.onDataLoaded(rows, searchFields, isEmpty);
        // When a filter is active the full list is put back first, so new rows are appended to all
        // rows and not to the filtered view.
        if (!isEmpty) {
            // 有数据才展示
            ++page;
            int index = 3;
            if (allRows != null) {
                adapter.setItems(allRows);
                allRows = null;
            }
            for (Map<String, String> row : rows) {
                // Amounts are summed as BigDecimal: rows of 10.50 and 4.50 add 15.00 to total,
                // which is shown formatted as money in summary column 1.
                total = total.add(AppUtils.toBigDecimal(row.get(searchFields[index])));
                adapter.add(row);
            }
        }
        SparseArray<String> summaries = new SparseArray<>();
        summaries.put(1, AppUtils.formatMoney(total));
        adapter.setSummary(summaries, 2);
    }
}
