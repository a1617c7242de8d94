/*
 * Shows the lines of a price-adjustment bill as a list. toGoodsItem first builds each BillItem
 * through the parent conversion and then stores two computed amounts on it, which the adapter
 * later reads back as ordinary fields. The adapter binds every item into the shared
 * item_goods_detail_list layout. It shows money values only when canShowPrice() allows and stock
 * quantity only when isShowStock() allows. In local builds the serial-number line launches
 * SerialNumChoose, and selecting a row does nothing.
 */
package app.detail;

import app.adapter.BaseListAdapter;
import app.bill.BillItem;
import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.StringUtils;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import java.math.BigDecimal;
import java.util.Map;

public class AdjustDetailFragment extends GoodsDetailFragment2 {

    @Override
    public BillItem toGoodsItem(Map<String, String> map) {
        BillItem billItem = super.toGoodsItem(map); // 调整金额=折后金额-发生金额,库存金额=库存数量*成本价
        // The values are read as BigDecimal, and the difference is stored under 调整金额 so bindHolder
        // can print it like any other field. For example, 折后金额 120.00 and 发生金额 100.00 give 20.00.
        billItem.put("调整金额", billItem.readValue(BigDecimal.class,null, "折后金额")
                .subtract(billItem.readValue(BigDecimal.class,null, "发生金额")));
        // For example, 库存数量 5 and 成本价 3.50 give 17.50 under 库存金额. Both amounts are put on the item
        // here, once per row, before the adapter ever binds it.
        billItem.put("库存金额", billItem.readValue(BigDecimal.class,null,"库存数量")
                .multiply(billItem.readValue(BigDecimal.class,null, "成本价")));
        return billItem;
    }

    @Override
    public BaseListAdapter<BillItem> createAdapter() {
        return new BaseListAdapter<BillItem>(getContext()) {

            // Launches the serial-number chooser for one line and returns without starting
            // anything when the serial string is empty. Only Ser_ID comes from the item. The
            // stock, product and order ids go in as 0, with forbidden true and canAdd and isPick
            // false as fixed values.
            private void openSerialNum(String serialNum, BillItem item, View view) {
                if (StringUtils.isEmpty(serialNum))
                    return;

                Intent intent = new Intent(context, SerialNumChoose.class);
                intent.putExtra("serialNum", serialNum);
                intent.putExtra("stockID", 0);
                intent.putExtra("forbidden", true);
                intent.putExtra("Ser_ID", AppUtils.toInt(item.getItem("Ser_ID")));
                intent.putExtra("canAdd", false);
                intent.putExtra("isPick", false);
                intent.putExtra("prod_ID", 0);
                intent.putExtra("ss_ID", 0);
                intent.putExtra("Prod_Order", 0);
                // The adapter is an anonymous inner class, so the activity is started through the
                // enclosing fragment.
                AdjustDetailFragment.this.startActivity(intent);
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                BillItem item = getItem(position);
                if (item == null)
                    return;
                TextView textNo = holder.findView(R.id.no);

                // The view ids come from a layout shared with other detail screens and do not
                // match what is shown here. The trailing comments and the setText calls below give
                // each view's real content.
                TextView materialName = holder.findView(R.id.pro_bill_no);
                TextView materialCode = holder.findView(R.id.material_name);    // 商品名称
                TextView materialSpc = holder.findView(R.id.spec);              // 规格
                TextView product_name = holder.findView(R.id.model);            // 型号
                TextView material_code = holder.findView(R.id.material_code);   // 编码
                TextView product_code = holder.findView(R.id.material_barcode); // 仓库
                TextView unit_name = holder.findView(R.id.cost_price);          // 原单价
                TextView sec_num = holder.findView(R.id.cost_money);            // 原金额
                TextView stock_num = holder.findView(R.id.demand_num);          // 新单价
                TextView availableNum = holder.findView(R.id.expected_num);     // 新金额
                TextView wide_num = holder.findView(R.id.origin);               // 调整金额
                TextView surface_num = holder.findView(R.id.out_num);           // 库存金额
                TextView sec_rate = holder.findView(R.id.sec_rate);             // 数量
                TextView sec_unit_name = holder.findView(R.id.sec_num);         // 库存数量
                TextView tvAvailableNum = holder.findView(R.id.available_num);
                TextView tvStockNum = holder.findView(R.id.stock_num);
                TextView proCode = holder.findView(R.id.pro_code);              // 序列号
                TextView proName = holder.findView(R.id.pro_name);              // 货位

                TextView batchNO = holder.findView(R.id.batchno);
                TextView outFactoryDate = holder.findView(R.id.outfactory);
                TextView outDate = holder.findView(R.id.outdate);
                TextView shelfLife = holder.findView(R.id.shelflife);
                TextView billNO = holder.findView(R.id.billID);

                // Row numbers are 1-based, so position 0 shows 1.
                textNo.setText(StringUtils.concat(position + 1));
                // orderTypeId belongs to the fragment, so every row takes the same branch. For
                // types 14 and 61 the top line shows 显示类型, in red if the text contains 出库 and in
                // green otherwise. For all other types the line is removed from the layout.
                if (orderTypeId == 14 || orderTypeId == 61) {
                    String stockType = item.getString("显示类型", "");
                    materialName.setText(stockType);
                    materialName.setTextColor(stockType.contains("出库") ? Color.RED : Color.GREEN);
                } else {
                    materialName.setVisibility(View.GONE);
                }


                // A plain name is shown only when the item has no unit and is not auto-assigned.
                // Otherwise 赠品 and then the unit are appended in brackets, and the text from
                // offset item.getName().length() to the end is coloured red. For example, if
                // getName() has 4 characters and the label is "Bolt(box)", characters 4 to 8 are
                // red.
                if (item.getUnit().isEmpty() && !item.isAutoAssigned()) {
                    materialCode.setText(item.getString("商品名称", ""));
                } else {
                    SpannableString content;
                    String label = StringUtils.concat(item.getString("商品名称", ""));
                    if (item.isAutoAssigned())
                        label = StringUtils.concat(label, '(', "赠品", ')');
                    if (!StringUtils.isEmpty(item.getUnit()))
                        label = StringUtils.concat(label, '(', item.getUnit(), ')');
                    content = new SpannableString(label);
                    content.setSpan(new ForegroundColorSpan(Color.RED), item.getName().length(), label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    materialCode.setText(content);
                }
                // Size and bold are applied after both branches, so every bound row gets the same
                // name styling.
                materialCode.setTextSize(16);
                materialCode.setTypeface(null, Typeface.BOLD);

                materialSpc.setText(StringUtils.concat("规格", ':', item.getString("规格", "")));
                product_name.setText(StringUtils.concat("型号", ':', item.getString("型号", "")));
                material_code.setText(StringUtils.concat("编码", ':', item.getString("商品编码", "")));
                product_code.setText(StringUtils.concat("仓库", ':', item.getString("仓库名称", "")));
                // Without price permission each money field shows *** instead of a value. Unit
                // prices use PRICE_SCALE, while totals go through formatMoney.
                unit_name.setText(StringUtils.concat("原单价", ':', canShowPrice() ? AppUtils.formatWithScale(item.getString("单价", ""), StringUtils.PRICE_SCALE) : "***"));
                sec_num.setText(StringUtils.concat("原金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("发生金额", "")) : "***"));
                sec_rate.setText(StringUtils.concat("数量", ':', AppUtils.formatWithScale(item.getString("数量", ""), StringUtils.QUANTITY_SCALE), '(', item.getUnitName(), ')'));

                stock_num.setText(StringUtils.concat("新单价", ':', canShowPrice() ? AppUtils.formatWithScale(item.getString("折后单价", ""), StringUtils.PRICE_SCALE) : "***"));
                availableNum.setText(StringUtils.concat("新金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("折后金额", "")) : "***"));
                wide_num.setText(StringUtils.concat("调整金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("调整金额", "")) : "***"));
                surface_num.setText(StringUtils.concat("库存金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("库存金额", "")) : "***"));

                proName.setText(StringUtils.concat("货位", ':', item.getLocationName()));
                // Stock quantity has its own switch, isShowStock(), which is independent of price
                // visibility.
                sec_unit_name.setText(StringUtils.concat("库存数量", ':', isShowStock() ? AppUtils.formatWithScale(item.getString("库存数量", ""), StringUtils.QUANTITY_SCALE) : "***"));

                TextView tvSerialNum = proCode;
                String serialNum = item.getLabel();
                tvSerialNum.setText(StringUtils.concat("序列号", ':', serialNum));
                // The serial line is visible only in local builds. The listener captures this
                // bind's serial and item, and a click with an empty serial does nothing because
                // openSerialNum returns early.
                tvSerialNum.setVisibility(BuildFlags.isLocal() ? View.VISIBLE : View.GONE);
                tvSerialNum.setOnClickListener(v -> this.openSerialNum(serialNum, item, v));

                // These two lines are hidden on every bind for this screen.
                tvStockNum.setVisibility(View.GONE);
                tvAvailableNum.setVisibility(View.GONE);

                batchNO.setText(item.getString("批号", ""));
                outFactoryDate.setText(item.getString("出厂日期", ""));
                outDate.setText(item.getString("保质期截止日期", ""));
                // Batch fields are shown without a label. Shelf life joins number and unit, so
                // "12" and "months" become "12months".
                shelfLife.setText(StringUtils.concat(item.getString("保质期", ""), item.getString("保质期单位", "")));
                billNO.setText(StringUtils.concat("批次单号", ':', item.getString("批次单据编号_Code", "")));
            }

            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }
        };
    }

    @Override
    public void onItemSelected(int position) {
    }
}
