package adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.adapter.GoodsTableAdapter;

/**
 * Table of the detail rows behind one ranking entry (RankingMore): a header from the report's
 * column titles, one cell per title in each row, and the totals footer RankingMore fills.
 */
public class RankingAdapter extends GoodsTableAdapter {
    /** Ranking call the rows come from (42, 43, 44 …). */
    private int callNo;
    /** Ranking type the rows belong to (e.g. "回款", "欠款"). */
    private String typeName;

    public RankingAdapter(Context context) {
        super(context);
    }

    /** Number of columns that share the screen width. */
    public void setLayoutType(int layoutType) {
        setColumnCount(layoutType);
    }

    public void setCallNo(int callNo) {
        this.callNo = callNo;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        // The titles may come before the list is bound; bindListView applies them then.
        if (headerView == null) {
            this.titles = titles;
            return;
        }
        super.setHeaderTitles(titles);
    }

    @Override
    public void bindListView(android.widget.ListView listView, boolean hasFooter) {
        super.bindListView(listView, hasFooter);
        if (titles != null) super.setHeaderTitles(titles);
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
