/*
 * Shows a paged list of orders fetched through reportService, with keyword search, a title popup
 * that re-sorts the loaded rows, and a detail screen opened per row. onCreate reads the order type
 * and query category from the intent and requests the first page. Each successful onDataLoaded
 * appends rows and advances pageIndex, while validateSearchText clears the list and starts again
 * at page 1. Column keys arrive through onSearchResultsStored and are shared by the row binder,
 * the sort handlers and openDetail. Two ConfigLoader lookups gate behaviour: one decides whether
 * amounts are shown, the other whether a row may be opened.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;
import app.decor.DatePopup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.StringUtils;

public class PurchaseList extends BaseListActivity {

    /**
     * Rows requested per page, sent as the second query parameter.
     */
    private int pageSize = 20;
    /**
     * 1-based page number for the next request; a new search resets it to 1, and only an appended
     * page raises it.
     */
    private int pageIndex = 1;
    private String keyword = "";
    /**
     * orderTypeId selects the permission config and is forwarded to the detail screen; callNo is
     * the query category, and 5 (the default) titles the popup 按供应商 while any other value gives
     * 按客户.
     */
    private int orderTypeId, callNo;
    private BaseListAdapter<Map<String, String>> adapter;
    private DatePopup datePopup;
    /**
     * Column keys from the last result set, stored by onSearchResultsStored; openDetail copies
     * each key's value from the chosen row.
     */
    private String[] keywords;

    /**
     * Runs as the ConfigLoader callback for a tapped row. With the 查看 permission it opens
     * AuditDetail, passing the key list, each key's value from the row, the order type and a true
     * iswaring flag; otherwise it shows a message.
     */
    private void openDetail(int position, ConfigLoader.PermissionMap permissions)
    {
        if (permissions.get("查看")) {
            Map<String, String> order = this.adapter.getItem(position);
            // A position with no item opens nothing.
            if (order == null) return;

            Intent intent = new Intent(this, AuditDetail.class);
            Bundle extras = new Bundle();
            extras.putStringArray("keyword", this.keywords);

            // copy values
            for (String key : this.keywords)
                extras.putString(key, order.get(key));

            extras.putInt("ordertypeid", this.orderTypeId);
            extras.putBoolean("iswaring", true);

            intent.putExtras(extras);
            startActivity(intent);
        }
        else
            DialogUtils.showMessage(this, "你没有权限执行该动作");
    }

    /**
     * Orders two rows by the collator's ordering of the given column and reduces the collator
     * result to -1, 0 or 1; for example a raw result of 7 becomes 1.
     */
    private static int compareByName(Collator collator, String columnKey, Map<String, String> ele1, Map<String, String> ele2) {
        String elem1 = ele1.get(columnKey);
        String elem2 = ele2.get(columnKey);

        int result = collator.compare(elem1, elem2);

        return Integer.compare(result, 0);
    }

    /**
     * Same comparison as compareByName; onClick applies it to column 5, so rows sort by that
     * column's text under the collator.
     */
    private static int compareByDate(Collator collator, String columnKey, Map<String, String> ele1, Map<String, String> ele2) {
        String elem1 = ele1.get(columnKey);
        String elem2 = ele2.get(columnKey);

        int result = collator.compare(elem1, elem2);

        return Integer.compare(result, 0);
    }

    /**
     * Amounts need 查看金额权限, and order type 5 also needs 查看成本权限; e.g. type 5 with the amount
     * permission but without the cost permission ends with false.
     */
    private void applyPermissions(ConfigLoader.PermissionMap permissions) {
        boolean valid = permissions.get("查看金额权限");

        if (this.orderTypeId == 5 && valid) {
            valid = permissions.get("查看成本权限");
        }

        // bindHolder shows the column 1 value as *** when the adapter reports selection disabled.
        this.adapter.setSelectionEnabled(valid);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();

        // Sorting reorders only rows already loaded; with no column keys yet the click is ignored
        // and the popup stays open.
        if (id == R.id.name) {
            if (this.adapter.getColumns() != null) {
                // A Chinese-locale collator, so text sorts by that locale's collation rules rather
                // than by raw char codes.
                Collator collator = Collator.getInstance(Locale.CHINA);
                String columnKey = this.adapter.getColumns()[0];

                Comparator<Map<String, String>> comparator =
                        (ele1, ele2) -> compareByName(collator, columnKey, ele1, ele2);

                this.adapter.sortItems(comparator);
                this.datePopup.dismiss();
            }
        } else if (id == R.id.date) {
            if (this.adapter.getColumns() != null) {
                Collator collator = Collator.getInstance(Locale.CHINA);
                // Column 5 is the same column bindHolder shows in the unit view.
                String columnKey = this.adapter.getColumns()[5];

                Comparator<Map<String, String>> comparator =
                        (ele1, ele2) -> compareByDate(collator, columnKey, ele1, ele2);

                this.adapter.sortItems(comparator);
                this.datePopup.dismiss();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags configure the inherited list screen: search bar and title click on,
        // pull-to-load for further pages on, pull-to-refresh off.
        this.searchPartVisible = true;
        this.showMoreButton = false;
        this.titleClickable = true;
        this.showFilterButton = false;
        this.pullRefreshEnabled = false;
        this.pullLoadEnabled = true;
        this.setSearchHint("输入往来单位/制单人查询");

        this.titleText = getIntent().getStringExtra("title");
        this.orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
        this.callNo = getIntent().getIntExtra("callno", 5);

        // The popup is created here, but it gets its layout and click listener in onResume, which
        // routes its R.id.name and R.id.date taps to onClick.
        this.datePopup = DatePopup.create();
        this.datePopup.setTitle(this.callNo == 5 ? "按供应商" : "按客户");

        requestPageData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        this.datePopup.setContentLayout(this, R.layout.purchase_pop);
        this.datePopup.setClickListener(this);
    }

    @Override
    protected void onTitleClick() {
        super.onTitleClick();
        this.datePopup.showWithTitle(this.titleView);
    }

    @Override
    public void onSearchResultsStored(String[] ret) {
        this.adapter.setColumns(ret);
        this.keywords = ret;
    }

    @Override
    public void onContentItemSelected(int position) {
        super.onContentItemSelected(position);

        // Permissions are loaded on each tap for the current order type, and openDetail runs when
        // they are delivered.
        ConfigLoader config = new ConfigLoader(this, "order_type_conf");
        config.withTypeId(this.orderTypeId);
        config.loadWithCallback((permissions) -> openDetail(position, permissions));
    }

    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        requestPageData();
    }

    @Override
    public void validateSearchText() {
        super.validateSearchText();

        // A new keyword restarts paging: old rows are dropped and page 1 is requested with the
        // search text.
        this.adapter.clear();
        this.pageIndex = 1;
        this.keyword = this.searchText.getText().toString();
        requestPageData();
    }

    @Override
    public void loadData()
    {
        // Each row shows column 0 as the product name, column 1 in the number view (money or
        // masked), and columns 5 and 6; the price, spec and total views of the layout are hidden.
        this.adapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public void bindHolder(ViewHolder holder, int position)
            {
                Map<String, String> element = getItem(position);
                if (element == null) return;

                TextView productName = (TextView) holder.findView(R.id.product_name);
                TextView unit = (TextView) holder.findView(R.id.unit);
                TextView spec = (TextView) holder.findView(R.id.spec);
                TextView type = (TextView) holder.findView(R.id.type);
                TextView number = (TextView) holder.findView(R.id.number);
                TextView price = (TextView) holder.findView(R.id.price);
                TextView totalMoney = (TextView) holder.findView(R.id.total_money);

                productName.setText(element.get(getColumns()[0]));

                if (isSelectionEnabled())
                    number.setText(StringUtils.concat(new String[]{getColumns()[1], ":", AppUtils.formatMoney(element.get(getColumns()[1]))}));
                else
                    number.setText(StringUtils.concat(new String[]{getColumns()[1], ":***"}));

                unit.setText(element.get(getColumns()[5]));
                type.setText(element.get(getColumns()[6]));

                price.setVisibility(View.GONE);
                spec.setVisibility(View.GONE);
                totalMoney.setVisibility(View.GONE);
            }

            @Override
            public int getLayoutResId() {
                return R.layout.product_detail;
            }
        };

        // The ordergoods config decides whether amounts are visible; see applyPermissions.
        ConfigLoader settings = new ConfigLoader(this, "ordergoods");
        settings.loadWithCallback(this::applyPermissions);

        this.adapter.setIdKey("单据ID");
        this.contentList.setAdapter(this.adapter);
        // NOTE: requestPageData is called in onCreate!
    }

    public void requestPageData()
    {
        // 1.查询类别 ; 2.每页记录数 ; 3.页码 ; 4.操作日期 ; 5.查询关键字 ; 6.登入员工ID
        List<Object> params = new ArrayList<>();

        params.add(this.callNo);
        params.add(this.pageSize);
        params.add(this.pageIndex);
        // The operation date is the time of each request, not a fixed date.
        params.add(new Date());
        params.add(this.keyword);
        params.add(BaseApplication.getUserID());

        reportService.queryList(this, params);
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> items, String[] columnKeys, boolean requestFailed)
    {
        super.onDataLoaded(items, columnKeys, requestFailed);

        // On failure no rows are added and pageIndex stays as it was, so the next load asks for
        // the same page.
        if (!requestFailed) {
            // Appended pages advance pageIndex. Rows merged at the front do not, so the next load
            // still asks for the same page number.
            if (!this.adapter.isInsertAtTop()) {
                this.pageIndex++;
                this.adapter.addAll(items);
            } else {
                this.adapter.mergeToFront(items);
            }
        }
    }
}
