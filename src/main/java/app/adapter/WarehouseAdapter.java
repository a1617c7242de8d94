/*
 * Shows per-warehouse stock rows under a fixed five-label header and reads each row map by those
 * same label keys. Header cells 1 to 5 line up with the row fields for warehouse name, available
 * quantity, on-hand quantity, location name and virtual stock. The cost flag hides the
 * available-quantity column, the stock flag masks both stock figures with ***, and non-local
 * builds hide the location and virtual-stock columns in header and rows alike.
 */
package app.adapter;

import android.content.Context;
import android.view.View;

import java.util.Map;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.StringUtils;

public class WarehouseAdapter extends GoodsTableAdapter {

    public WarehouseAdapter(Context context) {
        super(context);
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        headerCells[0].setVisibility(View.GONE);
        
        headerCells[1].setText("仓库名称");
        headerCells[2].setText("可用量");
        headerCells[3].setText("现存量");
        headerCells[4].setText("货位名称");
        headerCells[5].setText("虚拟库存");
        
        // Hidden together with the comp cell that bindRow hides, so header and row columns stay
        // aligned.
        if (!isShowCost()) {
            headerCells[2].setVisibility(View.GONE);
        }

        if(!BuildFlags.isLocal()){
        	headerCells[4].setVisibility(View.GONE);
	        headerCells[5].setVisibility(View.GONE);
        }
        
        for (int i = 6; i < headerCells.length; i++) {
            headerCells[i].setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindRow(RowHolder holder, int position) {
        final Map<String, String> data = (Map) getItem(position);

        if (data == null) {
            return;
        }
        
        holder.accountNo.setVisibility(View.GONE);
        holder.accountName.setText(data.get("仓库名称"));

        // Masking keeps the cells visible, so the row still lines up with header cells 3 and 5.
        if (!isShowStock()) {
            holder.textView1.setText("***");
            holder.textview.setText("***");
        } else {
            holder.textView1.setText(AppUtils.formatWithScale(data.get("现存量"), StringUtils.DECIMAL_PLACES));
            holder.textview.setText(AppUtils.formatWithScale(data.get("虚拟库存"),StringUtils.DECIMAL_PLACES));
        }
        
        if (isShowCost()) {
            holder.comp.setText(AppUtils.formatWithScale(data.get("可用量"),StringUtils.DECIMAL_PLACES));
        } else {
            holder.comp.setVisibility(View.GONE);
        }

        holder.textView2.setText(data.get("货位名称"));
        holder.textView4.setVisibility(View.GONE);
        holder.todaySales.setVisibility(View.GONE);
        holder.priceRate.setVisibility(View.GONE);
        
        // Location and virtual stock are bound first and then hidden for non-local builds,
        // matching header cells 4 and 5.
        if(!BuildFlags.isLocal()){
            holder.textView2.setVisibility(View.GONE);
            holder.textview.setVisibility(View.GONE);
        }
    }

}
