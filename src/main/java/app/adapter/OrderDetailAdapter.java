/*
 * Shows a four-column order summary and opens a sales-detail screen for the tapped row. Visible
 * header, footer and row cells are each sized to a quarter of the screen, and the rest are hidden.
 * onRowSelected copies date, queryType, getType and type into the Intent it starts, so callers set
 * them through the setters beforehand; any field left unset is sent as 0 or null.
 * setHighlightColumn here writes type, not the base column.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.ListItemDetail;

import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

public class OrderDetailAdapter extends GoodsTableAdapter {
    private int type = 0, queryType;
    private int reportType;
    private String date;
    private int getType;

    public OrderDetailAdapter(Context context) {
        super(context);
        // This is the divisor for every width below, so 1080 px / 4 gives 270 px per visible cell.
        columnCount = 4;
    }

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        Map<String, String> row = getItem(position);

        if (row == null)
            return;
        Intent intent = new Intent(context, ListItemDetail.class);

        intent.putExtra("type", type);

        // The title is the text of titles[1] before the "编号" marker plus a fixed suffix. titles[1]
        // must contain the marker, because indexOf returns -1 otherwise and substring(0, -1)
        // throws.
        intent.putExtra("title", StringUtils.join(titles[1].substring(0, titles[1].indexOf("编号")), "销售明细"));
        intent.putExtra("date", date);
        intent.putExtra("Gettype", getType);
        intent.putExtra("queryType", queryType);
        // Column 6's value becomes the detail screen's keyword.
        intent.putExtra("keyword", row.get(titles[6]));
        context.startActivity(intent);
    }

    @Override
    public void setHighlightColumn(int column) {
        this.type = column;
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        super.updateFooter(values, total);
        // The three footer cells get the same quarter width as the header so the columns line up.
        footerCells[0].setWidth(screenWidth / columnCount);
        footerCells[1].setWidth(screenWidth / columnCount);
        footerCells[2].setWidth(screenWidth / columnCount);
        if (getCount() > 0)
            footerCells[1].setText(values.get(1));
    }

    public void setGetType(int getType) {
        this.getType = getType;
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        // The base setup runs first. Cells are then relabelled to match bindRow's order: cell 1
        // takes titles[0], 2 takes titles[1], 3 takes titles[5] and 4 takes titles[2], while cells
        // 0, 5 and 6 are hidden.
        super.setHeaderTitles(titles);
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText(titles[0]);
        headerCells[2].setText(titles[1]);
        headerCells[2].setWidth(screenWidth / columnCount);
        headerCells[3].setText(titles[5]);
        headerCells[3].setWidth(screenWidth / columnCount);
        headerCells[4].setText(titles[2]);
        headerCells[4].setWidth(screenWidth / columnCount);
        headerCells[5].setVisibility(View.GONE);
        headerCells[6].setVisibility(View.GONE);
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null)
            return;
        holder.accountNo.setVisibility(View.GONE);
        holder.accountName.setText(row.get(titles[0]));
        holder.comp.setText(row.get(titles[1]));
        holder.comp.setWidth(screenWidth / columnCount);
        // Index 5 is a quantity at DEFAULT_SCALE; index 2 is the amount, masked while showAmount
        // is off.
        holder.textView1.setText(AppUtils.formatWithScale(row.get(titles[5]), StringUtils.DEFAULT_SCALE));
        holder.textView1.setWidth(screenWidth / columnCount);
        holder.textView2.setText(showAmount ? AppUtils.formatMoney(row.get(titles[2])) : "***");
        holder.textView2.setWidth(screenWidth / columnCount);
        holder.textview.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /** The list's report type (DailySalesList: 3, sales); the detail screen keeps the highlighted column. */
    public void setType(int type) {
        this.reportType = type;
    }
}
