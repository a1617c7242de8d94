/*
 * Lists goods lines as single-amount entries, where each line's discounted amount becomes its unit
 * price at quantity one. Selection is turned on once any converted line contains a write-off
 * value.
 */
package app.detail;

import app.adapter.BaseListAdapter;
import app.bill.BillItem;
import app.report.BaseOrderListFragment;
import app.util.AppUtils;
import app.util.StringUtils;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.Map;

public class GoodsDetailFragment extends BaseOrderListFragment {
    /**
     * Latches to true once any converted goods map holds the value "核销明细". Nothing shown here
     * resets it.
     */
    private boolean writeOffFlag = false;

    @Override
    public boolean isSelectable() {
        return writeOffFlag;
    }

    @Override
    public BillItem toGoodsItem(Map<String, String> goodsMap) {
        // The map passed in is changed in place: the unit price becomes the discounted amount, the
        // quantity becomes 1 and the discount becomes 100. So a discounted amount of 25.00 becomes
        // one unit priced 25.00.
        goodsMap.put("单价", goodsMap.get("折后金额"));
        goodsMap.put("数量", "1");
        goodsMap.put("折扣", "100");
        // The non-short-circuit OR runs containsValue on every map, even after the flag is set. A
        // match in any value of the map counts, not only under one key.
        writeOffFlag = writeOffFlag | goodsMap.containsValue("核销明细");
        return super.toGoodsItem(goodsMap);
    }

    @Override
    public BaseListAdapter<BillItem> createAdapter() {
        return new BaseListAdapter<BillItem>(getContext()) {
            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                BillItem item = getItem(position);
                if (item == null)
                    return;
                TextView no = (TextView) holder.getView(R.id.no);
                TextView proBillNo = (TextView) holder.getView(R.id.pro_bill_no);
                TextView materialName = (TextView) holder.getView(R.id.material_name);
                TextView material = (TextView) holder.getView(R.id.spec);

                no.setText(StringUtils.concat(position + 1));
                // In this list the bill-number view holds the bold product name, material_name
                // holds the amount, and spec holds the remark.
                proBillNo.setText(item.getString("商品名称", ""));
                proBillNo.setTextSize(16);
                proBillNo.setTypeface(null, Typeface.BOLD);
                materialName.setText(StringUtils.concat("金额", ':', isSelectionEnabled() ? AppUtils.formatMoney(item.getString("金额", "")) : "***"));
                material.setText(StringUtils.concat("备注", ':', item.getString("商品备注", "")));

                View model = holder.getView(R.id.model);
                model.setVisibility(View.GONE);
                ViewGroup syncedViewGroup = (ViewGroup) holder.getView(R.id.infoLayout);
                int childCount = syncedViewGroup.getChildCount();
                // Only children 0 to 3 of infoLayout remain. Removal runs from the end so the
                // lower indices stay valid.
                for (int m = childCount - 1; m > 3; --m)
                    syncedViewGroup.removeViewAt(m);
            }
        };
    }
}
