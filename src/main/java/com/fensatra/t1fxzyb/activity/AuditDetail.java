package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.api.LoaderFactory;
import app.util.DialogUtils;
import app.util.StringUtils;
import loader.DataCallback;

/**
 * One pending bill of CommonAuditList / PurchaseList. The callers pass the column names under
 * "keyword", each column's value under its own name, "ordertypeid" and "iswaring". The header
 * fields are listed first, then the bill's lines from call 58 (orderTypeId, 0, billId, uid).
 */
public class AuditDetail extends BaseActivity {

    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = false;
        titleText = "单据详情";
        Bundle extras = getIntent().getExtras();
        if (extras == null) return;
        String[] keys = extras.getStringArray("keyword");
        if (keys != null) {
            for (String key : keys)
                rows.add(StringUtils.join(key, ":", extras.getString(key)));
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = findViewById(R.id.field_list);
        list.setAdapter(adapter);
        loadLines(extras.getInt("ordertypeid"), extras.getString("单据ID"));
    }

    private void loadLines(int orderTypeId, String billId) {
        if (billId == null) return;
        LoaderFactory.create(this, 3).load(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] columns, boolean isEnd) {
                if (!isEnd) {
                    for (Map<String, String> line : data) {
                        StringBuilder text = new StringBuilder();
                        for (String column : columns) {
                            if (text.length() > 0) text.append('\n');
                            text.append(StringUtils.join(column, ":", line.get(column)));
                        }
                        rows.add(text.toString());
                    }
                    adapter.notifyDataSetChanged();
                }
                hideLoading();
            }

            @Override
            public void onError(String message, Exception e) {
                DialogUtils.showMessage(AuditDetail.this, message);
                hideLoading();
            }
        }, 58, orderTypeId, 0, billId, BaseApplication.getUserID());
    }

    @Override
    protected void setupLayout() {
        setContentView(R.layout.activity_field_list);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }
}
