package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

/**
 * Cash record table (CashList): a header from the report's column titles, one cell per title in
 * each row and a footer with the running totals of the amount columns.
 */
public class RecordAdapter extends GoodsTableAdapter {

    public RecordAdapter(Context context) {
        super(context);
    }

    /** Number of columns that share the screen width. */
    public void setColumns(int count) {
        setColumnCount(count);
    }

    public void clearRecords() {
        clear();
    }

    public void addRecord(Map<String, String> record) {
        add(record);
    }

    public void setHeaders(String[] headers) {
        // Titles that come before the list is bound are applied by bindTo.
        if (headerView == null) {
            this.titles = headers;
            return;
        }
        setHeaderTitles(headers);
    }

    public void bindTo(ListView listView, boolean hasFooter) {
        bindListView(listView, hasFooter);
        if (titles != null) setHeaderTitles(titles);
    }

    public void setSummary(SparseArray<String> summary, int count) {
        updateFooter(summary, count);
    }

    @Override
    public void bindRow(RowHolder row, int position) {
        Map<String, String> data = getItem(position);
        if (data == null || titles == null) return;
        for (int i = 0; i < row.cells.length; i++) {
            if (i < titles.length) {
                row.cells[i].setVisibility(View.VISIBLE);
                row.cells[i].setText(data.get(titles[i]));
            } else {
                row.cells[i].setVisibility(View.GONE);
            }
        }
    }
}
