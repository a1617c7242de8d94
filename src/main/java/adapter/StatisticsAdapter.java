package adapter;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import java.math.BigDecimal;
import java.util.Map;

import app.adapter.GoodsTableAdapter;

/**
 * Statistics table (TrafficStatistics): one cell per header title in each row; with sorting on, a
 * tap on a header cell sorts the rows by that column (numbers by value, the rest as text), a second
 * tap reverses the order.
 */
public class StatisticsAdapter extends GoodsTableAdapter {
    private int callNo;
    private boolean sortEnabled;

    public StatisticsAdapter(Context context) {
        super(context);
    }

    public void setCallNo(int callNo) {
        this.callNo = callNo;
    }

    /** Layout weight of the title column (see setCellGravity). */
    public void setColumnGravity(int gravity) {
        setCellGravity(gravity);
    }

    public void setFooterVisible(boolean visible) {
        if (footerView != null) footerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setSortEnabled(boolean enabled) {
        this.sortEnabled = enabled;
    }

    @Override
    public void bindListView(ListView listView, boolean hasFooter) {
        super.bindListView(listView, hasFooter);
        for (int i = 0; i < headerCells.length; i++) {
            final int column = i;
            headerCells[i].setOnClickListener(v -> sortByColumn(column));
        }
    }

    private void sortByColumn(int column) {
        if (!sortEnabled || titles == null || column >= titles.length) return;
        final String key = titles[column];
        sortItems((a, b) -> compareValues(a.get(key), b.get(key)));
    }

    private static int compareValues(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        BigDecimal x = toNumber(a), y = toNumber(b);
        if (x != null && y != null) return x.compareTo(y);
        return a.compareTo(b);
    }

    /**
     * The leading number of a cell such as "12.5KB", or null when it has none; a value in MB is
     * counted in KB so that traffic cells compare across units.
     */
    private static BigDecimal toNumber(String text) {
        int end = 0;
        while (end < text.length() && (Character.isDigit(text.charAt(end)) || text.charAt(end) == '.'
                || (end == 0 && text.charAt(end) == '-'))) end++;
        try {
            if (end == 0) return null;
            BigDecimal value = new BigDecimal(text.substring(0, end));
            return text.endsWith("MB") ? value.multiply(BigDecimal.valueOf(1024)) : value;
        } catch (NumberFormatException e) {
            return null;
        }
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
