/*
 * Binds seven row fields, titles 0 to 6, onto the base header layout, and fills footer cell 3 once
 * rows exist. The last field uses DEFAULT_SCALE formatting rather than money formatting, and is
 * masked as "***" while showAmount is off.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

public class WideListAdapter extends GoodsTableAdapter {
    public WideListAdapter(Context context) {
        super(context);
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        super.updateFooter(values, total);
        if (getCount() > 0)
            footerCells[3].setText(values.get(3));
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null)
            return;
        // Each title is also the row map's key for that column's value.
        holder.accountNo.setText(row.get(titles[0]));
        holder.accountName.setText(row.get(titles[1]));
        holder.comp.setText(row.get(titles[2]));
        holder.textView1.setText(row.get(titles[3]));
        holder.textView2.setText(row.get(titles[4]));
        holder.textview.setText(AppUtils.formatWithScale(row.get(titles[5]), StringUtils.DEFAULT_SCALE));
        holder.textView4.setText(showAmount ? AppUtils.formatWithScale(row.get(titles[6]), StringUtils.DEFAULT_SCALE) : "***");
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
