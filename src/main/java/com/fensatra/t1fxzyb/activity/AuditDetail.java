/*
 * Shows one bill as a list of text rows and lets the user approve it. onCreate puts a
 * "column:value" row for each header field into rows, binds the adapter, starts loadLines and
 * wires the agree button to approve. loadLines appends the bill's lines to the same rows list as
 * they arrive, so it depends on the adapter already existing. approve sends the remark and closes
 * the screen with RESULT_OK only when the server answers Result "1".
 */
package com.fensatra.t1fxzyb.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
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
 * Outside a warning (iswaring false) the bill is approved with call 73 (billId, orderTypeId,
 * remark, uid); RESULT_OK tells CommonAuditList to reload.
 */
public class AuditDetail extends BaseActivity {

    /**
     * The adapter's backing list. Header rows are added before the adapter exists; line rows are
     * appended later by the loadLines callback.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showMoreButton = false;
        titleText = "单据详情";
        Bundle extras = getIntent().getExtras();
        // Without extras, onCreate returns before the list, bar or button is set up.
        if (extras == null) return;
        String[] keys = extras.getStringArray("keyword");
        if (keys != null) {
            for (String key : keys)
                rows.add(StringUtils.join(key, ":", extras.getString(key)));
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        ListView list = findViewById(R.id.field_list);
        list.setAdapter(adapter);
        // Called after the adapter is assigned, because its callback calls
        // adapter.notifyDataSetChanged.
        loadLines(extras.getInt("ordertypeid"), extras.getString("单据ID"));
        // The bar is hidden for warnings and shown when iswaring is absent.
        findViewById(R.id.audit_bar).setVisibility(extras.getBoolean("iswaring", false) ? View.GONE : View.VISIBLE);
        findViewById(R.id.agree).setOnClickListener(v -> approve(extras.getInt("ordertypeid"), extras.getString("单据ID")));
    }

    private void approve(int orderTypeId, String billId) {
        // The remark is sent as typed, and may be empty.
        String remark = ((EditText) findViewById(R.id.auditMsg)).getText().toString();
        LoaderFactory.create(this, 3).load(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] columns, boolean isEnd) {
                hideLoading();
                // An empty answer only hides the loading indicator; the screen stays open with no
                // message.
                if (data.isEmpty()) return;
                // Only Result "1" on the first row counts as approved: its 结果 text is shown as a
                // toast and the screen closes with RESULT_OK. Any other value shows the same text
                // in a dialog and the screen stays open.
                if ("1".equals(data.get(0).get("Result"))) {
                    DialogUtils.showToast(AuditDetail.this, data.get(0).get("结果"));
                    setResult(RESULT_OK);
                    finish();
                } else {
                    DialogUtils.showMessage(AuditDetail.this, data.get(0).get("结果"));
                }
            }

            @Override
            public void onError(String message, Exception e) {
                hideLoading();
                DialogUtils.showMessage(AuditDetail.this, message);
            }
        }, 73, billId, orderTypeId, remark, BaseApplication.getUserID());
    }

    private void loadLines(int orderTypeId, String billId) {
        // Without a bill id, no request is sent and only the header rows show.
        if (billId == null) return;
        LoaderFactory.create(this, 3).load(new DataCallback() {
            @Override
            public void onResult(List<Map<String, String>> data, String[] columns, boolean isEnd) {
                // Only batches with isEnd false are appended; a call with isEnd true just hides
                // the loading indicator.
                if (!isEnd) {
                    for (Map<String, String> line : data) {
                        // Each line becomes one multi-line row with one "column:value" per column,
                        // in column order. For example, columns name and qty give "name:X\nqty:2".
                        StringBuilder text = new StringBuilder();
                        for (String column : columns) {
                            if (text.length() > 0) text.append('\n');
                            text.append(StringUtils.join(column, ":", line.get(column)));
                        }
                        rows.add(text.toString());
                    }
                    // The list is refreshed once per batch, not once per line.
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
        setContentView(R.layout.activity_audit_detail);
    }

    @Override
    protected void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setToolbar(toolbar);
    }
}
