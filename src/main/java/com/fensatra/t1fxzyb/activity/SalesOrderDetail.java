/*
 * Shows the line items of one sales document in a paged XListView with a running-total footer.
 * onCreate fills the document number, type and date from intent extras, sets flag and type from
 * category, then calls requestPage, which sends a positional parameter list to the presenter.
 * Column headers arrive through onSearchResultsStored and are stored, because onDataLoaded reads
 * cells by header index to add up amount and quantity, set the customer name, append rows and
 * advance the page. The message, error and data callbacks all stop the list's refresh and
 * load-more indicators.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.SpecListAdapter;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import views.XListView;

public class SalesOrderDetail extends BaseActivity {
    private XListView listView;
    private SpecListAdapter adapter;
    private int pageSize = 20;
    /**
     * Starts at 1 and is advanced only in onDataLoaded for results that are not a refresh.
     */
    private int page = 1;
    /**
     * The presenter reads values by position, so order matters: 119 for category 21 otherwise 31,
     * page size, page, 0, an empty string, the current time, flag, queryType, type, another empty
     * string, the user ID, then the keyword.
     */
    private void requestPage() {
        List<Object> list = new ArrayList<>();
        if (category == 21)
            list.add(119);
        else
            list.add(31);
        list.add(pageSize);
        list.add(page);
        list.add(0);
        list.add("");
        list.add(new Date());
        list.add(flag);
        list.add(queryType);
        list.add(type);
        list.add("");
        list.add(BaseApplication.getUserID());
        list.add(keyword);
        presenter.query(this, list);
    }

    private String[] headers;
    private int category;
    private String keyword = "";
    private int type = -1;
    private int flag = 0;
    private int queryType =0;
    /**
     * Running totals over every page loaded; nothing in this class resets them, so each page adds
     * to them.
     */
    private BigDecimal totalAmount = BigDecimal.ZERO, totalQuantity = BigDecimal.ZERO;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleClickable = false;
        showMoreButton = true;
        showFilterButton = false;
        moreIconRes = R.drawable.helpicon;
        titleText = getIntent().getStringExtra("title");
        keyword = getIntent().getStringExtra("keyword");
        category = getIntent().getIntExtra("category", 0);
        listView = findViewById(R.id.listView);
        listView.setFooterDividersEnabled(true);
        listView.setPullRefreshEnable(false);
        TextView[] texts = new TextView[] {
                findViewById(R.id.orderno), findViewById(R.id.ordertype),
        findViewById(R.id.orderdate),findViewById(R.id.custname)};
        texts[0].setText(String.format("单据编号:%s", keyword));
        texts[1].setText(String.format("单据类型:%s", getIntent().getStringExtra("ordertype")));
        texts[2].setText(String.format("单据日期:%s", getIntent().getStringExtra("orderdate")));
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(new XListView.OnXListViewListener() {
            @Override
            public void onRefresh() {
                refreshList(SalesOrderDetail.this);
            }

            @Override
            public void onLoadMore() {

            }
        });
        adapter = new SpecListAdapter(this);
        queryType = getIntent().getIntExtra("queryType", 0);
        // Category 19 sets flag 4 and type 6; these and queryType must be in place before
        // requestPage at the end of onCreate.
        if (getIntent().getIntExtra("category", 0) == 19) {
            flag = 4;
            type = 6;
        }

        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
        requestPage();
    }

    static void refreshList(SalesOrderDetail activity) {
        activity.requestPage();
    }
    @Override
    public void showMessage(String message) {
        // The tip appears only while the list shows no items, so a message after rows have loaded
        // just stops the indicators.
        if (listView.getCount() < 1)
            DialogUtils.showTip(this, message);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    public void showErrorMessage(String message) {
        super.showErrorMessage(message);
        listView.stopRefresh();
        listView.stopLoadMore();
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.sales_order_detail);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public void onSearchResultsStored(String[] headers) {
        super.onSearchResultsStored(headers);
        // Stored for onDataLoaded, which indexes this array rather than its own headers argument.
        this.headers = headers;
        adapter.setHeaderTitles(headers);
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        View view = View.inflate(this, R.layout.helpinfolayout, null);
        ((TextView)view.findViewById(R.id.textView2)).setText("取自销售单统计联查销售单据明细");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.show();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> items, String[] headers, boolean isRefresh) {
        super.onDataLoaded(items, headers, isRefresh);
        // Refresh results leave page, totals and rows untouched; only the footer is rewritten.
        if (!isRefresh) {
            page++;
            for (Map<String,String> map : items) {
                // Column 8 feeds the amount and column 15 the quantity: two rows holding 10.5 and
                // 4 in column 8 raise totalAmount by 14.5.
                totalAmount = totalAmount.add(AppUtils.toBigDecimal(map.get(this.headers[8])));
                totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(map.get(this.headers[15])));
            }
            TextView custName = findViewById(R.id.custname);
            // The customer name comes from column 3 of this page's first row.
            custName.setText(String.format("客户名称:%s", items.get(0).get(this.headers[3])));
            adapter.addAll(items);
        }
        // Footer slot 2 shows the amount at StringUtils.DEFAULT_SCALE and slot 4 the quantity in
        // money format.
        SparseArray<String> sparseArray = new SparseArray<>();
        sparseArray.put(2, AppUtils.formatWithScale(totalAmount, StringUtils.DEFAULT_SCALE));
        sparseArray.put(4, AppUtils.formatMoney(totalQuantity));
        adapter.updateFooter(sparseArray, 5);
        listView.stopRefresh();
        listView.stopLoadMore();
    }
}
