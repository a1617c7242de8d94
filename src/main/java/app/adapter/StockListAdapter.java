/*
 * Shows a two-value stock list: a name and a money amount, placed under header cells 1 and 3 and
 * bound to accountName and textView1, with the cells between them left blank. When the host is
 * NowStockList, amounts also require showCost2.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import com.fensatra.t1fxzyb.activity.NowStockList;

import java.util.Map;

import app.util.AppUtils;

public class StockListAdapter extends GoodsTableAdapter {

    public StockListAdapter(Context context) {
        super(context);
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        // The base setup runs first; the loop below rewrites only the first four cells and leaves
        // later cells as the base set them.
        super.setHeaderTitles(titles);
        if (context instanceof NowStockList) {
            // For this host the AND can only switch amounts off, never on.
            showAmount = showAmount && showCost2;
        }
        super.titles = titles;
        for (int i = 0; i < headerCells.length; i++) {
            if (i < 4) {
                headerCells[i].setVisibility(View.VISIBLE);
                if (i == 1)
                    headerCells[i].setText(titles[0]);
                else if (i == 3)
                    headerCells[i].setText(titles[1]);
                else
                    headerCells[i].setText("");
            }
        }
        // Hidden after the loop because the loop made every one of the first four cells visible.
        headerCells[0].setVisibility(View.GONE);
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null)
            return;
        holder.accountNo.setVisibility(View.GONE);
        holder.accountName.setText(row.get(titles[0]));
        // Left blank rather than hidden so the amount stays under header cell 3.
        holder.comp.setText("");
        holder.textView1.setText(showAmount ? AppUtils.formatMoney(row.get(titles[1])) : "***");
        holder.textView2.setText("");
        holder.textview.setVisibility(View.GONE);
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
