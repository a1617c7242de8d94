package com.fensatra.t1fxzyb.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fensatra.pro.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.adapter.BaseListAdapter;
import app.api.FormRequestBody;
import app.util.DialogUtils;

/**
 * The serial numbers of a bill line: extra serialNum holds them, comma separated. With canAdd a
 * number typed (or scanned) into the search field is added, a tap on a number removes it, and the
 * check button returns them (extra serialNum, comma separated) with RESULT_OK. Without canAdd
 * (forbidden) the list is only shown. With isPick (an out line) it lists the numbers of goods prod_ID
 * in stock in warehouse stockID (Call 110); a tap picks or drops one, and the check button returns the
 * picked ones. The callers read result 110 with extra "result".
 */
public class SerialNumChoose extends BaseListActivity {

    private BaseListAdapter<String> adapter;
    private final List<String> serials = new ArrayList<>();
    private boolean canAdd;
    private boolean isPick;
    private final List<String> picked = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        canAdd = intent.getBooleanExtra("canAdd", false) && !intent.getBooleanExtra("forbidden", false);
        isPick = !canAdd && intent.getBooleanExtra("isPick", false) && !intent.getBooleanExtra("forbidden", false);
        String serialNum = intent.getStringExtra("serialNum");
        if (!TextUtils.isEmpty(serialNum)) {
            for (String serial : serialNum.split(",")) {
                if (!serial.trim().isEmpty())
                    serials.add(serial.trim());
            }
        }
        titleText = "序列号";
        showMoreButton = canAdd || isPick;
        moreIconRes = R.drawable.ic_baseline_check_32_white;
        searchPartVisible = canAdd;
        pullRefreshEnabled = false;
        pullLoadEnabled = false;
        if (canAdd)
            setSearchHint("输入或扫描序列号");
    }

    @Override
    protected void loadData() {
        adapter = new BaseListAdapter<String>(this) {
            @Override
            public int getLayoutResId() {
                return R.layout.edchoice;
            }

            @Override
            public void bindHolder(BaseListAdapter<String>.ViewHolder holder, int position) {
                String serial = getItem(position);
                TextView name = holder.findView(R.id.name);
                TextView number = holder.findView(R.id.number);
                holder.findView(R.id.indicator).setVisibility(View.GONE);
                ((TextView) holder.findView(R.id.notes)).setText(picked.contains(serial) ? "已选" : "");
                number.setText(String.valueOf(position + 1));
                name.setText(serial);
            }
        };
        adapter.setItems(serials);
        contentList.setAdapter(adapter);
        if (isPick) loadStock();
    }

    /** The numbers in stock (Call 110: goods, warehouse, tray, all rows, uid, search); those of the line come picked. */
    private void loadStock() {
        picked.addAll(serials);
        List<Object> params = new ArrayList<>(Arrays.asList(getIntent().getIntExtra("prod_ID", 0),
                getIntent().getIntExtra("stockID", 0), getIntent().getIntExtra("ss_ID", 0), 0, 1,
                BaseApplication.getUserID(), ""));
        ReportService.postData(BaseApplication.getUID() + "/" + BaseApplication.getBookName(), 110, new FormRequestBody(params))
                .subscribe(getLifecycle(), response -> {
                    for (Map<String, String> row : response.toMapList())
                        if (!serials.contains(row.get("序列号"))) serials.add(row.get("序列号"));
                    adapter.notifyDataSetChanged();
                }, e -> DialogUtils.showError(this, e));
    }

    @Override
    protected void validateSearchText() {
        super.validateSearchText();
        addSerial(searchText.getText().toString().trim());
    }

    @Override
    protected void setScannedText(String text) {
        addSerial(text.trim());
    }

    private void addSerial(String serial) {
        if (!canAdd || serial.isEmpty())
            return;
        if (serials.contains(serial)) {
            DialogUtils.showToast(this, "序列号已存在");
        } else {
            serials.add(serial);
            adapter.notifyDataSetChanged();
        }
        searchText.setText("");
    }

    @Override
    protected void onContentItemSelected(int position) {
        super.onContentItemSelected(position);
        if (canAdd && position >= 0 && position < serials.size()) {
            serials.remove(position);
            adapter.notifyDataSetChanged();
        } else if (isPick && position >= 0 && position < serials.size()) {
            String serial = serials.get(position);
            if (!picked.remove(serial)) picked.add(serial);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActionViewClick() {
        super.onActionViewClick();
        Intent intent = new Intent();
        List<String> chosen = isPick ? new ArrayList<>(serials) : serials;
        if (isPick) chosen.retainAll(picked);
        intent.putExtra("serialNum", TextUtils.join(",", chosen));
        intent.putExtra("result", TextUtils.join(",", chosen));
        setResult(110, intent);
        finish();
    }
}
