/*
 * Shows an order's line items as a list. Each BillItem becomes one row, with price and amount
 * fields masked as "***" unless selection is enabled, and stock masked unless isShowStock() allows
 * it. loadPermissions fetches the order-type config asynchronously; its callback sets
 * notesEditable and rebinds the list, so the editable note row appears only after that callback
 * grants it. A confirmed note is submitted through dataCapture, and on success the item is patched
 * in place. Selecting a row opens BillActivity read-only, with the whole item list passed through
 * StringUtils.pendingBundle.
 */
package app.detail;

import app.bill.BaseMapDelegate;
import app.bill.BillItem;
import app.bill.BillOrder;
import app.adapter.BaseListAdapter;
import app.report.BaseOrderListFragment;
import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.ParcelableList;
import app.util.StringUtils;

import loader.DataCallback;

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
import com.fensatra.t1fxzyb.activity.OrdersDetail;
import com.fensatra.t1fxzyb.activity.SerialNumChoose;

import entry.BillShownItem;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class GoodsDetailFragment2 extends BaseOrderListFragment {
    /**
     * Starts false so no row shows the note editor until applyOrderTypeConfig has run and rebound
     * the adapter.
     */
    private boolean notesEditable = false;

    @Override
    public boolean isSelectable() {
        // Returns true at the first item whose 促销类型 value parses above 0 and is not 122; an empty
        // list gives false. For example, types 0, 122, 3 give true at the third item.
        for (BillItem item : adapter.getItems()) {
            int promotionType = AppUtils.toInt(item.getString("促销类型", ""));
            if (promotionType > 0 && promotionType != 122) return true;
        }
        return false;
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
                if (item == null) return;
                TextView no = (TextView) holder.getView(R.id.no);
                TextView proBillNo = (TextView) holder.getView(R.id.pro_bill_no);
                TextView materialName = (TextView) holder.getView(R.id.material_name);
                TextView spec = (TextView) holder.getView(R.id.spec);
                TextView model = (TextView) holder.getView(R.id.model);
                TextView materialCode = (TextView) holder.getView(R.id.material_code);
                TextView materialBarcode = (TextView) holder.getView(R.id.material_barcode);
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
                TextView batchNo = (TextView) holder.getView(R.id.batchno);
                TextView outFactory = (TextView) holder.getView(R.id.outfactory);
                TextView outDate = (TextView) holder.getView(R.id.outdate);
                TextView shelfLife = (TextView) holder.getView(R.id.shelflife);
                TextView billId = (TextView) holder.getView(R.id.billID);

                // position is zero-based, so the first row is numbered 1.
                no.setText(StringUtils.concat(position + 1));
                // Only order types 14 and 61 show the 显示类型 value, red when it contains 出库 and
                // green otherwise; every other type hides that view.
                if (orderTypeId == 14 || orderTypeId == 61) {
                    String showType = item.getString("显示类型", "");
                    proBillNo.setText(showType);
                    proBillNo.setTextColor(showType.contains("出库") ? Color.RED : Color.GREEN);
                } else {
                    proBillNo.setVisibility(View.GONE);
                }

                // A plain name is used only when there is no unit and the item is not
                // auto-assigned; otherwise a gift marker and/or the unit are appended in
                // parentheses.
                if (item.getUnit().isEmpty() && !item.isAutoAssigned()) {
                    materialName.setText(item.getString("商品名称", ""));
                } else {
                    String nameStr = StringUtils.concat(item.getString("商品名称", ""));
                    if (item.isAutoAssigned())
                        nameStr = StringUtils.concat(nameStr, '(', "赠品", ')');
                    if (!StringUtils.isBlank(item.getUnit()))
                        nameStr = StringUtils.concat(nameStr, '(', item.getUnit(), ')');
                    SpannableString span = new SpannableString(nameStr);
                    // The red span starts at the length of item.getName(), so only the appended
                    // suffixes are colored. For example, name "A" that is auto-assigned with unit
                    // "箱" gives "A(赠品)(箱)", with "(赠品)(箱)" in red.
                    span.setSpan(new ForegroundColorSpan(Color.RED), item.getName().length(), nameStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    materialName.setText(span);
                }
                materialName.setTextSize(16);
                materialName.setTypeface(null, Typeface.BOLD);
                spec.setText(StringUtils.concat("规格", ':', item.getString("规格", "")));
                model.setText(StringUtils.concat("型号", ':', item.getString("型号", "")));
                materialCode.setText(StringUtils.concat("编码", ':', item.getString("商品编码", "")));
                materialBarcode.setText(StringUtils.concat("仓库", ':', item.getString("仓库名称", "")));
                // Price-like fields are hidden behind "***" when isSelectionEnabled() is false,
                // while quantity is always shown.
                costPrice.setText(StringUtils.concat("单价", ':',
                        isSelectionEnabled() ? AppUtils.formatWithScale(item.getString("单价", ""), StringUtils.PRICE_SCALE) : "***"
                ));
                costMoney.setText(StringUtils.concat("数量", ':',
                        AppUtils.formatWithScale(item.getString("数量", ""), StringUtils.QTY_SCALE),
                        '(', item.getUnitName(), ')'
                ));
                demandNum.setText(StringUtils.concat("折后单价", ':',
                        isSelectionEnabled() ? AppUtils.formatWithScale(item.getString("折后单价", ""), StringUtils.PRICE_SCALE) : "***"
                ));
                expectedNum.setText(StringUtils.concat("折后金额", ':',
                        isSelectionEnabled() ? AppUtils.formatMoney(item.getString("折后金额", "")) : "***"
                ));
                // The note row needs three things together: a valid order type, the permission
                // loaded into notesEditable, and a host activity of type OrdersDetail. Both
                // branches set visibility so a row bound earlier does not keep a stale state.
                if (StringUtils.isValidOrderType(orderTypeId)
                        && notesEditable
                        && getActivity() instanceof OrdersDetail) {
                    availableNum.setVisibility(View.VISIBLE);
                    availableNum.setText(StringUtils.concat("备注", ':', item.getString("商品备注", "")));
                    availableNum.setCompoundDrawablesWithIntrinsicBounds(R.drawable.edit_image, 0, 0, 0);
                    availableNum.setOnClickListener(v -> showNotesDialog(item, position, v));
                } else {
                    availableNum.setVisibility(View.GONE);
                }
                proName.setVisibility(View.GONE);
                origin.setText(StringUtils.concat("含税单价", ':',
                        isSelectionEnabled() ? AppUtils.formatWithScale(item.getString("含税单价", ""), StringUtils.PRICE_SCALE) : "***"
                ));
                outNum.setText(StringUtils.concat("含税金额", ':',
                        isSelectionEnabled() ? AppUtils.formatMoney(item.getString("含税金额", "")) : "***"
                ));
                secRate.setText(StringUtils.concat("货位", ':', item.getLocationName()));
                // Stock quantity is gated separately by isShowStock(), not by the selection check
                // used for prices.
                secNum.setText(StringUtils.concat("库存数量", ':',
                        isShowStock() ? AppUtils.formatWithScale(item.getString("库存数量", ""), StringUtils.QTY_SCALE) : "***"
                ));
                // The serial row is visible only on local builds. On other builds the location row
                // is hidden too, and the click listener stays attached to a hidden view.
                String serialNum = item.getLabel();
                proCode.setText(StringUtils.concat("序列号", ':', serialNum));
                proCode.setVisibility(BuildFlags.isLocal() ? View.VISIBLE : View.GONE);
                proCode.setOnClickListener(v -> onSerialClick(serialNum, item, v));
                if (!BuildFlags.isLocal()) {
                    secRate.setVisibility(View.GONE);
                    proCode.setVisibility(View.GONE);
                }
                // Staging builds additionally hide the whole included block of the row.
                if (BuildFlags.isStaging()) {
                    holder.getView(R.id.include).setVisibility(View.GONE);
                }
                stockNum.setVisibility(View.GONE);


                batchNo.setText(item.getString("批号", ""));
                outFactory.setText(item.getString("出厂日期", ""));
                outDate.setText(item.getString("保质期截止日期", ""));
                shelfLife.setText(StringUtils.concat(item.getString("保质期", ""), item.getString("保质期单位", "")));
                billId.setText(StringUtils.concat("批次单号", ':', item.getString("批次单据编号_Code", "")));
            }
            // The dialog is prefilled from the "notes" key, while the row displays 商品备注; saveNotes
            // writes both keys so they stay in step.
            private void showNotesDialog(BillItem item, int position, View anchor) {
                DialogUtils.showInputDialog(GoodsDetailFragment2.this.getContext(),
                        "备注信息", item.getString("notes", ""), 1, true,
                        (notes, isEmpty) -> onNotesConfirmed(item, position, notes, isEmpty));
            }

            // Input the dialog reports as empty is dropped without a request. Otherwise the row's
            // ListID is parsed to an int and sent along with the row position used to patch the
            // item later.
            private void onNotesConfirmed(BillItem item, int position, String newValue, boolean isEmpty) {
                if (isEmpty) return;
                int listId = AppUtils.toInt(item.getItem("ListID"));
                saveNotes(listId, newValue, position);
            }

            // A blank serial number does nothing. Otherwise SerialNumChoose opens in a restricted
            // mode (forbidden, no adding, no picking), with only Ser_ID taken from the item and
            // the other ids passed as 0.
            private void onSerialClick(String serialNum, BillItem item, View anchor) {
                if (StringUtils.isBlank(serialNum)) {
                    return;
                }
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
                GoodsDetailFragment2.this.startActivity(intent);
            }

        };
    }

    @Override
    public void loadPermissions() {
        // The superclass permissions load first; then the config is requested for the current
        // orderTypeId and delivered to applyOrderTypeConfig.
        super.loadPermissions();
        ConfigLoader loader = new ConfigLoader(this, "order_type_conf");
        loader.withTypeId(orderTypeId);
        loader.loadWithCallback(this::applyOrderTypeConfig);
    }

    private void applyOrderTypeConfig(ConfigLoader.PermissionMap map) {
        // Order type 5 reads one permission key and other valid types read the other. An invalid
        // order type yields false regardless of the map.
        notesEditable = StringUtils.isValidOrderType(orderTypeId) && AppUtils.toBoolean(map.get(orderTypeId == 5 ? "允许修改进货订单备注" : "允许修改销售订单备注"));
        // Rebinding is needed because rows already drawn were bound with the previous
        // notesEditable value.
        adapter.notifyDataSetChanged();
    }

    /**
     * Submits request code 129 with the list id, order type and new text. A timeout is ignored
     * without any message, and only a Result of 1 counts as success.
     */
    private void saveNotes(int plID, String newValue, int position) {
        dataCapture.submit(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] err, boolean isTimeout) {
                if (isTimeout) return;
                if (AppUtils.toInt(data.get(0).get("Result")) == 1) {
                    DialogUtils.showToast(getContext(), "修改成功");
                    // The item is looked up again by position when the reply arrives and is
                    // skipped if null. Both note keys are then updated so the row text and the
                    // next dialog prefill match the saved value.
                    BaseMapDelegate itemOnChanged = adapter.getItem(position);
                    if (itemOnChanged != null) {
                        itemOnChanged.put("商品备注", newValue);
                        itemOnChanged.put("notes", newValue);
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onError(String msg, Exception error) {
                // Errors are only shown as a toast; the item keeps its old note.
                DialogUtils.showToast(getContext(), msg);
            }
        }, 129, plID, orderTypeId, newValue);
    }
    @Override
    public void onItemSelected(int position) {
        // Copies the fragment arguments into a new Bundle so the keys added below do not change
        // the fragment's own arguments.
        Bundle extras = new Bundle(getArguments());
        // Display columns are derived from the arguments as they stand, before the extra keys
        // below are added.
        List<String> dispColumns = BillShownItem.getBillShowDetails(requireContext(), new BillOrder(extras));
        Intent intent = new Intent(this.getContext(), BillActivity.class);
        extras.putInt("ordertypeid", orderTypeId);
        extras.putInt("outorin", orderArgs.index());
        extras.putStringArray("showItems", dispColumns.toArray(new String[0]));
        extras.putInt("fmPov", 0);
        extras.putInt("position", position);
        extras.putInt("mode", 1);
        extras.putBoolean("readOnly", true);
        // The entire item list is passed, with position marking which one was tapped.
        extras.putParcelable("list1", new ParcelableList<>(getItems()));
        // The bundle is handed over through the static pendingBundle field, not as intent
        // extras. It must therefore be set before startActivity.
        StringUtils.pendingBundle = extras;
        startActivity(intent);
    }
}
