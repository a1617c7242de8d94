/*
 * Shows a compact two-column table on top of the shared table adapter: a name column and a
 * half-screen-wide amount column, with every other header and row cell hidden. setHeaderTitles has
 * to run before bindRow, because rows read their values through the titles it stores.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.util.AppUtils;

public class CompactListAdapter extends GoodsTableAdapter {

    public CompactListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        super.setHeaderTitles(titles);
        headerCells[0].setVisibility(View.GONE);
        // Half the screen width, so 1080 px gives 540, the same width each row's amount cell gets
        // in bindRow.
        headerCells[2].setWidth(screenWidth / 2);
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null)
            return;
        holder.accountName.setText(row.get(titles[0]));
        holder.comp.setWidth(screenWidth / 2);
        holder.comp.setText(showAmount ? AppUtils.formatMoney(row.get(titles[2])) : "***");
        holder.textView1.setVisibility(View.GONE);
        holder.textView2.setVisibility(View.GONE);
        holder.textview.setVisibility(View.GONE);
        holder.accountNo.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }

}
