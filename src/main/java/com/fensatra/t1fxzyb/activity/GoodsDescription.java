/*
 * Shows one goods as a list of "name:value" lines, first from the caller's string extras and then
 * from the loaded record. The rows list backs the ArrayAdapter directly, so loadGoods clears and
 * refills it and then notifies. record is set only by a successful load and gates the edit button.
 * The edit path first checks the right through call 83, then opens the editor with requestCode 1.
 * A returned 136 is forwarded as this page's result and triggers a reload with the same goodsId.
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import android.content.Intent;

import app.api.LoaderFactory;
import app.util.AppUtils;
import app.util.DialogUtils;
import app.util.StringUtils;
import loader.DataCallback;

/**
 * Goods description: every field of one goods as "name:value". GoodsManage passes the row's
 * fields as string extras (plus "isOff" when the list came from offline data, and "goodsid");
 * BatchListChoose passes only "goodsid". The record is loaded by call 13 (goods id) and replaces
 * what the extras gave. The edit button (after call 83's right to change goods, action 3) opens
 * GoodsAddActivity in edit mode with the record's fields; a saved edit (result 136) reloads the
 * record and is passed on to the list.
 */
public class GoodsDescription extends BaseActivity {

    /**
     * This is the same list instance the adapter holds, so changes show after
     * notifyDataSetChanged.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * It stays null until call 13 returns a row, and until then the edit button does nothing.
     */
    private Map<String, String> record;
    /**
     * Kept so a saved edit can reload the same goods. It is passed to the call as whatever type
     * the extra had.
     */
    private Object goodsId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = true;
        moreIconRes = R.drawable.order_editbtn;
        titleText = "商品信息";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Only String extras become rows; boolean or int extras such as isOff are skipped.
                if (value instanceof String)
                    rows.add(StringUtils.join(key, ":", value));
            }
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = findViewById(R.id.field_list);
        list.setAdapter(adapter);
        goodsId = extras == null ? null : extras.get("goodsid");
        if (goodsId != null) loadGoods(goodsId);
    }

    private void loadGoods(Object goodsId) {
        LoaderFactory.create(this, 3).load(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] columns, boolean isEnd) {
                // Only the first row is used, and its lines follow the order of columns. An empty
                // or end result keeps the lines built from the extras.
                if (!isEnd && !data.isEmpty()) {
                    rows.clear();
                    Map<String, String> goods = data.get(0);
                    record = goods;
                    for (String column : columns)
                        rows.add(StringUtils.join(column, ":", goods.get(column)));
                    adapter.notifyDataSetChanged();
                }
                // Loading is hidden on both the result and the error path.
                hideLoading();
            }

            @Override
            public void onError(String message, Exception e) {
                // The error is shown only when nothing is on screen yet. If the extras already
                // filled the list, the failure stays silent.
                if (rows.isEmpty()) DialogUtils.showMessage(GoodsDescription.this, message);
                hideLoading();
            }
        }, 13, goodsId, BaseApplication.getUserID());
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        if (record == null) return;
        LoaderFactory.create(this, 3).load(new DataCallback() {
            @Override
            public void onSuccess(List<Map<String, String>> data, String[] columns, boolean isEnd) {
                // Editing is allowed only when the first row's 权限 converts to true; any other
                // answer shows the forbidden message.
                if (!isEnd && AppUtils.toBoolean(data.get(0).get("权限"))) {
                    Intent intent = new Intent(GoodsDescription.this, GoodsAddActivity.class);
                    for (Map.Entry<String, String> field : record.entrySet())
                        intent.putExtra(field.getKey(), field.getValue());
                    intent.putExtra("edit", true);
                    // goodsid is re-sent as an int taken from the record's 商品ID, overriding the
                    // string copy put above.
                    intent.putExtra("goodsid", AppUtils.toInt(record.get("商品ID")));
                    // The result handler checks only the result code, not this request code 1.
                    launchForResult(intent, 1);
                } else {
                    DialogUtils.showMessage(GoodsDescription.this, R.string.author_forbidden);
                }
            }

            @Override
            public void onFailure(String message, Exception ex) {
                DialogUtils.showMessage(GoodsDescription.this, message);
            }
        }, 83, BaseApplication.getUserID(), "商品信息", 3);
    }

    @Override
    protected void onActivityResultReceived(int requestCode, int resultCode, Intent data) {
        super.onActivityResultReceived(requestCode, resultCode, data);
        // GoodsAddActivity answers a save with 136
        if (resultCode == 136 && goodsId != null) {
            // The edit's data becomes this page's result, so the list that opened it also sees 136
            // when this page closes.
            setResult(136, data);
            loadGoods(goodsId);
        }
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
