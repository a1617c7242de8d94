package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;

import java.util.Map;

/**
 * Daily report table (CostDailyList, IncomeList): a header from the report's column titles, one
 * cell per title in each row (at most rowCount of them when set), and a summary footer.
 */
public class ReportAdapter extends GoodsTableAdapter {
    /** How many of the titles a row shows; 0 shows them all. */
    private int rowCount;

    public ReportAdapter(Context context) {
        super(context);
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    /** Number of columns that share the screen width. */
    public void setMode(int mode) {
        setColumnCount(mode);
    }

    public void attachTo(ListView listView, boolean hasFooter) {
        bindListView(listView, hasFooter);
        if (titles != null) setHeaders(titles);
    }

    /** The column titles are also the header. */
    @Override
    public void setColumns(String[] columns) {
        super.setColumns(columns);
        setHeaders(columns);
    }

    public void setHeaders(String[] headers) {
        // Titles that come before the list is bound are applied by attachTo.
        if (headerView == null) {
            this.titles = headers;
            return;
        }
        setHeaderTitles(shown(headers));
        this.titles = headers;
    }

    public void setSummary(SparseArray<String> summaries, int count) {
        updateFooter(summaries, count);
    }

    private String[] shown(String[] headers) {
        if (headers == null || rowCount <= 0 || headers.length <= rowCount) return headers;
        String[] part = new String[rowCount];
        System.arraycopy(headers, 0, part, 0, rowCount);
        return part;
    }

    @Override
    public void bindRow(RowHolder row, int position) {
        Map<String, String> data = getItem(position);
        if (data == null || titles == null) return;
        int count = rowCount > 0 ? Math.min(rowCount, titles.length) : titles.length;
        for (int i = 0; i < row.cells.length; i++) {
            if (i < count) {
                row.cells[i].setVisibility(View.VISIBLE);
                row.cells[i].setText(data.get(titles[i]));
            } else {
                row.cells[i].setVisibility(View.GONE);
            }
        }
    }
}
