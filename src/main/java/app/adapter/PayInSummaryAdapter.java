/*
 * Adapts a goods table to a summary table with two layouts, chosen by whether highlightColumn is
 * 13. In that case the header and rows show the columns at titles indexes 2 to 6, and picking a
 * row opens SalesStatisicList for that row. Otherwise they show indexes 0 to 5. Rows are maps
 * keyed by the title strings, so setHeaderTitles must have set titles before rows are bound or
 * selected.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fensatra.t1fxzyb.activity.SalesStatisicList;

import java.util.Map;

import app.util.AppUtils;
import app.util.StringUtils;

public class PayInSummaryAdapter extends GoodsTableAdapter {

    public PayInSummaryAdapter(Context context) {
        super(context);
    }

    @Override
    public void onRowSelected(int pos) {
        // The base selection handling runs first; the list of details is opened only afterwards,
        // and only in the 13 layout.
        super.onRowSelected(pos);
        Map<String, String> map = getItem(pos);
        if (highlightColumn == 13 && map != null) {
            Intent intent = new Intent(context, SalesStatisicList.class);
            intent.putExtra("type", 13);
            intent.putExtra("title", "应收总账明细");
            // The keyword is the row's value under titles[0], a column that this layout never
            // displays.
            intent.putExtra("keyword", map.get(titles[0]));
            context.startActivity(intent);
        }
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        super.setHeaderTitles(titles);

        // The first header cell is hidden in both layouts, so visible titles start at cell 1.
        headerCells[0].setVisibility(View.GONE);

        if(highlightColumn == 13) {
            headerCells[1].setText(titles[2]);
            // In the 13 layout, money columns get the "(元)" unit suffix, while cell 3 gets a fixed
            // label in place of titles[4].
            headerCells[2].setText(StringUtils.concat(new String[]{titles[3], "(元)"}));
            headerCells[3].setText("本期应收(元)");
            headerCells[4].setText(StringUtils.concat(new String[]{titles[5], "(元)"}));
            headerCells[5].setText(StringUtils.concat(new String[]{titles[6], "(元)"}));
            // Only five data columns are shown here, so cell 6 is hidden.
            headerCells[6].setVisibility(View.GONE);
        } else {
            headerCells[1].setText(titles[0]);
            headerCells[2].setText(titles[1]);
            headerCells[3].setText(titles[2]);
            headerCells[4].setText(titles[3]);
            headerCells[5].setText(titles[4]);
            // Cells 5 and 6 are made visible explicitly so a reused header shows them again after
            // the other branch hid cell 6.
            headerCells[5].setVisibility(View.VISIBLE);
            headerCells[6].setText(titles[5]);
            headerCells[6].setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindRow(RowHolder holder, int position) {
        Map<String, String> map = getItem(position);
        if(map == null)
            return;

        // Holder views line up with header cells 1 to 6 in the order accountName, comp, textView1,
        // textView2, textview, textView4.
        if(highlightColumn==13) {
            holder.accountName.setText(map.get(titles[2]));
            // When showAmount is false every money cell shows "***", so this layout masks four
            // values and the other masks three.
            holder.comp.setText(showAmount ? AppUtils.formatMoney(map.get(titles[3])) : "***");
            holder.textView1.setText(showAmount ? AppUtils.formatMoney(map.get(titles[4])) : "***");
            holder.textView2.setText(showAmount ? AppUtils.formatMoney(map.get(titles[5])) : "***");
            holder.textview.setText(showAmount ? AppUtils.formatMoney(map.get(titles[6])) : "***");
            holder.textView4.setVisibility(View.GONE);
        } else {
            holder.accountName.setText(map.get(titles[0]));
            holder.comp.setText(map.get(titles[1]));
            holder.textView1.setText(map.get(titles[2]));
            holder.textView2.setText(showAmount ? AppUtils.formatMoney(map.get(titles[3])) : "***");
            holder.textview.setText(showAmount ? AppUtils.formatMoney(map.get(titles[4])) : "***");
            holder.textView4.setText(showAmount ? AppUtils.formatMoney(map.get(titles[5])) : "***");
        }
        // These holder views are hidden in both layouts.
        holder.accountNo.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
    }
}
