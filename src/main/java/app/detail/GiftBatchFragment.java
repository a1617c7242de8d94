/*
 * Lists the lines of a gift batch and opens the selected line in BillActivity in read-only form.
 * toGoodsItem copies the 库存赠品 value into 批次赠送标识 before the parent conversion runs. The adapter
 * binds each item into the shared detail layout and hides most of its lower info rows.
 * onItemSelected hands the whole loaded list to the next screen through a static bundle.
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
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fensatra.pro.R;
import com.fensatra.t1fxzyb.activity.BillActivity;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import entry.BillShownItem;

import java.util.Map;

public class GiftBatchFragment extends BaseOrderListFragment {

    @Override
    public BillItem toGoodsItem(Map<String, String> map) {
        // The raw map is changed in place before super.toGoodsItem runs, so the parent conversion
        // already sees the 批次赠送标识 key.
        map.put("批次赠送标识", map.get("库存赠品"));
        return super.toGoodsItem(map);
    }

    @Override
    public app.adapter.BaseListAdapter<BillItem> createAdapter() {
        return new BaseListAdapter<BillItem>(getContext()) {

            // Launches the chooser the same way as the adjustment screen does. It returns on an
            // empty serial and passes only Ser_ID from the item, with the other ids as 0.
            private void openSerialNum(String serialNum, BillItem item, View view) {
                if (StringUtils.isEmpty(serialNum))
                    return;

                Intent intent = new Intent(context, SerialNumChoose.class);
                intent.putExtra("serialNum", serialNum);
                intent.putExtra("stockID", 0);
                intent.putExtra("forbidden", true);
                intent.putExtra("canAdd", false);
                intent.putExtra("Ser_ID", AppUtils.toInt(item.getItem("Ser_ID")));
                intent.putExtra("isPick", false);
                intent.putExtra("prod_ID", 0);
                intent.putExtra("ss_ID", 0);
                intent.putExtra("Prod_Order", 0);
                GiftBatchFragment.this.startActivity(intent);
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                BillItem item = getItem(position);
                if (item == null)
                    return;
                TextView textNo = holder.findView(R.id.no);
                TextView materialName = holder.findView(R.id.pro_bill_no);
                TextView materialCode = holder.findView(R.id.material_name);    // 数量
                TextView materialSpc = holder.findView(R.id.spec);              // 规格
                TextView product_name = holder.findView(R.id.model);            // 型号
                TextView material_code = holder.findView(R.id.material_code);   // 编码
                TextView product_code = holder.findView(R.id.material_barcode); // 仓库
                TextView unit_name = holder.findView(R.id.cost_price);          // 货位

                TextView batchNO = holder.findView(R.id.batchno);
                TextView outFactoryDate = holder.findView(R.id.outfactory);
                TextView outDate = holder.findView(R.id.outdate);
                TextView shelfLife = holder.findView(R.id.shelflife);
                TextView billNO = holder.findView(R.id.billID);

                textNo.setText(StringUtils.concat(position + 1));
                // The top line carries the product name in bold at size 16. Views are reused under
                // ids that do not match their content, so quantity goes into material_name and
                // location into cost_price.
                materialName.setText(item.getString("商品名称", ""));
                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);

                materialCode.setText(StringUtils.concat("数量", ':',
                        AppUtils.formatWithScale(item.getString("数量", ""), StringUtils.QUANTITY_SCALE), '(', item.getUnitName(), ')'));
                materialSpc.setText(StringUtils.concat("备注", ':', item.getString("商品备注", "")));
                materialSpc.setText(StringUtils.concat("规格", ':', item.getString("规格", "")));
                product_name.setText(StringUtils.concat("型号", ':', item.getString("型号", "")));
                material_code.setText(StringUtils.concat("编码", ':', item.getString("商品编码", "")));
                product_code.setText(StringUtils.concat("仓库", ':', item.getString("仓库名称", "")));
                unit_name.setText(StringUtils.concat("货位", ':', item.getLocationName()));

                ViewGroup group = holder.findView(R.id.infoLayout);
                // Hides the info rows from the second-to-last child down to index 6, leaving the
                // first six children and the last child untouched. For example, with 12 children,
                // indexes 10 to 6 are hidden. The same rows are hidden on every bind, so recycled
                // views stay consistent.
                for (int i = group.getChildCount() - 2; i > 5; i--) {
                    group.getChildAt(i).setVisibility(View.GONE);
                }
                batchNO.setText(item.getString("批号", ""));
                outFactoryDate.setText(item.getString("出厂日期", ""));
                outDate.setText(item.getString("保质期截止日期", ""));
                shelfLife.setText(StringUtils.concat(item.getString("保质期", ""), item.getString("保质期单位", "")));
                billNO.setText(StringUtils.concat("批次单号", ':', item.getString("批次单据编号_Code", "")));

                TextView tvSerialNum = holder.findView(R.id.cost_money);
                // Outside local builds the location line and the serial line are both hidden. The
                // serial line's visibility is then set again just below from the same flag.
                if (!BuildFlags.isLocal()) {
                    unit_name.setVisibility(View.GONE);
                    tvSerialNum.setVisibility(View.GONE);
                }
                String serialNum = item.getLabel();
                tvSerialNum.setText(StringUtils.concat("序列号", ':', serialNum));
                tvSerialNum.setVisibility(BuildFlags.isLocal() ? View.VISIBLE : View.GONE);
                // Tapping the serial line opens the chooser for this item, and nothing happens
                // when the serial is empty.
                tvSerialNum.setOnClickListener(v -> this.openSerialNum(serialNum, item, v));
            }

            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }
        };
    }

    /**
     * Opens the tapped line in BillActivity in read-only mode, with position pointing at it and
     * every loaded item packed into a ParcelableList under list1.
     */
    @Override
    public void onItemSelected(int position) {
        Intent intent = new Intent(getContext(), BillActivity.class);
        // Works on a copy of the fragment arguments so the originals stay unchanged. The order
        // type and direction index are added before a BillOrder is built from this bundle to work
        // out which detail fields to show.
        Bundle bundle = new Bundle(getArguments());
        bundle.putInt("ordertypeid", orderTypeId);
        bundle.putInt("outorin", orderArgs.index());
        BillOrder bill = new BillOrder(bundle);
        bundle.putStringArray("showItems", BillShownItem.getBillShowDetails(requireContext(), bill).toArray(new String[0]));
        bundle.putInt("fmPov", 0);
        bundle.putInt("mode", 1);
        bundle.putInt("position", position);
        bundle.putBoolean("readOnly", true);
        bundle.putParcelable("list1", new ParcelableList<>(getItems()));
        // The intent carries no extras. The bundle reaches the next screen only through the static
        // StringUtils.pendingBundle field, which is set right before startActivity.
        StringUtils.pendingBundle = bundle;
        startActivity(intent);
    }
}
