/*
 * Lets the user pick one or several accounts, or expense items when isFyBill is set, and returns
 * them to the calling screen. onCreate reads the request from intent extras and builds the row
 * adapter. Once ConfigLoader delivers permissions, onConfigLoaded decides whether amounts are
 * visible and calls loadAccounts. loadAccounts posts a query whose rows mergeResponse marks with
 * earlier chosen accounts, and onPageLoaded then filters those rows into the adapter. In single
 * mode a row tap finishes at once; in multi mode rows are checked, given payment amounts and
 * confirmed with the toolbar action, and the result goes back with result code 75.
 */
package com.fensatra.t1fxzyb.activity;

import app.adapter.BaseListAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.pro.R;

import entry.SqlDataResponse;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.util.AppUtils;
import app.util.BuildFlags;
import app.util.ConfigLoader;
import app.util.DialogUtils;
import app.util.ParcelableList;
import app.util.StringUtils;

import app.api.FormRequestBody;

public class AccountChoose extends MenuSearchActivity {
    /**
     * Order type sent by the caller; 14 lets the amount field take signed decimal values, and 105
     * turns on the total check when the user confirms.
     */
    private int orderTypeId = 1;
    private int payOrIn = 0;
    private int partnerId = 0;
    private BaseListAdapter<Map<String, String>> adapter;
    /**
     * When true, rows take payment amounts and only multi-account rows are listed; the value
     * starts from the number of preselected accounts and then follows the mode checkbox.
     */
    private boolean multiSelect = false;
    /**
     * Shows the per-row checkboxes and the confirm button; it tracks multiSelect when multiAccount
     * is set and is otherwise taken from the intent.
     */
    private boolean multiChoice = false;
    private boolean multiAccount = false;
    private boolean isFyBill = false;
    /**
     * Next page to request; only the expense query sends it, and it advances only after a page
     * that is not empty.
     */
    private int pageNo = 1;
    /**
     * Accounts chosen on an earlier visit and passed in under accounts; the list stays empty
     * unless multiAccount is set and the passed list has entries.
     */
    private List<Map<String, String>> accountList = Collections.emptyList();
    /**
     * Every row received across pages, collected in mergeResponse; the adapter shows either this
     * list or a filtered selection of it.
     */
    private final List<Map<String, String>> loadedAccounts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPartVisible = false;
        titleClickable = false;
        pullRefreshEnabled = false;
        orderTypeId = getIntent().getIntExtra("ordertypeid", 0);
        partnerId = getIntent().getIntExtra("partnerid", 0);
        payOrIn = getIntent().getIntExtra("payorin", 0);
        multiAccount = getIntent().getBooleanExtra("multiAccount", false);
        multiChoice = getIntent().getBooleanExtra("multiChoice", false);
        isFyBill = getIntent().getBooleanExtra("isFyBill", false);
        moreIconRes = R.drawable.ic_baseline_check_32_white;
        pullLoadEnabled = isFyBill;
        titleText = isFyBill ? "费用科目选择" : "账户选择";
        adapter = new BaseListAdapter<Map<String, String>>(this) {

            // Flips the row's clk flag, writing it as true or false text that the confirm step
            // reads back.
            private static void toggleChecked(Map map, View v) {
                map.put("clk", String.valueOf(!AppUtils.toBoolean(map.get("clk"))));
            }

            // When the field loses focus, the typed amount is range-checked, formatted and stored
            // as the payment. While the field is being edited, the checkbox is made unfocusable
            // until the field loses focus again.
            private static void onMoneyFocusChange(Map map, CheckBox check, View v, boolean hasFocus) {
                if (!hasFocus) {
                    String old = ((TextView) v).getText().toString();
                    BigDecimal bigDecimal = AppUtils.toBigDecimal(old);
                    AppUtils.checkDefaultNumberRange(bigDecimal, v.getContext(), true);
                    String newMoney = AppUtils.formatMoney(bigDecimal);
                    map.put("支付金额", newMoney);
                    // Typing 0 stores the amount but unchecks the row; typing 12.5 checks the row
                    // and rewrites the field with the formatted value.
                    if (bigDecimal.doubleValue() != 0) {
                        map.put("clk", "1");
                        check.setChecked(true);
                        ((EditText) v).setText(newMoney);
                    } else {
                        map.put("clk", "0");
                        check.setChecked(false);
                    }
                    check.setFocusable(true);
                } else {
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                    v.requestFocus();
                    check.setFocusable(false);
                }
            }

            @Override
            public int getLayoutResId() {
                return R.layout.accountitem;
            }

            @Override
            public void bindHolder(ViewHolder holder, int position) {
                Map item = getItem(position);
                if (item == null) return;
                CheckBox check = (CheckBox) holder.findView(R.id.checked);
                EditText inputMoney = (EditText) holder.findView(R.id.inputMoney);
                TextView code = (TextView) holder.findView(R.id.accountno);
                TextView name = (TextView) holder.findView(R.id.accountname);
                TextView money = (TextView) holder.findView(R.id.accountmoney);
                check.setVisibility(multiChoice ? View.VISIBLE : View.GONE);
                check.setChecked(AppUtils.toBoolean(item.get("clk")));
                // The listener is replaced on every bind, so a recycled row always toggles the map
                // it currently shows.
                check.setOnClickListener(v -> toggleChecked(item, v));
                if (isFyBill) {
                    code.setText(StringUtils.concat(new Serializable[]{"费用编码", ':', (Serializable) item.get("账户编码")}));
                    name.setText(StringUtils.concat(new Serializable[]{"费用名称", ':', (Serializable) item.get("账户名称")}));
                    money.setVisibility(View.GONE);
                    inputMoney.setVisibility(View.GONE);
                } else {
                    code.setText(StringUtils.concat(new String[]{"账户编码", ":", (String) item.get("账户编码")}));
                    name.setText(StringUtils.concat(new String[]{"账户名称", ":", (String) item.get("账户名称")}));
                    // Balances are masked with stars unless the adapter has selection enabled,
                    // which onConfigLoaded sets from the permissions.
                    money.setText(StringUtils.concat(new Serializable[]{"金额", "", ':', selectionEnabled ? (Serializable) item.get("金额") : "***"}));
                }
                if (multiSelect) {
                    inputMoney.setVisibility(View.VISIBLE);
                    inputMoney.setText((CharSequence) item.get("支付金额"));
                    // For type 14 the field accepts negative and decimal input; other types keep
                    // the input type from the layout.
                    if (orderTypeId == 14) {
                        inputMoney.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    inputMoney.setOnFocusChangeListener((v, hasFocus) -> onMoneyFocusChange(item, check, v, hasFocus));
                } else {
                    inputMoney.setVisibility(View.GONE);
                }
            }
        };
        // The preselected list sets the starting mode: two or more accounts passed in open multi
        // mode with the mode box already checked.
        if (multiAccount) {
            CheckBox totalCount = findViewById(R.id.totalcount);
            ParcelableList list = getIntent().getParcelableExtra("accounts");
            if (!StringUtils.isEmpty(list)) {
                accountList = list.getItems();
            }
            multiSelect = accountList.size() > 1;
            multiChoice = multiSelect;
            totalCount.setChecked(multiSelect);
            totalCount.setText("多账户模式");
            totalCount.setVisibility(View.VISIBLE);
            totalCount.setButtonDrawable(R.drawable.checkbox_with_blue_border);
            // The listener is attached after setChecked, so setting the starting state does not
            // run onMultiToggle before any data is loaded.
            totalCount.setOnCheckedChangeListener(this::onMultiToggle);
        }
        showMoreButton = multiChoice;
        // Loading starts only after the permission config arrives, because amount visibility must
        // be known before the rows are shown.
        new ConfigLoader(this, "ordergoods").loadWithCallback(this::onConfigLoaded);
    }

    /**
     * Switching mode refilters the rows already loaded instead of querying the server again.
     */
    private void onMultiToggle(CompoundButton v, boolean isChecked) {
        multiSelect = isChecked;
        multiChoice = isChecked;
        showMoreButton = multiChoice;
        refreshAdapter();
        updateMoreButton();
        adapter.notifyDataSetChanged();
    }

    private void onConfigLoaded(ConfigLoader.PermissionMap map) {
        // Amounts are shown only with the amount-viewing permission; local builds also need the
        // cash-and-bank statistics permission.
        adapter.setSelectionEnabled(map.get("查看金额权限")
                && (!BuildFlags.isLocal() || map.get("现金银行统计")));
        loadAccounts();
    }

    private void loadAccounts() {
        // Parameters are positional. The expense query sends 20, the page number, -1 and the user
        // ID; the account query sends the order type, the pay-or-in flag, the partner ID and the
        // user ID.
        List list = new ArrayList<>();
        if (isFyBill) {
            list.add(20);
            list.add(pageNo);
            list.add(-1);
            list.add(BaseApplication.getUserID());
        } else {
            list.add(orderTypeId);
            list.add(payOrIn);
            list.add(partnerId);
            list.add(BaseApplication.getUserID());
        }
        // isFyBill picks query 126 or 75. mergeResponse runs inside the chain, so the marks are
        // already set before onLoadSuccess hands the rows on.
        ReportService.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(),
                isFyBill ? 126 : 75, new FormRequestBody(list))
                .map(this::mergeResponse).subscribe(getLifecycle(),
                this::onLoadSuccess, this::onLoadError);
    }

    private void onLoadSuccess(SqlDataResponse response) {
        onPageLoaded(response.toMapList(), response.getKeywords(), response.isEmpty());
    }

    private void onLoadError(Throwable e) {
        DialogUtils.showError(this, e);
    }

    // Carries over payment amounts and checked state of previously chosen accounts
    private SqlDataResponse mergeResponse(SqlDataResponse response) {
        List<Map<String, String>> list = response.toMapList();
        // Rows are added before they are marked; because loadedAccounts holds the same map
        // objects, the marks also appear there, which is the list refreshAdapter reads.
        loadedAccounts.addAll(list);
        List<Map<String, String>> accounts = accountList;
        if (!StringUtils.isEmpty(accounts)) {
            for (Map<String, String> account : accounts) {
                for (Map<String, String> map : list) {
                    // IDs are compared as ints, and break stops at the first matching row on this
                    // page.
                    if (AppUtils.toInt(account.get("账户ID")) == AppUtils.toInt(map.get("账户ID"))) {
                        map.put("支付金额", account.get("支付金额"));
                        map.put("clk", "1");
                        break;
                    }
                }
            }
        }
        return response;
    }

    private void refreshAdapter() {
        // Rows 12 (flag false), 56 and 80 (flag true) give 56 and 80, because accounts 56 and 57
        // are kept even without the flag.
        if (multiSelect) {
            List<Map<String, String>> selectList = new ArrayList<>();
            for (Map<String, String> item : loadedAccounts) {
                int accountId = AppUtils.toInt(item.get("账户ID"));
                if (AppUtils.toBoolean(item.get("允许多账户支付"))) {
                    selectList.add(item);
                } else if (accountId == 56 || accountId == 57) {
                    selectList.add(item);
                }
            }
            adapter.setItems(selectList);
        } else {
            adapter.setItems(loadedAccounts);
        }
    }

    @Override
    public void loadData() {
        // Only attaches the adapter; rows arrive later through loadAccounts and onPageLoaded.
        contentList.setAdapter(adapter);
    }

    @Override
    public void onPageLoaded(List<Map<String, String>> data, String[] columns, boolean hasError) {
        super.onPageLoaded(data, columns, hasError);
        // An empty response arrives here as hasError, so it neither replaces the rows nor advances
        // pageNo, and the next load asks for the same page again.
        if (!hasError) {
            adapter.setColumns(columns);
            refreshAdapter();
            pageNo++;
        }
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        // Focus is cleared first so a field still being edited commits its amount through its
        // focus listener before the rows are read.
        clearFocusAndHideKeyboard();
        List<Map<String, String>> selected = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, String> item : adapter.getItems()) {
            boolean isChecked = AppUtils.toBoolean(AppUtils.toBoolean(item.get("clk")));
            if (isChecked) {
                if (multiSelect) {
                    BigDecimal v = AppUtils.toBigDecimal(item.get("支付金额"));
                    // In multi mode every checked row needs a positive amount; the first row with
                    // zero or less shows a toast, named from the third column, and stops the
                    // confirm.
                    if (v.signum() > 0) {
                        total = total.add(v);
                        selected.add(item);
                    } else {
                        DialogUtils.showToast(this, StringUtils.concat(new String[]{"请录入", item.get(adapter.getColumns()[2]), "的金额"}));
                        return;
                    }
                } else {
                    selected.add(item);
                }
            }
        }
        // For type 105 with a non-empty caller, the sum must equal calculate; compareTo ignores
        // scale, so 10.0 matches 10.00, but 10.00 against 10.01 stops with a toast.
        if (orderTypeId == 105 && !getIntent().getBooleanExtra("isEmpty", true)
                && total.compareTo(BigDecimal.valueOf(getIntent().getDoubleExtra("calculate", 0.0D))) != 0) {
            DialogUtils.showToast(this, String.format(Locale.CHINA, "合计金额%s不等于%s", total.doubleValue(), getIntent().getDoubleExtra("calculate", 0.0D)));
            return;
        }
        finishWithSelection(selected);
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        Map item = adapter.getItem(position);
        // Row taps finish only in single mode; in multi mode the selection goes through the
        // checkboxes and the confirm action.
        if (item != null && !multiSelect) {
            List<Map<String, String>> selected = new ArrayList<>();
            selected.add(item);
            finishWithSelection(selected);
        }
    }

    @Override
    protected void onRefreshData() {
        loadAccounts();
    }

    private void finishWithSelection(List<Map<String, String>> list) {
        // An empty selection shows a toast and keeps the screen open.
        if (list.isEmpty()) {
            DialogUtils.showToast(this, "请先选择账户");
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("accounts", new ParcelableList<>(list));
        intent.putExtras(bundle);
        intent.putExtra("multi", multiSelect);
        setResult(75, intent);
        finish();
    }
}
