/*
 * Shows a paged list of products for the negative-stock screen, titled from the "title" extra.
 * requestProductList sends query type 9 with the page size, page index and user ID through the
 * presenter, and the base class passes column labels to onSearchResultsStored and rows to
 * onDataLoaded. Loading more appends rows and advances the page, while pull-down refresh asks for
 * page 1 again and merges it at the top by id.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util.DialogUtils;
import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.StringUtils;

// 负数库存界面
public class NegativeStore extends BaseListActivity {

    /**
     * Created in loadData; showMessage and the data callbacks assume it already exists.
     */
    private BaseListAdapter<Map<String, String>> productAdapter;
    /**
     * 1-based page requested next; it advances only when a response is appended.
     */
    private int pageIndex = 1;
    private int pageSize = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = false;
        titleClickable = false;
        showFilterButton = false;
        titleText = getIntent().getStringExtra("title");
        requestProductList();
    }

    private void requestProductList() {
        // The parameters are positional: query type 9, page size, page index, an empty string,
        // then the user ID.
        List<Object> parameters = new ArrayList<>();
        parameters.add(Integer.valueOf(9));
        parameters.add(pageSize); // pagesize
        parameters.add(pageIndex); // page
        parameters.add("");
        parameters.add(BaseApplication.getUserID());// userid
        presenter.send(this, parameters);
    }

    @Override
    public void showMessage(String msg) {
        super.showMessage(msg);
        // The alert appears only while the list is still empty, so messages that arrive while
        // paging do not interrupt rows already on screen.
        if (productAdapter.getCount() <= 0)
            DialogUtils.showAlert(this, msg);
    }

    @Override
    public void onSearchResultsStored(String[] columns) {
        productAdapter.setColumns(columns);
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        requestProductList();
    }

    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        // pageIndex is boxed into the parameter list when requestProductList runs, so the request
        // asks for page 1 and the saved index can be restored right after, leaving load-more
        // paging where it was.
        int curPageIndex = pageIndex;
        pageIndex = 1;
        productAdapter.setInsertAtTop(true); // 下拉刷新则设置成插入到顶部
        requestProductList();
        pageIndex = curPageIndex;
    }

    @Override
    public void loadData() {
        productAdapter = new BaseListAdapter<Map<String, String>>(this) {

            @Override
            public void bindHolder(ViewHolder holder, int pos) {
                Map<String, String> data = getItem(pos);
                if (data == null)
                    return;
                TextView product_name = (TextView) holder.findView(R.id.product_name);
                TextView unit = (TextView) holder.findView(R.id.unit);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView type = (TextView) holder.findView(R.id.type);
                TextView number = (TextView) holder.findView(R.id.number);
                TextView price = (TextView) holder.findView(R.id.price);
                TextView total_money = (TextView) holder.findView(R.id.total_money);
                // Rows are recycled, so each visibility is set on every bind instead of relying on
                // the layout defaults.
                View w = holder.findView(R.id.goodsbasic);
                w.setVisibility(View.VISIBLE);
                w = holder.findView(R.id.goodsno);
                w.setVisibility(View.GONE);
                TextView name = (TextView) holder.findView(R.id.name);
                // Each line is label, colon, value, with labels taken from the columns by
                // position; the columns array needs at least four entries, and five outside
                // staging builds.
                product_name.setText(StringUtils.join(new String[]{getColumns()[0], ":", data.get(getColumns()[0])}));
                type.setText(StringUtils.join(new String[]{getColumns()[1], ":", data.get(getColumns()[1])}));
                if (BuildFlags.isStaging()) {
                    View unitinfo = holder.findView(R.id.unitinfo);
                    unitinfo.setVisibility(View.GONE);
                } else {
                    unit.setText(StringUtils.join(new String[]{getColumns()[4], ":", data.get(getColumns()[4])}));
                    unit.setVisibility(View.VISIBLE);
                }
                name.setText(StringUtils.join(new String[]{getColumns()[2], ":", data.get(getColumns()[2])}));
                SpannableString warning = new SpannableString(StringUtils.join(new String[]{getColumns()[3], ":",
                        AppUtils.formatWithScale(data.get(getColumns()[3]), StringUtils.DEFAULT_SCALE)}));
                // The colour starts at the label length plus one, past the label and the ':' after
                // it, so only the formatted value is highlighted.
                warning.setSpan(new ForegroundColorSpan(0xFFFF5105), getColumns()[3].length() + 1,
                        warning.toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                number.setText(warning);
                price.setVisibility(View.GONE);
                total_money.setVisibility(View.GONE);
                spec.setVisibility(View.GONE);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.product_detail;
            }
        };
        contentList.setAdapter(productAdapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] keys, boolean bReloads) {
        super.onDataLoaded(data, keys, bReloads);
        // A reload adds nothing to the adapter here and leaves pageIndex unchanged.
        if (bReloads) {
        } else {
            if (!productAdapter.isInsertAtTop()) {
                // Example: after the first page arrives, pageIndex goes from 1 to 2, so the next
                // load-more request asks for page 2.
                pageIndex++;
                productAdapter.addAll(data);
            } else {
                // Refreshed page-1 rows are merged at the front, using keys[3] as the id key.
                productAdapter.setIdKey(keys[3]);
                productAdapter.mergeToFront(data);
            }
        }
        // Reset after every response so later results append; updateRefreshTime sets it again for
        // each refresh.
        productAdapter.setInsertAtTop(false);// 上拉加载时只会插到底部
    }
}
