/*
 * Lays out item-detail tables whose columns depend on highlightColumn, with separate layouts for
 * 12 or 8, for 9, and for the rest. setHeaderTitles chooses which title indices fill the header
 * cells, and bindRow reads the same indices from each row map, where every title is also the key
 * of its value. The two switches must therefore change together. Amounts show "***" while
 * showAmount is off. The footer adds cell 3 only when the host is ListItemDetail.
 */
package app.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.ListItemDetail;

import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

public class ItemDetailAdapter extends GoodsTableAdapter {

    public ItemDetailAdapter(Context context) {
        super(context);
    }

    @Override
    public void updateFooter(SparseArray<String> values, int total) {
        super.updateFooter(values, total);
        // Both conditions must hold, a ListItemDetail host and at least one row; otherwise cell 3
        // keeps what the base update gave it.
        if (context instanceof ListItemDetail && getCount() > 0)
            footerCells[3].setText(values.get(3));
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        // The titles are stored first because the two custom layouts below skip the base header
        // setup, yet bindRow still reads these titles later.
        super.titles = titles;
        if (highlightColumn == 12
                || highlightColumn == 8) {
            // Header order follows bindRow's views: title indices 0, 1 and 7, then a fixed label
            // over the joined 11/12 value, then 9, 8, 10 and 15, with cell 8 hidden.
            headerCells[0].setText(titles[0]);
            headerCells[1].setText(super.titles[1]);
            headerCells[2].setText(super.titles[7]);
            headerCells[3].setText("规格/型号");
            headerCells[4].setText(super.titles[9]);
            headerCells[5].setText(super.titles[8]);
            headerCells[6].setText(super.titles[10]);
            headerCells[7].setText(super.titles[15]);
            headerCells[8].setVisibility(View.GONE);
        } else if (highlightColumn == 9) {
            headerCells[0].setText(titles[1]);
            headerCells[1].setText(super.titles[2]);
            headerCells[2].setText(super.titles[3]);
            headerCells[3].setText("规格/型号");
            headerCells[4].setText(super.titles[6]);
            headerCells[5].setText(super.titles[7]);
            headerCells[6].setText(super.titles[11]);
            headerCells[7].setText(super.titles[12]);
            headerCells[8].setVisibility(View.GONE);
            // The AND means the cost permission can only switch amounts off; once showAmount is
            // false, this method never turns it back on.
            showAmount = showAmount && showCost2;
        } else {
            super.setHeaderTitles(titles);
            // Column 7 keeps the base header layout but relabels cell 3 with a fixed label.
            if (highlightColumn == 7)
                headerCells[3].setText("供应商名称");
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> row = getItem(position);
        if (row == null)
            return;
        // titles[n] serves as the row map key for column n's value; a highlightColumn outside the
        // four branches below updates no view.
        if (highlightColumn == 12
                || highlightColumn == 8) {
            holder.accountNo.setText(row.get(titles[0]));
            holder.accountName.setText(row.get(titles[1]));
            holder.comp.setText(row.get(titles[7]));
            // The values at indices 11 and 12 are joined with a slash and shown under the fixed
            // spec/model header label.
            holder.textView1.setText(StringUtils.join(row.get(titles[11]), "/", row.get(titles[12])));
            holder.textView2.setText(row.get(titles[9]));
            // The quantity uses DEFAULT_SCALE, the price in textView4 uses PRICE_SCALE, and the
            // total at index 15 uses money formatting.
            holder.textview.setText(AppUtils.formatWithScale(row.get(titles[8]), StringUtils.DEFAULT_SCALE));
            holder.textView4.setText(showAmount ? AppUtils.formatWithScale(row.get(titles[10]), StringUtils.PRICE_SCALE) : "***");
            holder.todaySales.setText(showAmount ? AppUtils.formatMoney(row.get(titles[15])) : "***");
            holder.priceRate.setVisibility(View.GONE);
        } else if (highlightColumn == 9) {
            holder.accountNo.setText(row.get(titles[1]));
            holder.accountName.setText(row.get(titles[2]));
            holder.comp.setText(row.get(titles[3]));
            holder.textView1.setText(StringUtils.join(row.get(titles[4]), "/", row.get(titles[5])));
            holder.textView2.setText(row.get(titles[6]));
            holder.textview.setText(AppUtils.formatWithScale(row.get(titles[7]), StringUtils.DEFAULT_SCALE));
            holder.textView4.setText(showAmount ? AppUtils.formatMoney(row.get(titles[11])) : "***");
            holder.todaySales.setText(showAmount ? AppUtils.formatMoney(row.get(titles[12])) : "***");
            holder.priceRate.setVisibility(View.GONE);
        } else if (highlightColumn == 16
                || highlightColumn == 13) {
            // Columns 16 and 13 bind the same cells as columns 6 and 7: four plain fields, then
            // three amounts that showAmount masks together.
            holder.accountNo.setText(row.get(titles[0]));
            holder.accountName.setText(row.get(titles[1]));
            holder.comp.setText(row.get(titles[2]));
            holder.textView1.setText(row.get(titles[3]));
            holder.textView2.setText(showAmount ? AppUtils.formatMoney(row.get(titles[4])) : "***");
            holder.textview.setText(showAmount ? AppUtils.formatMoney(row.get(titles[5])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatMoney(row.get(titles[6])) : "***");
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (highlightColumn == 6
                || highlightColumn == 7) {
            holder.accountNo.setText(row.get(titles[0]));
            holder.accountName.setText(row.get(titles[1]));
            holder.comp.setText(row.get(titles[2]));
            holder.textView1.setText(row.get(titles[3]));
            holder.textView2.setText(showAmount ? AppUtils.formatMoney(row.get(titles[4])) : "***");
            holder.textview.setText(showAmount ? AppUtils.formatMoney(row.get(titles[5])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatMoney(row.get(titles[6])) : "***");
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        }
    }
}
