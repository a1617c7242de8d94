/*
 * Binds a seven-field report table onto the base header layout, reading row values by title
 * indices 0 to 6 and masking the last one when amounts are hidden. For report 22 the cost
 * permission also gates amounts, and the footer fills cell 3 once any row exists.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

/**
 *
 * 报表列表适配器，负责将报表数据绑定到视图
 *
 */
public class ReportListAdapter extends GoodsTableAdapter {

    public ReportListAdapter(Context context) {
        super(context);
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        super.updateFooter(values, total);
        if (getCount() > 0)
            footerCells[3].setText(values.get(3));
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        super.setHeaderTitles(titles);
        // Call number 22, stored through setCallNo, also needs showCost2; the AND can only ever
        // switch amounts off.
        if (highlightColumn == 22)
            showAmount = showAmount && showCost2;
    }

    @Override
    public void bindRow(RowHolder holder, int position) {

        Map<String, String> row = getItem(position);
        if (row == null)
            return;

        holder.accountNo.setText(row.get(titles[0]));
        holder.accountName.setText(row.get(titles[1]));
        holder.comp.setText(row.get(titles[2]));
        holder.textView1.setText(row.get(titles[3]));
        holder.textView2.setText(row.get(titles[4]));
        // Index 5 is a quantity at DEFAULT_SCALE, while index 6 below is a money value.
        holder.textview.setText(AppUtils.formatWithScale(row.get(titles[5]), StringUtils.DEFAULT_SCALE));
        if (showAmount)
            holder.textView4.setText(AppUtils.formatMoney(row.get(titles[6])));
        else
            holder.textView4.setText("***");
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);

    }



    /** The report call number (kept as the highlighted column, read by setHeaderTitles). */
    public void setCallNo(int callNo) {
        setHighlightColumn(callNo);
    }
}
