/*
 * Supplies the list adapter for bill detail lines, reusing a shared goods-detail row layout whose
 * view ids were named for other fields. Each row shows a 1-based index, the goods name in bold,
 * the quantity with its unit, and the price and amount, which are masked when canShowPrice returns
 * false.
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

/**
 * Detail lines of the "other" bills (order type 159): goods, quantity, price and amount.
 */
public class OtherDetailFragment extends BaseOrderListFragment {

    @Override
    public BaseListAdapter<BillItem> createAdapter() {
        return new BaseListAdapter<BillItem>(getContext()) {
            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                // A null item leaves the row's views untouched.
                BillItem item = getItem(position);
                if (item == null)
                    return;
                TextView no = holder.findView(R.id.no);
                // The ids are reused: pro_bill_no holds the name, material_name the quantity, spec
                // the price and model the amount.
                TextView name = holder.findView(R.id.pro_bill_no);
                TextView quantity = holder.findView(R.id.material_name);
                TextView price = holder.findView(R.id.spec);
                TextView amount = holder.findView(R.id.model);
                // position is zero-based, so the first row shows 1.
                no.setText(StringUtils.concat(position + 1));
                name.setText(item.getString("商品名称", ""));
                name.setTextSize(16);
                name.setTypeface(null, Typeface.BOLD);
                quantity.setText(StringUtils.concat("数量", ':', item.getString("数量", ""), item.getString("单位", "")));
                // canShowPrice is asked for each row; when it returns false, both price and amount
                // show *** instead of the formatted money.
                price.setText(StringUtils.concat("单价", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("单价", "")) : "***"));
                amount.setText(StringUtils.concat("金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("金额", "")) : "***"));
                // With eight children in infoLayout, the loop below hides children 7, 6 and 5 and
                // stops at 4.
                ViewGroup group = holder.findView(R.id.infoLayout);
                // Children 0 to 4 hold the fields above; the rest of the shared layout is hidden.
                for (int i = group.getChildCount() - 1; i > 4; i--) {
                    group.getChildAt(i).setVisibility(View.GONE);
                }
            }
        };
    }
}
