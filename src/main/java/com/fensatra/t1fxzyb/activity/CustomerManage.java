package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.adapter.BaseListAdapter;
import app.order.TreeNode;
import app.util.AppUtils;
import app.util.StringUtils;
import loader.DataCallback;

/**
 * The partner list (往来单位, module "kh"): partners by category (drawer tree) and search text,
 * 20 a page, from call 61 (keyword, 0, mode 0 = list / 2 = children of a category, category id,
 * partner type, uid, page size, page, include stopped, partner id).
 * <p>
 * Extras: title, custtype (partner type, 0 = all), includestop (default 1), choice: a tap on a row
 * then returns the row's columns as string extras (往来单位ID, 名称 …) with result code 1, the
 * code the bill screens read a picked partner under.
 */
public class CustomerManage extends BaseListActivity {

    private static final int CALL_PARTNERS = 61;
    private static final int PAGE_SIZE = 20;

    private BaseListAdapter<Map<String, String>> adapter;
    private boolean choice;
    private int custType;
    private int includeStop;
    private int categoryId;
    private int pageIndex = 1;
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        titleText = title == null ? "往来单位列表" : title;
        choice = intent.getBooleanExtra("choice", false);
        custType = intent.getIntExtra("custtype", 0);
        includeStop = intent.getIntExtra("includestop", 1);
        showMoreButton = false;
        drawerEnabled = true;
        pullRefreshEnabled = true;
        pullLoadEnabled = true;
        setSearchHint("输入往来单位名称/编码查询");
    }

    @Override
    protected void loadData() {
        adapter = new BaseListAdapter<Map<String, String>>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindHolder(BaseListAdapter<Map<String, String>>.ViewHolder holder, int position) {
                Map<String, String> row = getItem(position);
                if (row == null)
                    return;
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                holder.findView(R.id.indicator).setVisibility(View.GONE);
                name.setText(StringUtils.nullToEmpty(row.get("名称")));
                number.setText(StringUtils.nullToEmpty(row.get("往来单位编码")));
            }
        };
        adapter.setIdKey("往来单位ID");
        contentList.setAdapter(adapter);
        ensureDefaultMenu();
        requestPage();
    }

    private void requestPage() {
        List<Object> params = new ArrayList<>();
        params.add(CALL_PARTNERS);
        params.add(keyword);
        params.add(0);
        params.add(0);
        params.add(categoryId);
        params.add(custType);
        params.add(BaseApplication.getUserID());
        params.add(PAGE_SIZE);
        params.add(pageIndex);
        params.add(includeStop);
        params.add(0);
        presenter.load(this, params);
    }

    /** Starts again from page 1 with the current category and search text. */
    private void reload() {
        pageIndex = 1;
        adapter.clear();
        requestPage();
    }

    @Override
    protected void onMenuSelected(TreeNode<Map<String, String>> node) {
        List<Object> params = new ArrayList<>();
        params.add(CALL_PARTNERS);
        params.add("");
        params.add(0);
        params.add(2);
        params.add(AppUtils.toInt(node.getUserObject().get("s_ID")));
        params.add(0);
        params.add(BaseApplication.getUserID());
        params.add(PAGE_SIZE);
        params.add(0);
        params.add(includeStop);
        params.add(0);
        presenter.load(new DataCallback() {
            @Override
            public void onDataLoaded(List<Map<String, String>> data, String[] fields, boolean isEmpty) {
                menuAdapter.setColumns(fields);
                List<TreeNode<Map<String, String>>> children = new ArrayList<>();
                for (Map<String, String> row : data) {
                    children.add(new TreeNode<>(row));
                }
                node.setChildren(children);
            }

            @Override
            public void onError(String message, Exception cause) {
                showErrorMessage(message);
            }
        }, params);
    }

    @Override
    protected void resetSearch(int position) {
        super.resetSearch(position);
        TreeNode<Map<String, String>> node = menuAdapter.getItem(position);
        if (node == null)
            return;
        categoryId = AppUtils.toInt(node.getUserObject().get("s_ID"));
        keyword = "";
        reload();
    }

    @Override
    protected void validateSearchText() {
        super.validateSearchText();
        keyword = searchText.getText().toString().trim();
        reload();
    }

    @Override
    protected void setScannedText(String text) {
        searchText.setText(text);
        validateSearchText();
    }

    /** The next page (as the other list screens use this hook). */
    @Override
    protected void onRefreshData() {
        super.onRefreshData();
        requestPage();
    }

    /** The first page again. */
    @Override
    protected void updateRefreshTime() {
        super.updateRefreshTime();
        reload();
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        Map<String, String> row = adapter.getItem(position);
        if (row == null || !choice)
            return;
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : row.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        intent.putExtras(bundle);
        setResult(1, intent);
        finish();
    }

    @Override
    public void onDataLoaded(List<Map<String, String>> data, String[] columns, boolean isEmpty) {
        super.onDataLoaded(data, columns, isEmpty);
        adapter.setColumns(columns);
        if (!isEmpty) {
            adapter.addAll(data);
            pageIndex++;
        }
    }
}
