/*
 * Shows a top-sales detail list for one date and keeps running sales and cost totals in the
 * adapter footer. loadData sends a report query with a fixed first argument of 30, a page size of
 * 10, the search keyword, the date, the query type, the GetType extra and the user id. Results
 * come back through onColumnsChanged, onDataLoaded and onEmpty. Searching and resetting clear the
 * adapter and zero both totals before reloading, so the totals cover only the rows now listed.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.OrderDetailAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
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

public class DailySalesList extends BaseListActivity2 {
    private OrderDetailAdapter adapter;
    private String date;
    private String[] columns;

    private int pageSize = 10;
    private String keyword = "";

    /**
     * Running totals over the rows added to the adapter; they must be zeroed whenever the adapter
     * is cleared, or the footer would still count rows no longer listed.
     */
    private BigDecimal totalSales = BigDecimal.ZERO;
    private BigDecimal totalCost = BigDecimal.ZERO;
    private int getType = 0;

    private void loadData() {
        adapter.setQueryType(queryType);

        List<Object> args = new ArrayList<>();
        args.add(30);
        args.add(pageSize);
        args.add(keyword);
        args.add(date);
        args.add(queryType);
        args.add(getType);
        args.add(BaseApplication.getUserID());

        reportService.query(this, args);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleText = "销售前十";
        showFilter = false;

        adapter = new OrderDetailAdapter(this);
        // The type extra is the caller's report mode and is used here to pick the highlighted
        // column.
        adapter.setHighlightColumn(getIntent().getIntExtra("type", 0));
        // When the extra is absent, the date defaults to the device's current date in the shared
        // format.
        date = getIntent().getExtras().getString("date", StringUtils.DATE_FORMAT.format(new Date()));
        adapter.setDate(date);
        getType = getIntent().getIntExtra("GetType", 0);
        adapter.setType(3);
        adapter.setGetType(getType);
        // GetType picks the title: 3 gives daily sales, 2 customer daily, and 1 or 0 product
        // detail; any other value leaves title unchanged.
        switch (getType) {
            case 3:
                title = getString(R.string.sales_dayly);
                break;
            case 2:
                title = getString(R.string.customer_daily);
                break;
            case 1:
                title = getString(R.string.product_detal);
                break;
            case 0:
                title = getString(R.string.product_detal);
                break;
        }
        loadData();
    }

    @Override
    protected void showFilterDialog() {
        super.showFilterDialog();

        View view = View.inflate(this, R.layout.listfilter, null);
        TextView searchTitle = (TextView) view.findViewById(R.id.textView);
        TextView partnerLabel = (TextView) view.findViewById(R.id.textView1);
        searchTitle.setText(StringUtils.join("名称或编码"));

        final EditText et_name = ((EditText) view.findViewById(R.id.accountno));
        ((EditText) view.findViewById(R.id.accountname)).setVisibility(View.GONE);
        partnerLabel.setVisibility(View.GONE);
        et_name.setHint("输入名称或编码查询");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", (dialogInterface, i) -> onQueryConfirmed(et_name, dialogInterface, i));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    /**
     * A search replaces the keyword and restarts from an empty list with zeroed totals.
     */
    private void onQueryConfirmed(EditText et_name, DialogInterface dialog, int which) {
        adapter.clear();
        keyword = et_name.getText().toString();
        totalCost = totalSales = BigDecimal.ZERO;
        loadData();
    }

    @Override
    public void onEmpty(String keyword) {
        //  只有在当前没有数据时才弹框
        if (adapter.getCount() <= 0) {
            // The footer is rewritten with the current totals, which are zero after a reset or
            // search: position 0 is blank, 1 holds the cost at the default scale and 2 the sales
            // formatted as money.
            DialogUtils.showMessage(this, keyword);

            // 此时footer要设置为零
            SparseArray<String> array = new SparseArray<>();
            array.put(0, "");
            array.put(1, AppUtils.formatWithScale(totalCost, StringUtils.DEFAULT_SCALE));
            array.put(2, AppUtils.formatMoney(totalSales));
            adapter.updateFooter(array, 3);
        }
    }

    @Override
    public void onColumnsChanged(String[] columns) {
        super.onColumnsChanged(columns);

        this.columns = columns;
        this.adapter.setHeaderTitles(columns);
    }

    @Override
    protected void onRefresh() {
        super.onRefresh();

        loadData();
    }

    @Override
    protected void bindAdapter() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    protected void onReset() {
        super.onReset();
        keyword = "";
        totalCost = totalSales = BigDecimal.ZERO;
        adapter.clear();
        loadData();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> rows, String[] columns, boolean firstPage) {
        super.onDataLoaded(rows, columns, firstPage);

        // The flag is the response's isEmpty: the rows of every page that holds any are summed and
        // added.
        if (!firstPage) {
            // Column 2 is summed as sales and column 5 as cost, so the column array must hold at
            // least six names. Two rows with sales 100 and 50.5 raise totalSales by 150.5.
            for (Map<String, String> row : rows) {
                // 统计累计销售额
                totalSales = totalSales.add(AppUtils.toBigDecimal(row.get(columns[2])));
                totalCost = totalCost.add(AppUtils.toBigDecimal(row.get(columns[5])));

                adapter.add(row);
            }

        }
        // The footer is refreshed on every callback, including those whose rows were not added.
        SparseArray<String> footer = new SparseArray<>();
        footer.put(0, "");
        footer.put(1, AppUtils.formatWithScale(totalCost, StringUtils.DEFAULT_SCALE));
        footer.put(2, AppUtils.formatMoney(totalSales));
        adapter.updateFooter(footer, 3);
    }
}
