/*
 * Lists stock bill lines with warehouse, prices, cost, stock, locations, serial number and batch
 * dates, and opens the full bill screen when a line is picked. Prices show as "***" unless
 * isSelectionEnabled() is true, cost unless canViewCost is set, and stock unless canViewStock() is
 * true. Tapping a non-blank serial-number text starts SerialNumChoose. Selecting a row stores the
 * argument copy, the list and the position in StringUtils.pendingBundle, then starts BillActivity.
 */
package app.detail;

import app.adapter.BaseListAdapter;
import app.bill.BillItem;
import app.bill.BillOrder;
import app.report.BaseOrderListFragment;
import app.util.AppUtils;
import app.util.BuildFlags;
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
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BillActivity;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import entry.BillShownItem;

import java.util.List;

public class StockDetailFragment extends BaseOrderListFragment {

    @Override
    public BaseListAdapter<BillItem> createAdapter() {
        return new BaseListAdapter<BillItem>(getContext()) {
            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }

            // Starts the serial-number screen only when the label is non-blank. Every ID except
            // Ser_ID is fixed at 0, forbidden is true, and canAdd and isPick are false.
            private void openSerialNumber(String selectedSecRate, BillItem item, View view) {
                if (!StringUtils.isBlank(selectedSecRate)) {
                    Intent intent = new Intent(context, SerialNumChoose.class);
                    intent.putExtra("serialNum", selectedSecRate);
                    intent.putExtra("stockID", 0);
                    intent.putExtra("forbidden", true);
                    intent.putExtra("canAdd", false);
                    intent.putExtra("isPick", false);
                    // Ser_ID is read from the line and converted with AppUtils.toInt before it is
                    // sent as an int extra.
                    intent.putExtra("Ser_ID", AppUtils.toInt(item.getItem("Ser_ID")));
                    intent.putExtra("prod_ID", 0);
                    intent.putExtra("ss_ID", 0);
                    intent.putExtra("Prod_Order", 0);
                    // The intent is built with the adapter's context but started through the outer
                    // fragment.
                    StockDetailFragment.this.startActivity(intent);
                }
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                BillItem item = getItem(position);
                // A null item leaves the recycled row as the previous binding set it.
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
                TextView demandNum = (TextView) holder.getView(R.id.demand_num);
                TextView expectedNum = (TextView) holder.getView(R.id.expected_num);
                TextView origin = (TextView) holder.getView(R.id.origin);
                TextView outNum = (TextView) holder.getView(R.id.out_num);
                TextView secRate = (TextView) holder.getView(R.id.sec_rate);
                TextView secNum = (TextView) holder.getView(R.id.sec_num);
                TextView availableNum = (TextView) holder.getView(R.id.available_num);
                TextView stockNum = (TextView) holder.getView(R.id.stock_num);
                TextView proCode = (TextView) holder.getView(R.id.pro_code);
                TextView proName = (TextView) holder.getView(R.id.pro_name);

                TextView batchno = (TextView) holder.getView(R.id.batchno);
                TextView outfactory = (TextView) holder.getView(R.id.outfactory);
                TextView outdate = (TextView) holder.getView(R.id.outdate);
                TextView shelflife = (TextView) holder.getView(R.id.shelflife);

                no.setText(StringUtils.concat(position + 1));
                proBillNo.setVisibility(View.GONE);
                // This follows the same naming rule as the bill list: the unit and the "赠送" tag go
                // in brackets. Red runs from getName().length() to just before ")".
                if (item.getUnit().isEmpty() && !item.isAutoAssigned()) {
                    materialName.setText(item.getString("商品名称", ""));
                } else {
                    String name = StringUtils.concat(item.getString("商品名称", ""), '(', item.getUnit(), item.isAutoAssigned() ? "赠送" : "", ')');
                    SpannableString spannableString = new SpannableString(name);
                    ForegroundColorSpan redColor = new ForegroundColorSpan(Color.RED);
                    spannableString.setSpan(redColor, item.getName().length(), name.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    materialName.setText(spannableString);
                }

                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);
                materialSpec.setText(StringUtils.concat("规格", ':', item.getString("规格", "")));
                materialModel.setText(StringUtils.concat("型号", ':', item.getString("型号", "")));
                materialCode.setText(StringUtils.concat("编码", ':', item.getString("商品编码", "")));
                // material_barcode first gets the warehouse name here. The stock quantity is
                // appended to it further down, so this setText must run before that append.
                materialBarCode.setText(StringUtils.concat("仓库", ':', item.getString("仓库名称", "")));

                // Here cost_price shows the unit price and cost_money shows the quantity with its
                // unit name.
                costPrice.setText(StringUtils.concat("单价", ':', isSelectionEnabled() ? AppUtils.formatNumber(item.getString("单价", ""), StringUtils.priceScale) : "***"));
                costMoney.setText(StringUtils.concat("数量", ':', AppUtils.formatNumber(item.getString("数量", ""), StringUtils.quantityScale), '(', item.getUnitName(), ')'));

                // demand_num and expected_num carry the discounted unit price and the discounted
                // amount.
                demandNum.setText(StringUtils.concat("折后单价", ':', isSelectionEnabled() ? AppUtils.formatNumber(item.getString("折后单价", ""), StringUtils.priceScale) : "***"));
                expectedNum.setText(StringUtils.concat("折后金额", ':', isSelectionEnabled() ? AppUtils.formatMoney(item.getString("折后金额", "")) : "***"));
                // The cost unit price is the cost price times the conversion rate, formatted with
                // priceScale; for example, 2.5 × 12 gives 30. The cost amount below is formatted
                // as money without any multiplication.
                origin.setText(StringUtils.concat("成本单价", ':', canViewCost ? AppUtils.formatNumber(AppUtils.toBigDecimal(item.getString("成本价", "")).multiply(AppUtils.toBigDecimal(item.getString("换算率", ""))), StringUtils.priceScale) : "***"));
                outNum.setText(StringUtils.concat("成本金额", ':', canViewCost ? AppUtils.formatMoney(AppUtils.toBigDecimal(item.getString("成本金额", ""))) : "***"));

                // append adds to the text set above, giving the warehouse, a space, then the stock
                // quantity. Without canViewStock() the quantity shows as "***".
                materialBarCode.append(StringUtils.concat(' ', "库存数量", ':', canViewStock() ?
                        AppUtils.formatNumber(item.getString("库存数量", ""), StringUtils.quantityScale) : "***"));
                // The inbound location reads "货位名称_2" and the outbound location reads "货位名称". Both
                // are filled here but hidden at the end unless BuildFlags.isLocal() is true.
                availableNum.setText(StringUtils.concat("货位(入)", ':', item.getItem("货位名称_2")));
                stockNum.setText(StringUtils.concat("货位(出)", ':', item.getItem("货位名称")));
                proCode.setVisibility(View.GONE);
                proName.setVisibility(View.GONE);
                secNum.setVisibility(View.GONE);

                // The item label is the serial-number text. The lambda captures this row's label
                // and item and replaces any listener left from the view's previous binding.
                String secRateStr = item.getLabel();
                secRate.setText(StringUtils.concat("序列号", ':', secRateStr));
                // The serial row is visible only when BuildFlags.isLocal() is true, but the click
                // handler is attached either way.
                secRate.setVisibility(BuildFlags.isLocal() ? View.VISIBLE : View.GONE);
                secRate.setOnClickListener(v -> openSerialNumber(secRateStr, item, v));

                // Order type 7 hides the discounted price and amount
                if (orderTypeId == 7) {
                    demandNum.setVisibility(View.GONE);
                    expectedNum.setVisibility(View.GONE);
                }

                // Batch and date fields are shown as stored, without formatting. Shelf life joins
                // its number and its unit with no separator.
                batchno.setText(item.getString("批号", ""));
                outfactory.setText(item.getString("出厂日期", ""));
                outdate.setText(item.getString("保质期截止日期", ""));
                shelflife.setText(StringUtils.concat(item.getString("保质期", ""), item.getString("保质期单位", "")));

                if (!BuildFlags.isLocal()) {
                    stockNum.setVisibility(View.GONE);
                    availableNum.setVisibility(View.GONE);
                }
            }
        };
    }

    @Override
    public void onItemSelected(int position) {
        // This is the same hand-off as the bill list. The argument copy keeps the fragment's own
        // arguments unchanged, and BillOrder is built before the extra keys are added.
        Bundle bundle = new Bundle(getArguments());
        List<String> showItems = BillShownItem.getBillShowDetails(requireContext(), new BillOrder(bundle));
        Intent intent = new Intent(getContext(), BillActivity.class);
        bundle.putInt("ordertypeid", orderTypeId);
        bundle.putInt("outorin", this.orderArgs.index());
        // A pre-sized array is filled in place and returned.
        bundle.putStringArray("showItems", showItems.toArray(new String[showItems.size()]));
        bundle.putInt("fmPov", 0);
        bundle.putInt("mode", 1);
        bundle.putInt("position", position);
        bundle.putBoolean("readOnly", true);
        bundle.putParcelable("list1", new ParcelableList<>(getItems()));
        // The bundle reaches BillActivity only through this static field, so it must be set before
        // startActivity.
        StringUtils.pendingBundle = bundle;
        startActivity(intent);
    }

}
