/*
 * Drives a sales report table whose header, rows, footer and row taps depend on the value stored
 * through setLayoutType as highlightColumn, with 16, 17, 19 and 20 each handled separately.
 * setHeaderTitles keeps the title array that bindRow and onRowSelected use as keys into each row
 * map, so it must run before rows are bound or tapped. A tap opens a statistics list, a
 * permission-checked order detail or a general order detail, each carrying queryType, while
 * layouts 17 and 20 open nothing.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;

import com.fensatra.t1fxzyb.activity.BaseActivity;
import com.fensatra.t1fxzyb.activity.SalesStatisicList;
import com.fensatra.t1fxzyb.activity.SalesOrderDetail;

import java.util.Map;

import app.util.ConfigLoader;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

public class SalesOrderAdapter extends GoodsTableAdapter{

    /**
     * Forwarded as the queryType extra on every screen a row tap opens; it stays zero until
     * setQueryType is called.
     */
    private int queryType;


    public SalesOrderAdapter(Context context) {
        super(context);
	}

    @Override
    public void onRowSelected(int position) {
        super.onRowSelected(position);
        final Map item = (Map) getItem(position);

        // getItem returns null for positions outside the list, so such a tap ends after the
        // superclass handling.
        if (item == null) {
            return;
        }

        if (highlightColumn == 16) {

            // Layout 16 opens the statistics list for the row's titles[3] value and tags it with
            // type 16.
            final Intent intent = new Intent(context, SalesStatisicList.class);
            intent.putExtra("keyword", (String) item.get(titles[3]));
            intent.putExtra("title", "客户应收明细");
            intent.putExtra("queryType", queryType);
            intent.putExtra("type", 16);

            context.startActivity(intent);
        } else if (highlightColumn == 19) {

            // Layout 19 needs the order-type permissions first; the cast requires this adapter to
            // have been built with a BaseActivity context, and the detail opens, if at all, inside
            // the loader callback.
            ConfigLoader loader = new ConfigLoader((BaseActivity) context, "order_type_conf");
            loader.withTypeId(6);

            loader.loadWithCallback(permissions -> openDetailIfAllowed(item, permissions));

        } else if (highlightColumn != 17
			&& highlightColumn != 20) {
            // Any layout other than 16, 17, 19 and 20 opens the order detail keyed by titles[3],
            // with titles[1] as the order type and titles[0] as the date.
            final Intent intent = new Intent(context, SalesOrderDetail.class);
            intent.putExtra("keyword", (String) item.get(titles[3]));
            intent.putExtra("ordertype", (String) item.get(titles[1]));
            intent.putExtra("orderdate", (String) item.get(titles[0]));
            intent.putExtra("queryType", queryType);
            intent.putExtra("title", "客户应收明细");

            context.startActivity(intent);

        }

    }

    /**
     * 检查是否有查看权限，有则打开销售订单明细，没有则提示用户没有权限
     * @param item 每一项的map
     * @param permissions 权限map
     */
    private void openDetailIfAllowed(Map item, ConfigLoader.PermissionMap permissions) {
        // Unlike the default tap, the key here comes from titles[0] and the date from titles[1],
        // the order type is fixed, and the layout value is passed as category.
        if (permissions.get("查看")) {
            final Intent intent = new Intent(context, SalesOrderDetail.class);
            intent.putExtra("keyword", (String) item.get(titles[0]));
            intent.putExtra("ordertype", "销售订单");
            intent.putExtra("orderdate", (String) item.get(titles[1]));
            intent.putExtra("queryType", queryType);
            intent.putExtra("category", highlightColumn);
            intent.putExtra("title", "销售订单明细");

            context.startActivity(intent);
        } else {
            DialogUtils.isLoadingCanceled(context, "你没有权限执行该行为");
        }
    }

    @Override
    public void updateFooter(SparseArray<String> footers, int colCount) {
        // The superclass fills the footer first; layout 16 then widens the first two footer cells
        // to a third of the screen to match its row cells, and layout 19 writes footer entry 2
        // into cell 2 only when rows exist.
        super.updateFooter(footers, colCount);
        if (highlightColumn == 16) {
            footerCells[0].setWidth(screenWidth / 3);
            footerCells[1].setWidth(screenWidth / 3);
        } else if (highlightColumn == 19) {
            if (getCount() > 0) {
                footerCells[2].setText(footers.get(2));
            }
        }
    }

    @Override
    public void setHeaderTitles(String[] titles) {
        // Cell 0 is hidden in every layout, so visible columns start at cell 1.
        headerCells[0].setVisibility(View.GONE);
        this.titles = titles;

        // Layout 20 reorders the titles to match bindRow's layout 20 fields; for example cell 1
        // shows titles[3], just as accountName does.
        if (highlightColumn == 20) {
            headerCells[1].setText(titles[3]);
            headerCells[2].setText(titles[1]);
            headerCells[3].setText(titles[0]);
            headerCells[4].setText(titles[4]);
            headerCells[5].setText(titles[2]);
            for (int i = 6; i < headerCells.length; i++) {
                headerCells[i].setVisibility(View.GONE);
            }
        } else {
            // Cell i shows titles[i - 1]: with five titles, cells 1 to 5 are labelled and cells 6
            // onward hidden. Nothing here makes a cell visible again, so a cell hidden by an
            // earlier call stays hidden.
            for (int i = 1; i < headerCells.length; i++) {
                if (i <= titles.length) {
                    headerCells[i].setText(titles[i - 1]);
                } else {
                    headerCells[i].setVisibility(View.GONE);
                }
            }

            // Layout 16 keeps two value columns, each a third of the screen like its row cells,
            // relabels the second one and hides cell 4.
            if (highlightColumn == 16) {
                headerCells[2].setWidth(screenWidth / 3);
                headerCells[3].setWidth(screenWidth / 3);

                headerCells[3].setText("应付金额");
                headerCells[4].setVisibility(View.GONE);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void bindRow(RowHolder holder, int position) {
        final Map<String, String> data = (Map) getItem(position);
        if (data == null) {
            return;
        }
        // Each layout hides the cells it does not use and shows *** for amounts when showAmount is
        // false; layouts other than these four bind nothing.
        if (highlightColumn == 17) {

            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(data.get(titles[0]));
            holder.comp.setText(data.get(titles[1]));
            holder.textView1.setText(data.get(titles[2]));
            holder.textView2.setText(data.get(titles[3]));
            holder.textview.setText(data.get(titles[4]));
            holder.textView4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (highlightColumn == 20) {
            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(data.get(titles[3]));
            holder.comp.setText(data.get(titles[1]));
            holder.textView1.setText(data.get(titles[0]));
            holder.textView2.setText(data.get(titles[4]));
            holder.textview.setText(showAmount ? AppUtils.formatMoney(data.get(titles[2])) : "***");
            holder.textView4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (highlightColumn == 19) {
            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(data.get(titles[0]));
            holder.comp.setText(data.get(titles[1]));
            holder.textView1.setText(data.get(titles[2]));
            // Layout 19 rounds the quantity to StringUtils.DECIMAL_PLACES before the formatted
            // amount.
            holder.textView2.setText(AppUtils.formatWithScale(data.get(titles[3]),StringUtils.DECIMAL_PLACES));
            holder.textview.setText(showAmount ? AppUtils.formatMoney(data.get(titles[4])) : "***");
            holder.textView4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        } else if (highlightColumn == 16) {
            holder.accountNo.setVisibility(View.GONE);
            holder.accountName.setText(data.get(titles[0]));
            holder.comp.setText(showAmount ? AppUtils.formatMoney(data.get(titles[1])) : "***");
            holder.comp.setWidth(screenWidth / 3);
            holder.textView1.setText(showAmount ? AppUtils.formatMoney(data.get(titles[2])) : "***");
            holder.textView1.setWidth(screenWidth / 3);

            holder.textView2.setVisibility(View.GONE);
            holder.textview.setVisibility(View.GONE);
            holder.textView4.setVisibility(View.GONE);
            holder.todaySales.setVisibility(View.GONE);
            holder.priceRate.setVisibility(View.GONE);
        }
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
    }

    /** The report layout (kept as the highlighted column, which picks what a row opens). */
    public void setLayoutType(int layoutType) {
        // Call this before setHeaderTitles, which picks its header arrangement from the same
        // value.
        setHighlightColumn(layoutType);
    }
}
