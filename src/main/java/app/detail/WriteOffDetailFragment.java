/*
 * Shows write-off bill lines, where each row is either a write-off detail (a row holding the value
 * 核销明细) or an ordinary goods line. toGoodsItem normalizes each raw map so the line counts as one
 * unit priced at its discounted amount. It also records whether any write-off detail was seen, and
 * isSelectable reports that flag. The adapter picks one of two arrangements per row within the
 * shared detail item view.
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

public class WriteOffDetailFragment extends BaseOrderListFragment {

    /**
     * Starts false and only ever turns true through |= in toGoodsItem. Nothing here resets it, so
     * a single write-off detail row makes the list selectable.
     */
    private boolean writeOff = false;

    @Override
    public boolean isSelectable() {
        return writeOff;
    }

    @Override
    public BillItem toGoodsItem(Map<String, String> map) {
        // For example, 折后金额 250.00 becomes 单价 250.00 with 数量 1 and 折扣 100, so the line is treated
        // as a single unit at its discounted amount.
        map.put("单价", map.get("折后金额"));
        map.put("数量", "1");
        map.put("折扣", "100");
        // containsValue scans the map's values, not its keys, for 核销明细. The check runs before the
        // map goes to super.toGoodsItem.
        writeOff |= map.containsValue("核销明细");
        return super.toGoodsItem(map);
    }

    @Override
    public app.adapter.BaseListAdapter<BillItem> createAdapter() {
        return new BaseListAdapter<BillItem>(getContext()) {
            @Override
            public void bindHolder(ViewHolder holder, int position) {
                BillItem item = getItem(position);
                if (item == null)
                    return;
                TextView textNo = holder.findView(R.id.no);
                TextView materialName = holder.findView(R.id.pro_bill_no);
                TextView materialCodeView = holder.findView(R.id.material_name);
                textNo.setText(StringUtils.concat(position + 1));
                // Rows of both kinds share recycled views, so each branch sets text size, typeface
                // and row visibility itself instead of relying on earlier binds.
                if (item.containsValue("核销明细")) {
                    materialName.setText(StringUtils.concat("单据编号", ':', item.getString("核销单据编号", "")));
                    materialName.setTextSize(14);
                    materialName.setTypeface(null, Typeface.NORMAL);
                    materialCodeView.setText(StringUtils.concat("单据类型", ':', item.getString("核销单据类型", "")));

                    TextView materialCode = holder.findView(R.id.spec);
                    TextView materialSpc = holder.findView(R.id.model);
                    TextView origin = holder.findView(R.id.material_code);
                    TextView originCode = holder.findView(R.id.material_barcode);
                    TextView surplus = holder.findView(R.id.cost_price);
                    TextView left = holder.findView(R.id.cost_money);
                    materialCode.setText(StringUtils.concat("单据日期", ':', item.getString("核销单据日期", "")));
                    materialSpc.setText(StringUtils.concat("金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("金额", "")) : "***"));
                    origin.setText(StringUtils.concat("余额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("余额", "")) : "***"));
                    originCode.setText(StringUtils.concat("本次结算金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("本次结算金额", "")) : "***"));
                    left.setText(StringUtils.concat("已结算金额", ':', canShowPrice() ? AppUtils.formatMoney(item.getString("已结算金额", "")) : "***"));

                    // Order type 101 shows 货单号 in the cost_price line, and other types hide that
                    // line. Both branches then show info children 1 to 5, hide those above 5 and
                    // leave child 0 untouched. For example, with 10 children, indexes 9 to 6 are
                    // hidden.
                    if (orderTypeId == 101) {
                        surplus.setText(StringUtils.concat("货单号", ':', item.getString("货单号", "")));
                        ViewGroup group = holder.findView(R.id.infoLayout);
                        for (int i = group.getChildCount() - 1; i > 0; i--) {
                            group.getChildAt(i).setVisibility(i > 5 ? View.GONE : View.VISIBLE);
                        }
                    } else {
                        surplus.setVisibility(View.GONE);
                        ViewGroup group = holder.findView(R.id.infoLayout);
                        for (int i = group.getChildCount() - 1; i > 0; i--) {
                            group.getChildAt(i).setVisibility(i > 5 ? View.GONE : View.VISIBLE);
                        }
                    }
                } else {
                    materialName.setText(item.getString("商品名称", ""));
                    materialName.setTextSize(16);
                    materialName.setTypeface(null, Typeface.BOLD);
                    materialCodeView.setText(StringUtils.concat("金额", ':',
                            canShowPrice() ? AppUtils.formatMoney(item.getString("金额", "")) : "***"));
                    TextView tvNotes = holder.findView(R.id.spec);
                    tvNotes.setText(StringUtils.concat("备注", ':', item.getString("notes", "")));
                    holder.findView(R.id.model).setVisibility(View.GONE);

                    ViewGroup group = holder.findView(R.id.infoLayout);
                    // Goods lines keep only the first four info children. For example, with 10
                    // children, indexes 9 to 4 are hidden.
                    for (int i = group.getChildCount() - 1; i > 3; i--) {
                        group.getChildAt(i).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public int getLayoutResId() {
                return R.layout.item_goods_detail_list;
            }
        };
    }
}
