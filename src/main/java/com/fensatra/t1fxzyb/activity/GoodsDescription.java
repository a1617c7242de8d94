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
 * Goods description: every field of one goods as "name:value". GoodsManage passes the row's
 * fields as string extras (plus "isOff" when the list came from offline data, and "goodsid");
 * BatchListChoose passes only "goodsid". The record is loaded by call 13 (goods id) and replaces
 * what the extras gave.
 */
public class GoodsDescription extends BaseActivity {

    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = false;
        titleText = "商品信息";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String)
                    rows.add(StringUtils.join(key, ":", value));
            }
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = findViewById(R.id.field_list);
        list.setAdapter(adapter);
        Object goodsId = extras == null ? null : extras.get("goodsid");
        if (goodsId != null) loadGoods(goodsId);
    }

    private void loadGoods(Object goodsId) {
        LoaderFactory.create(this, 3).load(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] columns, boolean isEnd) {
                if (!isEnd && !data.isEmpty()) {
                    rows.clear();
                    Map<String, String> goods = data.get(0);
                    for (String column : columns)
                        rows.add(StringUtils.join(column, ":", goods.get(column)));
                    adapter.notifyDataSetChanged();
                }
                hideLoading();
            }

            @Override
            public void onError(String message, Exception e) {
                if (rows.isEmpty()) DialogUtils.showMessage(GoodsDescription.this, message);
                hideLoading();
            }
        }, 13, goodsId, BaseApplication.getUserID());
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
