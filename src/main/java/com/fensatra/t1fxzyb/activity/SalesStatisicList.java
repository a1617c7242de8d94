/*
 * Lists sales statistics in pages through BaseListActivity2 and a WideListAdapter, in one of two
 * query modes chosen by the type extra. In type 15 mode, requestData takes a record count from the
 * keyword extra and sends the account name, account number and filterType set by the filter dialog
 * and its order-type spinner; other types send a shorter query. onDataLoaded appends rows and
 * advances the page, and in type 15 mode it also adds amount and quantity into the footer totals.
 * Confirming the filter resets page, totals and rows before a new request.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.WideListAdapter;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.fensatra.pro.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.StringUtils;

public class SalesStatisicList extends BaseListActivity2 {
    private String keyword;
    private WideListAdapter adapter;
    private int pageSize = 20;
    private int page = 1;
    private String accountName = "";
    private String accountNo = "";
    private String[] headers;
    /**
     * Set once from keyword in type 15 mode and reused by later requests; the other mode never
     * assigns it, so it sends 0.
     */
    private int recordCount = 0;
    /**
     * -1 stands for all order types; set on the first type 15 request and by the spinner.
     */
    private int filterType = 0;
    private int type = 0;
    private BigDecimal totalAmount = BigDecimal.ZERO, totalQuantity = BigDecimal.ZERO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshEnabled = false;
        showFilterButton = true;
        showMoreButton = true;
        loadMoreEnabled = true;
        type = getIntent().getIntExtra("type", 0);
        keyword = getIntent().getStringExtra("keyword");
        queryType = getIntent().getIntExtra("queryType", 0);
        titleText = getIntent().getStringExtra("title");
        adapter = new WideListAdapter(this);
        totalQuantity = totalAmount = BigDecimal.ZERO;
        requestData();
    }

    private void onFilterConfirmed(EditText accountNoEdit, EditText accountNameEdit, DialogInterface dialog, int which) {
        // Reset before requesting, since onDataLoaded adds to the totals and advances page;
        // without this, filtered results would be appended to the old rows at the old page number.
        totalQuantity = totalAmount = BigDecimal.ZERO;
        page = 1;
        adapter.clear();
        accountNo = accountNoEdit.getText().toString();
        accountName = accountNameEdit.getText().toString();
        requestData();
    }

    @Override
    protected void showFilterDialog() {
        super.showFilterDialog();
        View view = View.inflate(this, R.layout.listfilter, null);
        TextView[] textViews = new TextView[] {view.findViewById(R.id.textView), view.findViewById(R.id.textView1)};
        EditText accountNoEdit = view.findViewById(R.id.accountno);
        EditText accountNameEdit = view.findViewById(R.id.accountname);
        LinearLayout orderTypeLayout = view.findViewById(R.id.ordertype);
        Spinner spinner = view.findViewById(R.id.spinner);
        // Only type 15 relabels the two fields and shows the order-type spinner; for other types
        // filterType keeps its value.
        if (type == 15) {
            textViews[0].setText("业务员");
            textViews[1].setText("单据编号");
            orderTypeLayout.setVisibility(View.VISIBLE);
            // The isLocal list has one more entry than the other, so positions differ between
            // builds; the listener resolves filterType from the label text, not the position.
            ArrayAdapter<String> typeAdapter= new ArrayAdapter<>(this,
                    R.layout.filterlistitem,R.id.textView,
                    BuildFlags.isLocal() ? new String[] {"全部", "销售单", "销售退货单", "销售换货单","零售单"} :
                            new String[] {"全部", "销售单", "销售退货单", "零售单"});
            spinner.setAdapter(typeAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // filterType changes as soon as an item is picked, before confirm, so a choice
                    // stays for the next request even if the dialog is cancelled; a label missing
                    // from StringUtils.getTypeMap leaves filterType as it was.
                    if( type == 15 && "全部".equals(typeAdapter.getItem(position))) {
                        filterType = -1;
                    }else {
                        Map<String, Integer> typeMap = StringUtils.getTypeMap();
                        if (typeMap.containsKey(typeAdapter.getItem(position))) {
                            filterType = typeMap.get(typeAdapter.getItem(position));
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        builder.setTitle("选择查询");
        builder.setPositiveButton("确定", (dialog, which) -> onFilterConfirmed(accountNoEdit, accountNameEdit, dialog, which));
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    public void onHeadersLoaded(String[] headers) {
        super.onHeadersLoaded(headers);
        this.headers = headers;
        adapter.setHeaderTitles(headers);
    }

    @Override
    protected void reload() {
        super.reload();
        // Requests with the current page, filters and totals; only onFilterConfirmed resets them.
        requestData();
    }

    @Override
    protected void bindList() {
        adapter.bindListView(listView, true);
        listView.setAdapter(adapter);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> items, String[] headers, boolean isRefresh) {
        super.onDataLoaded(items, headers, isRefresh);
        // Refresh results skip paging and appending, but the footer is rebuilt either way.
        if (!isRefresh) {
            page++;
            for (Map<String,String> map : items) {
                // Only type 15 adds to the totals, reading columns 5 and 6 of the passed headers;
                // for other types the footer keeps showing zero.
                if (type == 15) {
                    totalAmount = totalAmount.add(AppUtils.toBigDecimal(map.get(headers[5])));
                    totalQuantity = totalQuantity.add(AppUtils.toBigDecimal(map.get(headers[6])));
                }
            }
            adapter.addAll(items);
        }
        SparseArray<String> sparseArray = new SparseArray<>();
        // Footer slot 3 shows the amount at StringUtils.DEFAULT_SCALE and slot 4 the quantity in
        // money format.
        sparseArray.put(3, AppUtils.formatWithScale(totalAmount, StringUtils.DEFAULT_SCALE));
        sparseArray.put(4, AppUtils.formatMoney(totalQuantity));
        adapter.updateFooter(sparseArray, 5);
    }

    private void requestData() {
        List<Object> list = new ArrayList<>();
        // With type 15 and keyword 50, the first call sets filterType to -1 and recordCount to 50,
        // then sends 45, page size, page, 50, account name, account number, filterType, the
        // current time, user ID and queryType; if recordCount is not positive, the empty list is
        // still sent.
        if (type == 15) {
            tipText = "取自系统经营历程";
            if( recordCount == 0)
            {
                filterType = -1;
                recordCount = AppUtils.toInt(keyword);
            }
            if( recordCount>0) {
                list.add(45);
                list.add(pageSize);
                list.add(page);
                list.add(recordCount);
                list.add(accountName);
                list.add(accountNo);
                list.add(filterType);
                list.add(new Date());
                list.add(BaseApplication.getUserID());
                list.add(queryType);
            }
        }else {
            // Other types send 46, page size, page, recordCount, the current time and the user ID.
            tipText = "取自系统往来单位应收应付统计+往来单位回款统计 ，默认取当天到期的应收数据。触击行可以联查到其对应的明细列表";
            list.add(46);
            list.add(pageSize);
            list.add(page);
            list.add(recordCount);
            list.add(new Date());
            list.add(BaseApplication.getUserID());
        }
        presenter.query(this, list);
    }
}
