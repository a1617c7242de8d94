/*
 * Shows a bill's goods lines as a read-only list and opens the full bill screen when a line is
 * picked. The adapter fills the shared item_goods_detail_list row with name, spec, model, code,
 * retail price, quantity and retail amount. Prices show as "***" when isSelectionEnabled() is
 * false. On selection, a copy of the fragment arguments is built, the list and tapped position are
 * added to it, and it is parked in StringUtils.pendingBundle before BillActivity starts.
 */
package app.detail;

import app.adapter.BaseListAdapter;
import app.bill.BillItem;
import app.bill.BillOrder;
import app.report.BaseOrderListFragment;
import app.util.AppUtils;
import app.util.ParcelableList;
import app.util.StringUtils;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BillActivity;

import entry.BillShownItem;

import java.util.List;

public class BillDetailFragment extends BaseOrderListFragment {
    @Override
    public BaseListAdapter<BillItem> createAdapter() {
        // All three detail lists use this same row layout, so bindHolder hides or trims the parts
        // this list does not use.
        return new BaseListAdapter<BillItem>(getContext()) {
            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                BillItem item = getItem(position);
                // A null item leaves the recycled row untouched, so the row keeps whatever the
                // previous binding set.
                if (item == null)
                    return;

                TextView no = (TextView) holder.getView(R.id.no);
                TextView proBillNo = (TextView) holder.getView(R.id.pro_bill_no);
                TextView materialName = (TextView) holder.getView(R.id.material_name);

                TextView materialSpec = (TextView) holder.getView(R.id.spec);
                TextView materialModel = (TextView) holder.getView(R.id.model);
                TextView materialCode = (TextView) holder.getView(R.id.material_code);
                TextView materialBarCode = (TextView) holder.getView(R.id.material_barcode);
                TextView costPrice = (TextView) holder.getView(R.id.cost_price);
                TextView costMoney = (TextView) holder.getView(R.id.cost_money);
                // Row numbers are 1-based: position 0 shows "1".
                no.setText(StringUtils.concat(position + 1));
                // This list does not use the bill-number view, so it is hidden for every row.
                proBillNo.setVisibility(View.GONE);
                // The plain name is used only when there is no unit and the line is not
                // auto-assigned. Otherwise the unit, and the "赠送" tag for auto-assigned lines, go
                // in brackets after the name.
                if (item.getUnit().isEmpty() && !item.isAutoAssigned())
                    materialName.setText(item.getString("商品名称", ""));
                else {
                    String name = StringUtils.concat(item.getString("商品名称", ""), '(', item.getUnit(), item.isAutoAssigned() ? "赠送" : "", ')');
                    SpannableString spannableString = new SpannableString(name);
                    ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
                    // Red runs from getName().length() up to, but not including, the closing
                    // bracket. For example, with name "AB" (and getName() also "AB"), unit "箱" and
                    // a line that is not auto-assigned, the text is "AB(箱)" and the span covers
                    // indices 2 to 4, so "(箱" is red and ")" keeps the default colour.
                    spannableString.setSpan(redColor, item.getName().length(), name.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    materialName.setText(spannableString);
                }
                // Size and bold are set on every bind, including the plain-text branch.
                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);
                materialSpec.setText(StringUtils.concat("规格", ':', item.getString("规格", "")));
                materialModel.setText(StringUtils.concat("型号", ':', item.getString("型号", "")));
                materialCode.setText(StringUtils.concat("编码", ':', item.getString("商品编码", "")));
                // In this list the material_barcode view carries the retail unit price, scaled by
                // StringUtils.priceScale. Both it and the amount below show "***" when
                // isSelectionEnabled() is false.
                materialBarCode.setText(StringUtils.concat("零售价", ':', isSelectionEnabled() ? AppUtils.formatNumber(item.getString("单价", ""), StringUtils.priceScale) : "***"));
                // The cost_price view shows the quantity, scaled by quantityScale, followed by the
                // unit name in brackets.
                costPrice.setText(StringUtils.concat("数量", ':', AppUtils.formatNumber(item.getString("数量", ""), StringUtils.quantityScale), '(', item.getUnitName(), ')'));
                costMoney.setText(StringUtils.concat("零售金额", ':', isSelectionEnabled() ? AppUtils.formatMoney(item.getString("金额", "")) : "***"));

                ViewGroup syncedViewGroup = (ViewGroup) holder.getView(R.id.infoLayout);
                int childCount = syncedViewGroup.getChildCount();
                // Only children 0 to 5 survive. Removing from the last index down keeps the lower
                // indices valid; for example, nine children lose indices 8, 7 and 6.
                for (int m = childCount - 1; m > 5; --m)
                    syncedViewGroup.removeViewAt(m);
            }
        };
    }

    @Override
    public void onItemSelected(int position) {
        // Copying the arguments keeps the puts below out of the fragment's own arguments.
        // BillOrder is built from the copy before the extra keys are added.
        Bundle bundle = new Bundle(getArguments());
        List<String> showItems = BillShownItem.getBillShowDetails(requireContext(), new BillOrder(bundle));
        Intent intent = new Intent(getContext(), BillActivity.class);
        bundle.putInt("ordertypeid", orderTypeId);
        bundle.putInt("outorin", this.orderArgs.index());
        // Passing an empty array makes toArray return a new array sized to the list.
        bundle.putStringArray("showItems", showItems.toArray(new String[0]));
        bundle.putInt("fmPov", 0);
        bundle.putInt("mode", 1);
        bundle.putInt("position", position);
        bundle.putBoolean("readOnly", true);
        // The whole current list travels together with the tapped position.
        bundle.putParcelable("list1", new ParcelableList<>(this.getItems()));
        // The intent carries no extras, so the bundle reaches the next screen only through this
        // static field. It must be set before startActivity.
        StringUtils.pendingBundle = bundle;
        startActivity(intent);
    }
}
