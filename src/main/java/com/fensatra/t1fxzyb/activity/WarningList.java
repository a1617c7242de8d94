/*
 * Runs the shared paged list behind the warning tiles. Each subclass supplies only callNo.
 * onCreate requests page 1, and the rows come back to this screen as DataCallback in onDataLoaded.
 * The adapter is built in loadData, gets its columns from onSearchResultsStored, and renders each
 * row through describe. A pull refresh fetches the next page to append, while updateRefreshTime
 * re-fetches page 1 and merges it at the front.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.DialogUtils;
import app.util.StringUtils;

/**
 * Shared body of the warning tiles that AppUtils maps to their own screens (OutTimePay,
 * OutTimeRec, ShelfLife, MembersBirthday): a paged list of the warning call, laid out like
 * NegativeStore's call 9 (pageSize, page, "", uid), every column shown as "name:value".
 */
abstract class WarningList extends MenuSearchActivity {

    /**
     * Created in loadData, not in onCreate. It is protected so subclasses such as ShelfLife can
     * read the tapped row and its columns.
     */
    protected BaseListAdapter<Map<String, String>> adapter;
    /**
     * Next page to request. Only pages appended at the bottom advance it.
     */
    private int page = 1;
    private int pageSize = 20;

    /** The warning's call number. */
    protected abstract int callNo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        searchPartVisible = false;
        showMoreButton = false;
        titleText = getIntent().getStringExtra("title");
        loadPage();
    }

    private void loadPage() {
        List<Object> params = new ArrayList<>();
        // For example, ShelfLife's first request is 7, 20, 1, "", user id.
        params.add(callNo());
        params.add(pageSize);
        params.add(page);
        params.add("");
        params.add(BaseApplication.getUserID());
        // The rows come back to this screen through onDataLoaded.
        ReportService.fetch(this, params);
    }

    @Override
    public void onSearchResultsStored(String[] columns) {
        // bindHolder skips rows until these columns are set.
        adapter.setColumns(columns);
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        // Requests the page page points to, which onDataLoaded appends at the bottom.
        loadPage();
    }

    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // The flag tells onDataLoaded to merge the reply at the front instead of appending it.
        adapter.setInsertAtTop(true);
        // loadPage copies page into its parameters before returning, so restoring it straight
        // afterwards sends page 1 now and keeps the append position for later loads.
        int current = page;
        page = 1;
        loadPage();
        page = current;
    }

    @Override
    public void showMessage(String msg) {
        super.showMessage(msg);
        // The alert appears only when nothing is listed; with rows on screen only the base
        // handling runs.
        if (adapter.getCount() <= 0)
            DialogUtils.showAlert(this, msg);
    }

    /** One row: every column as "name:value", one per line. */
    protected String describe(Map<String, String> row, String[] columns) {
        StringBuilder text = new StringBuilder();
        for (String column : columns) {
            // A newline goes between entries but not before the first, so columns 名称 and 数量 give
            // two lines, "名称:value" then "数量:value".
            if (text.length() > 0) text.append('\n');
            text.append(StringUtils.join(column, ":", row.get(column)));
        }
        return text.toString();
    }

    @Override
    public void loadData() {
        adapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return android.R.layout.simple_list_item_1;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                Map<String, String> row = getItem(position);
                // A row arriving before the columns are known is left unbound instead of failing.
                if (row == null || getColumns() == null) return;
                TextView text = holder.findView(android.R.id.text1);
                text.setText(describe(row, getColumns()));
            }
        };
        contentList.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean isEnd) {
        super.onDataLoaded(data, columns, isEnd);
        // A page reported as the end adds nothing and leaves page unchanged.
        if (!isEnd) {
            if (!adapter.isInsertAtTop()) {
                page++;
                adapter.addAll(data);
            } else {
                // A merged page 1 does not advance page, since it was not the next page.
                adapter.mergeToFront(data);
            }
        }
        // Cleared after every reply, so the next load appends again unless updateRefreshTime sets
        // the flag first.
        adapter.setInsertAtTop(false);
    }
}
