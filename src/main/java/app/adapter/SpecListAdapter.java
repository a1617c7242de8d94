/*
 * Shows spec-level detail rows whose header and row values come from title indices 7, 11/12
 * joined, 9, 8, 10 and 15, with the leading and trailing cells hidden. Prices and the discounted
 * total are masked while showAmount is off, and the footer fills cell 2 once rows exist.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

public class SpecListAdapter extends GoodsTableAdapter {

    public SpecListAdapter(Context context) {
        super(context);
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        super.updateFooter(values, total);
        if (getCount() > 0)
            footerCells[2].setText(values.get(2));
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        // The titles are stored without the base header setup. Header cells 1 to 6 are then placed
        // to match bindRow's views, with fixed labels over the joined column and the total.
        super.titles = titles;
        headerCells[0].setVisibility(View.GONE);
        headerCells[1].setText(titles[7]);
        headerCells[2].setText("规格/型号");
        headerCells[3].setText(titles[9]);
        headerCells[4].setText(titles[8]);
        headerCells[5].setText(titles[10]);
        headerCells[6].setText("折后金额");
        headerCells[7].setVisibility(View.GONE);
        headerCells[8].setVisibility(View.GONE);
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null)
            return;
        holder.accountNo.setVisibility(View.GONE);
        holder.accountName.setText(row.get(titles[7]));
        // Indices 11 and 12 are joined with a slash under the fixed spec/model label.
        holder.comp.setText(StringUtils.join(row.get(titles[11]), "/", row.get(titles[12])));
        holder.textView1.setText(row.get(titles[9]));
        holder.textView2.setText(AppUtils.formatWithScale(row.get(titles[8]), StringUtils.DEFAULT_SCALE));
        // The price uses PRICE_SCALE, and the total at index 15 uses money formatting.
        holder.textview.setText(showAmount ? AppUtils.formatWithScale(row.get(titles[10]), StringUtils.PRICE_SCALE) : "***");
        holder.textView4.setText(showAmount ? AppUtils.formatMoney(row.get(titles[15])) : "***");
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

}
